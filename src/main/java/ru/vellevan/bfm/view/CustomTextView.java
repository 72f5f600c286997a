package ru.vellevan.bfm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView of the top bar title, declared in the top bar layout.
 */
public class CustomTextView extends TextView {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
