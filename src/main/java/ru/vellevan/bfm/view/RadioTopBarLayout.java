/*
 * Top bar with two buttons: a menu button that opens the host's sliding menu and a back button
 * that pops the fragment back stack. Its constructors look up no children, so init must be called
 * on the inflated bar before either button does anything.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.FragmentNavigation;

public class RadioTopBarLayout extends RelativeLayout {

	public ImageButton menu;
	public ImageView backButton;
	private static final String TAG = "RadioTopBarFragment";
	private SlidingMenu slidingMenu;


	public RadioTopBarLayout(Context context) {
		super(context);
	}

	public RadioTopBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RadioTopBarLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	/**
	 * The context argument is not read; the click handlers use getContext(), which must be both a
	 * FragmentNavigation and a FragmentActivity.
	 */
	public void init(Context context) {


		menu = (ImageButton) findViewById(R.id.top_bar_button_menu);


		backButton = (ImageView) findViewById(R.id.top_bar_button_radio);



		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sliding menu is fetched again on each click, and a null menu is skipped.
				slidingMenu = ((FragmentNavigation) getContext())
						.getSlidingMenu();
				if (slidingMenu != null) {
					slidingMenu.showMenu();
				}

			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			// Popping the back stack removes the most recent fragment transaction that was added
			// to it.
			@Override
			public void onClick(View v) {
				((FragmentActivity)getContext()).getSupportFragmentManager().popBackStack();
			}
		});
	}


	public String getTagValue() {
		return TAG;
	}
}
