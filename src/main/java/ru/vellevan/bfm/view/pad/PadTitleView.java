package ru.vellevan.bfm.view.pad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Title of a tablet pane or of the first document column, declared in layouts.
 */
public class PadTitleView extends TextView {

	public PadTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the text as given, with no formatting.
	 */
	public void setTitle(String title) {
		setText(title);
	}
}
