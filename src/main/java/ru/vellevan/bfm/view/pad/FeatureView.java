/*
 * Base type for a panel that can open and close, identified by one of the FEATURE_ID constants and
 * typed as DROP or SIDE. Subclasses supply the open state and the open and close actions.
 */
package ru.vellevan.bfm.view.pad;

public abstract class FeatureView {
	
	public static final int FEATURE_ID_NONE = -1;
	public static final int FEATURE_ID_MENU 		= 0;
	public static final int FEATURE_ID_RADIO 		= 1;
	public static final int FEATURE_ID_FAVORITE 	= 2;
	public static final int FEATURE_ID_SEARCH 		= 3;
	
	
	
	/**
	 * The constructor always overwrites this default with the id it is given.
	 */
	private int id = FEATURE_ID_NONE;


	public enum FeatureViewType{DROP, SIDE}
	
	

	
	public FeatureView(int id) {
		this.id = id;
	}
	
	public int getId() {
		return id;
	}
	
	
	public abstract FeatureViewType getType();
	
	public boolean isClosed() {
		
		// Defined only through isOpened, so subclasses implement one state check.
		return !isOpened();
	}
	
	
	
	public abstract boolean isOpened();
	public abstract void open();
	public abstract void close();
}
