/*
 * A top bar built from XML. Its back, title, done and radio views are looked up in
 * onFinishInflate, so the inflated layout must contain those ids. Back calls the IBackFragment
 * when one is set, otherwise it pops the activity's fragment back stack. Radio adds a
 * RadioFragment to the main frame on the back stack. Both handlers cast the context to
 * FragmentActivity, so the bar must live in one.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.base.RadioFragment;
import ru.vellevan.bfm.fragment.interfaces.IBackFragment;
import ru.vellevan.bfm.util.AudioServiceManager;

public class BaseTopBarLayout extends RelativeLayout {
    private final static String TAG = "[BFM] BaseTopBarFragment";

    public ImageButton backButton;
    public ImageButton radioButton;
    public CustomTextView titleView;
    public Button doneButton;

    /**
     * Read on each back click, so it can be set or replaced at any time, and null falls back to
     * popping the back stack.
     */
    private IBackFragment onBackListener;

    public BaseTopBarLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BaseTopBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseTopBarLayout(Context context) {
        super(context);
    }

    public String getTagValue() {
        return TAG;
    }

    public void setOnBackListener(IBackFragment onBackListener) {
        this.onBackListener = onBackListener;
    }

    /**
     * The public view fields stay null until this runs.
     */
    private void init() {
        backButton = (ImageButton) findViewById(R.id.top_bar_back_button);
        titleView = (CustomTextView) findViewById(R.id.top_bar_title);
        doneButton = (Button) findViewById(R.id.top_bar_done_button);
        radioButton = (ImageButton) findViewById(R.id.top_bar_radio_button);

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBackListener != null) {
                    onBackListener.onBack();
                } else {
                    ((FragmentActivity) getContext()).getSupportFragmentManager().popBackStack();
                }
            }
        });

        radioButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = ((FragmentActivity) getContext()).getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Each tap creates a new fragment and wires it to the AudioServiceManager
                // singleton before it is committed.
                RadioFragment rf = new RadioFragment();
                rf.setIRadioServiceListener(AudioServiceManager.getInstance());
                // add places the fragment over whatever mainFrame already shows, and
                // addToBackStack lets the back button remove it again.
                ft.add(R.id.mainFrame, rf);
                ft.addToBackStack(null);
                ft.commit();
            }
        });
    }

    /**
     * The children exist only once inflation has finished, which is why init runs here rather than
     * in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init();
    }

    public static interface OnCloseListener {
        public void onClose();
    }
}
