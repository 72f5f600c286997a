package ru.vellevan.bfm.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the document pages, declared in the detail layouts.
 */
public class CustomWebView extends WebView {

    /**
     * Layout inflation calls this two-argument constructor.
     */
    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
