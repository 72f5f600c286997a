/*
 * Shows one page of a photo gallery: the item's image loaded through Volley's ImageLoader, a
 * caption with the photo day title and the item's 1-based place in it, and a description. Tapping
 * the page flips the host's full-screen flag and sends a broadcast on a channel private to this
 * class. Every attached instance's receiver then shows or hides its caption and description from
 * the host's flag, so all pages stay in step. The host activity must implement IGallery.
 */
package ru.vellevan.bfm.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.interfaces.IGallery;
import ru.vellevan.bfm.model.PhotoGalleryItem;

public class PhotoGalleryItemFragment extends Fragment {
	private static final String TAG = PhotoGalleryItemFragment.class.getSimpleName();
	/**
	 * Both keys are prefixed with the class's simple name, so they do not clash with other keys or
	 * actions.
	 */
	private static final String PHOTO_ITEM_ARG = TAG + ".photoItemArg";
	private static final String VISIBILITY_CHANGE_CHANNEL = TAG + ".visibility_change_channel";
	private ImageLoader imageLoader;
	private View view;
	private TextView captionView;
	private TextView descriptionView;

	private IGallery navigation;
	private PhotoGalleryItem item;
	/**
	 * Host's full-screen state read at attach time; it sets only the initial caption visibility in
	 * onCreateView.
	 */
	private boolean fullscreen;

	public static PhotoGalleryItemFragment create(PhotoGalleryItem item)
	{
		Bundle b = new Bundle();
		b.putSerializable(PHOTO_ITEM_ARG, item);

		PhotoGalleryItemFragment fr = new PhotoGalleryItemFragment();
		fr.setArguments(b);

		return fr;
	}

	private PhotoGalleryItem getItem()
	{
		return (PhotoGalleryItem) getArguments().getSerializable(PHOTO_ITEM_ARG);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		if (!(activity instanceof IGallery)) {
			throw new IllegalStateException("Activity must implement FragmentNavigation");
		}

		navigation = (IGallery) activity;
		fullscreen = navigation.isFullScreen();
		// Registered on the activity and unregistered in onDetach, so each attached instance
		// receives every visibility broadcast.
		activity.registerReceiver(visibilityReceiver, new IntentFilter(VISIBILITY_CHANGE_CHANNEL));
	}

	@Override
	public void onDetach()
	{
		getActivity().unregisterReceiver(visibilityReceiver);
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imageLoader = BfmApplication.getInstance().getImageLoader();

		// The instance survives configuration changes; onAttach then runs again with the new
		// activity and registers the receiver there.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.photo_gallery_item_detail, container, false);

		captionView = (TextView) view.findViewById(R.id.caption);
		descriptionView = (TextView) view.findViewById(R.id.description);

		item = getItem();

		if (item.photoDay != null)
		{
			// For the second of five photos, this reads "<title> (2 из 5)".
			captionView.setText(item.photoDay.title + " (" + getCurrentItemIndex() + " из " + item.photoDay.getPhotoGalleryTransient().size() + ")");
		} else{
			captionView.setText("");
		}
		descriptionView.setText(item.title);
		final ImageView imageView = (ImageView) view.findViewById(R.id.photo_day_image);
		final View progressBar = view.findViewById(R.id.progress);

		//NOTE обрабатываем одиночные нажатия на фрагменте.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				updateControlsVisibility( !navigation.isFullScreen() );
			}
		});

		updatePrivateControllVisibility(fullscreen);

		// The URL tag lets onResponse ignore a bitmap that belongs to a different URL than the one
		// this view was set up for.
		imageView.setTag(item.url);
		imageLoader.get(item.url, new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate)
			{
				// Volley can call onResponse at once with a null bitmap before the image has
				// loaded, so setImageBitmap may first receive null.
				if (imageContainer.getRequestUrl().equals(imageView.getTag())) {
					imageView.setImageBitmap(imageContainer.getBitmap());
				}
			}

			@Override
			public void onErrorResponse(VolleyError volleyError)
			{

			}
		});
		return view;
	}

	 /**
	  * In full screen both text views are GONE; otherwise both are VISIBLE.
	  */
	 private void updatePrivateControllVisibility(boolean fullScreen) {

		captionView.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
		descriptionView.setVisibility(!fullScreen ? View.VISIBLE : View.GONE);
	}

	 /**
	  * Changes no views directly; the broadcast reaches this instance's receiver and those of all
	  * other attached instances.
	  */
	 public void updateControlsVisibility(boolean fullScreen) {

		navigation.setFullScreen(fullScreen);
		getActivity().sendBroadcast(new Intent(VISIBILITY_CHANGE_CHANNEL));
	}

	/**
	 * Returns the 1-based position of the first item with the same URL; e.g. for URLs [a, b, c],
	 * item b gives 2. With no match it returns size + 1, and with no photo day it returns 1.
	 */
	private int getCurrentItemIndex() {
		int i = 1;
		if (item.photoDay != null) {
			for (PhotoGalleryItem galleryItem : item.photoDay.getPhotoGalleryTransient()) {
				if (galleryItem.url.equals(item.url)) {
					return i;
				}
				i++;
			}
		}
		return i;
	}

	/**
	 * Receiver need for updating controls visibility state (Caption, Description)
	 */
	BroadcastReceiver visibilityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			 updatePrivateControllVisibility(navigation.isFullScreen());
		 }
	};
}
