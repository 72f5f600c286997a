/*
 * Main top bar whose children are looked up and wired as soon as inflation finishes. The menu
 * button opens the host's sliding menu, refresh calls the host's onRefresh, radio puts a
 * RadioFragment over mainFrame, and back pops the back stack. setBackMode and setMenuMode show
 * exactly one of the back and menu buttons. A title shows as text in place of the title image,
 * except for the news and radio titles; a null title brings the image back. The host context must
 * be both a FragmentNavigation and a FragmentActivity.
 */
package ru.vellevan.bfm.view;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.fragment.base.RadioFragment;

public class RootTopBarlayout extends RelativeLayout {

	private static final String TAG = "[BFM] RootTopBarFragment";
	private ImageButton menu,radio;
	private ImageView refresh,img;
	private SlidingMenu slidingMenu;
	private String title;
	private TextView titleView;

	public ImageButton backButton;

	public RootTopBarlayout(Context context) {
		super(context);
	}

	public RootTopBarlayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RootTopBarlayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBackMode() {
		backButton.setVisibility(View.VISIBLE);
		menu.setVisibility(View.GONE);

	}

	public void setMenuMode() {
		backButton.setVisibility(View.GONE);
		menu.setVisibility(View.VISIBLE);
	}

	/**
	 * If it is called before inflation finishes, img is still null, so the title is only stored
	 * and init applies it later through refreshTitle.
	 */
	public void setTitle(String title) {
		this.title = title;
		if (img != null) {
			refreshTitle();
		}
	}

	public String getTagValue() {
		return TAG;
	}
	
	/**
	 * Unhooks the four click listeners so the bar stops calling into the host; it needs init to
	 * have run, or the fields are null.
	 */
	public void clean() {
		menu.setOnClickListener(null);
		refresh.setOnClickListener(null);
		radio.setOnClickListener(null);
		backButton.setOnClickListener(null);
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.init();
	};
	
	private void init() {
		menu = (ImageButton) findViewById(R.id.top_bar_button_menu);
		refresh = (ImageView) findViewById(R.id.top_bar_button_refresh);
		radio = (ImageButton) findViewById(R.id.top_bar_button_radio);
		img = (ImageView) findViewById(R.id.top_bar_title_image);
		titleView = (TextView) findViewById(R.id.top_bar_title);
		backButton = (ImageButton) findViewById(R.id.top_bar_back_button);

		menu.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				slidingMenu = ((FragmentNavigation) getContext())
						.getSlidingMenu();
				if (slidingMenu != null) {
					slidingMenu.showMenu();
				}
			}
		});

		refresh.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				((FragmentNavigation) getContext()).onRefresh();
			}
		});

		radio.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				FragmentTransaction ft = ((FragmentActivity) getContext())
						.getSupportFragmentManager().beginTransaction();
				// add rather than replace keeps the current fragment under the radio screen, and
				// addToBackStack lets back or popBackStack remove it again.
				ft.add(R.id.mainFrame, new RadioFragment());
				ft.addToBackStack(null);
				ft.commit();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((FragmentActivity) getContext()).getSupportFragmentManager()
						.popBackStack();
			}
		});
		refreshTitle();
	}

	/**
	 * For example, a title of "Sport" hides the image and shows "Sport" as text, while null shows
	 * the image and clears the text. For the news or radio title, the visibility stays as the
	 * previous call left it.
	 */
	private void refreshTitle() {
		if (title != null) {
			// the news and radio titles keep the current header as it is
			if (!title.equals(getContext().getString(R.string.menu_news))
					&& !title.equals(getContext().getString(R.string.radio))) {
				img.setVisibility(View.GONE);
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(title);
			}
		} else {
			img.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			titleView.setText("");
		}
	}
}
