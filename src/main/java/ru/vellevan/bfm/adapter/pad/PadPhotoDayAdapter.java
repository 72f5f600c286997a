/*
 * Pages of photos for a ViewPager in two modes. Full mode shows a large image with a scrollable
 * title and a share button. Preview mode shows a strip of thumbnails, several pages per screen,
 * where tapping a page selects it. Each page is inflated on demand and tagged with its position as
 * text, and its image is requested through the shared Volley ImageLoader within a size bound taken
 * from the screen. The first container seen is kept so setCurrentPage can find pages by tag and
 * toggle their selected state, and currentPage remembers the choice so pages created later start
 * selected.
 */
package ru.vellevan.bfm.adapter.pad;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Spannable;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.view.interfaces.OnDoubleAvoidClickListener;

public class PadPhotoDayAdapter extends PagerAdapter {

	private static final String TAG = "[BFM] PadPhotoDayAdapter";

	private ViewGroup root;
	private List<PhotoGalleryItem> photos;
	private List<String> titles;
	private boolean previewMode;
	private Context context;
	/**
	 * In preview mode getPageWidth returns the reciprocal of this value, so the default 8 gives
	 * each page an eighth of the pager width.
	 */
	private float amountPreviewPerScreen = 8;
	private OnShareListener onShareListener;
	private OnPreviewChangeListener onItemClickListener;
	private ImageLoader imageLoader;
	private OnScrollChangeListener onScrollChangeListener;

	/**
	 * Kept as a string because it is compared with the page view tags, which hold the position as
	 * text.
	 */
	private String currentPage = "0";
	private int photoMaxWidth;
	private int photoMaxHeight;

	public interface OnShareListener {
		void onShare(PhotoGalleryItem item);
	}

	public interface OnPreviewChangeListener {
		void onSelected(int position);
	}
	public interface OnScrollChangeListener {
		void onScrollInTextView(boolean isScrolling);
	}

	public PadPhotoDayAdapter(Context context, List<PhotoGalleryItem> photos, List<String> titles,boolean previewMode) {
		super();
		this.photos = photos;
		this.context = context;
		this.previewMode = previewMode;
		this.titles = titles;
		imageLoader = BfmApplication.getInstance().getImageLoader();
		// The longer screen side bounds the width and the shorter side bounds the height, so the
		// bound is the same in either orientation; for example, a 1200x1920 screen gives
		// 1920x1200.
		photoMaxWidth = Math.max(UiUtil.getScreenWidth(context), UiUtil.getScreenHeight(context));
		photoMaxHeight = Math.min(UiUtil.getScreenWidth(context), UiUtil.getScreenHeight(context));
	}
	public PadPhotoDayAdapter(Context context, List<PhotoGalleryItem> photos) {
		this(context, photos, null, false);
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		
		// Only the first container is stored, and setCurrentPage searches only its children.
		if (root == null) {
			root = container;
		}
		int maxWidth = photoMaxWidth;
		int maxHeight = photoMaxHeight;
		if (previewMode) {
			// Thumbnails request a quarter of the bound using integer division, so 1920x1200
			// becomes 480x300.
			maxWidth /= 4;
			maxHeight /= 4;
		}
		
		final PhotoGalleryItem item = photos.get(position);

		int resId;
		String url;
		if (previewMode) {
			resId = R.layout.pad_photo_day_preview_item;
			url = item.thumbUrl204;
		} else {
				resId = R.layout.pad_photo_day_item;
				url = item.url;
		}
		View view = View.inflate(context, resId, null);
		// the position tag is used to find the page view in setCurrentPage
		view.setTag("" + position);
		final ImageView iv = (ImageView)view.findViewById(R.id.pad_photo_day_item_image);
		// The URL tag lets the response callback check that this image view still wants this
		// image.
		iv.setTag(url);
		imageLoader.get(url, new ImageLoader.ImageListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}

			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer,
					boolean isImmediate) {

				// A bitmap whose request URL no longer matches the view's tag is dropped, so it is
				// never shown in the wrong image view.
				if (imageContainer.getRequestUrl().equals(iv.getTag())) {
					iv.setImageBitmap(imageContainer.getBitmap());
				}
			}
		},maxWidth,maxHeight);
		view.setId(position);
		// The page view itself is returned as the key object, so isViewFromObject matches pages by
		// identity.
		container.addView(view);
		if (!previewMode) {
			TextView textView = (TextView) view.findViewById(R.id.pad_photo_day_item_text);
			textView.setMovementMethod(new ScrollingMovementMethod() {

				@Override
				public boolean onTouchEvent(TextView widget, Spannable buffer,
						MotionEvent event) {
					if (onScrollChangeListener != null) {
						// Reports true on every touch and false when the gesture ends, released
						// or cancelled.
						onScrollChangeListener.onScrollInTextView(true);
						switch (event.getAction()&MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_CANCEL:
						case MotionEvent.ACTION_UP:
							onScrollChangeListener.onScrollInTextView(false);
							break;

						default:
							break;
						}
						
					}
					// The parent still does the actual scrolling; the override only adds the
					// listener reports.
					return super.onTouchEvent(widget, buffer, event);
				}
			});
			textView.setText(item.title);
			View shareView = view.findViewById(R.id.pad_photo_day_item_share);
			shareView.setOnClickListener(new OnDoubleAvoidClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (onShareListener != null) {
						onShareListener.onShare(item);
					}
				}
			}));
		} else {
			// The current page starts selected, also when its page is created again.
			if (currentPage.equals("" + position)) {//def element
				view.setSelected(true);
			}
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The tag holds the page position as text, so parseInt recovers the position.
					// The selection is updated before the listener is called.
					String vTag = (String)v.getTag();
					setCurrentPage(vTag);
					if (onItemClickListener != null) {
						onItemClickListener.onSelected(Integer.parseInt(vTag));
					}
				}
			});
		}

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	};

	@Override
	public float getPageWidth(int position) {
		// Full mode keeps the default page width.
		return previewMode ? 1 / amountPreviewPerScreen : super
				.getPageWidth(position);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// If titles is null or shorter than photos, the default title from PagerAdapter is used.
		return titles != null && position<titles.size() ? titles.get(position) : super.getPageTitle(position);
	}

	public void setAmountPreviewPerScreen(float amountPreviewPerScreen) {
		this.amountPreviewPerScreen = amountPreviewPerScreen;
	}

	public void setCurrentPage(int page) {
		setCurrentPage("" + page);
	}

	/**
	 * Marks the page with the given tag as selected and clears the others
	 * @param tag
	 */
	public void setCurrentPage(String tag) {
		// The tag is stored even while root is still null, so pages created later in
		// instantiateItem start selected.
		currentPage = tag;
		if (root != null) {
			// Every child is cleared first and then only the page with the matching tag is set. If
			// that page has not been created yet, no page stays selected.
			for (int i = 0; i < root.getChildCount(); i++) {
				View view = root.getChildAt(i);
				view.setSelected(false);
				
			}
			
			View selected = root.findViewWithTag(tag);
			if (selected != null) {
				selected.setSelected(true);
			}
		}
	}

	public void setOnShareListener(OnShareListener onShareListener) {
		this.onShareListener = onShareListener;
	}

	public void setOnItemClickListener(OnPreviewChangeListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	public void setOnScrollChangeListener(
			OnScrollChangeListener onScrollChangeListener) {
		this.onScrollChangeListener = onScrollChangeListener;
	}

	/**
	 * метод для дозагрузки
	 * @param newPhotos
	 * @param photoTitles
	 */
	public void addAllAndUpdate(List<PhotoGalleryItem> newPhotos,
			List<String> photoTitles) {
		// Appends to the same list object passed to the constructor, and notifyDataSetChanged
		// makes the pager read getCount again.
		photos.addAll(newPhotos);
		if (titles != null) {
			titles.addAll(photoTitles);
		}
		notifyDataSetChanged();
	}

}
