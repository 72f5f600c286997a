/*
 * Builds a vertical column of document cells from a ColumnOfDocuments. Each item becomes a
 * ColumnViewItem whose share of the height is the item's weight, with a thin divider between
 * cells. A tap on an advert item opens the site, and a tap on any other item passes its document
 * and original position to the click listener. A long tap passes non-advert items to the
 * long-click listener. startLoadImage and release forward to each cell and skip the dividers.
 */
package ru.vellevan.bfm.view.pad;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.pad.PadDocumentListAdapter;
import ru.vellevan.bfm.fragment.pad.PadDocumentListFragment;
import ru.vellevan.bfm.model.pad.ColumnItem;
import ru.vellevan.bfm.model.pad.ColumnOfDocuments;
import ru.vellevan.bfm.util.UiUtil;

public class ColumnView extends LinearLayout  {

	
	private Context context;
	private ColumnOfDocuments column;
	
	private PadDocumentListAdapter.OnColumnItemClickLIstener itemClickListener;
	private PadDocumentListAdapter.OnColumnItemLongClickLIstener itemLongClickListener;
	
	
	public ColumnView(Context context, ColumnOfDocuments column) {
		super(context);

		this.context =context;
		this.column = column;
		setOrientation(VERTICAL);
		// setPadding takes pixels, so this gives 10 px on the left and right and none on top or
		// bottom.
		int padding = 10;
		setPadding(padding, 0, padding, 0);

		fillItself();
	}
	
	
	public void setOnItemClickListener(PadDocumentListAdapter.OnColumnItemClickLIstener clickListener) {
		this.itemClickListener = clickListener;
	}
	
	public void setOnItemLongClickListener(PadDocumentListAdapter.OnColumnItemLongClickLIstener clickListener) {
		this.itemLongClickListener = clickListener;
	}
	
	
	
	private void fillItself() {
		
		int i = 0;
		

		for (ColumnItem item : column.getItems()) {
			
			ColumnViewItem v;
			
			// Cells of the first column are built with the rubric title and the first-cell layout;
			// all other columns use the regular layout.
			if (column.isFirst()) {

				v = getFirstView(item);
				
			} else {
				
				v = getRegularView(item);
			}
			
			// Zero height with a weight lets LinearLayout share the height by weight: weights 2
			// and 1 give two thirds and one third.
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
			p.weight = item.getWeight();
			v.setLayoutParams(p);
			
			v.setClickable(true);
			// The tag stores the item index, not the child index. Dividers are children too, so
			// the listeners read the tag to find the item.
			v.setTag(i);
			// ColumnViewItem overrides setOnClickListener and wraps this listener, so repeat taps
			// within a second are dropped.
			v.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// With no click listener set, a tap does nothing, even on an advert item.
					if (itemClickListener != null) {
						
						int position = (Integer) v.getTag();
						ColumnItem columnItem = column.getItems().get(position);
						
						if(columnItem.isAdvert()){
							UiUtil.openUrl(context, "bfm.ru");
						} else {
							itemClickListener.onItemClick(v, columnItem.getDocument() , columnItem.getOriginalPosition());
						}
					}
				}
			});
			
			v.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					
					int position = (Integer) v.getTag();
					ColumnItem columnItem = column.getItems().get(position);
					boolean isLong = false;
					
					if(!columnItem.isAdvert()){
						// When an item's weight equals the cell count, so it fills the column, its
						// image view is passed; otherwise the whole cell is passed.
						itemLongClickListener.onItemLongClick(v, columnItem.getDocument() , columnItem.getOriginalPosition(), columnItem.getWeight() == PadDocumentListFragment.getCellsCount() ? ((ColumnViewItem) v).img : v);
						isLong = true;
					}
					
					return isLong;
				}
			});
			
			addView(v);
			
			// The pre-increment moves the tag counter forward and also skips the divider after the
			// last item, so three items get two dividers.
			if ((++i) != column.getItems().size()) {
				
				addView(getDivider());
			}
		}
	}
	
	
	private ColumnViewItem getFirstView(ColumnItem item) {
		
		return new ColumnViewItem(context, item, true, column.getRubricTitle());
	}
	
	
	private ColumnViewItem getRegularView(ColumnItem item) {
		
		return new ColumnViewItem(context, item);
	}
	
	
	
	public void startLoadImage() {
		
		for (int i = 0; i < getChildCount(); i++) {
			
			View v = getChildAt(i);
			
			// The instanceof check skips divider views, which have no image or listeners.
			if (v instanceof ColumnViewItem) {
				
				ColumnViewItem view = (ColumnViewItem) v;
				view.loadImage();
			} 
		}
	}

	
	
	public void release() {
		
		for (int i = 0; i < getChildCount(); i++) {
			
			View v = getChildAt(i);
			
			if (v instanceof ColumnViewItem) {
				
				ColumnViewItem view = (ColumnViewItem) v;
				view.release();
			} 
		}
	}
	
	
	/**
	 * A full-width divider 2 px high in the list divider color.
	 */
	private View getDivider() {
		
		View v = new View(context);
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
		v.setBackgroundColor(context.getResources().getColor(R.color.pad_doc_list_divider_color));
		v.setLayoutParams(p);
		return v;
	}
}
