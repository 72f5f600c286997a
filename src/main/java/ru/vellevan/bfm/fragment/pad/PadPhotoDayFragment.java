/*
 * Shows photo-of-the-day pictures in three linked pagers: a pull-to-refresh main pager, a
 * thumbnail strip and a title pager. When the view is created, updatePhotoDay either fetches fresh
 * days through UpdatePhotoDayTask, if the DAO reports them outdated, or goes straight to show().
 * show() reads all stored days, flattens their gallery items and builds the adapters for all three
 * pagers. Pulling the main pager asks for days that continue after the last loaded document and
 * appends them to the shared photos list and the adapters. initRegularUpdate repeats updateList on
 * a timer until stopRegularUpdate releases the handler.
 */
package ru.vellevan.bfm.fragment.pad;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.handmark.pulltorefresh.extras.viewpager.PullToRefreshViewPager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.GalleryActivity;
import ru.vellevan.bfm.adapter.pad.PadPhotoDayAdapter;
import ru.vellevan.bfm.adapter.pad.PadPhotoDayTitlesAdapter;
import ru.vellevan.bfm.dao.PhotoDayDAO;
import ru.vellevan.bfm.fragment.AbstractRootFragment;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.task.CollectContinuesPhotoDayTask;
import ru.vellevan.bfm.task.UpdatePhotoDayTask;
import ru.vellevan.bfm.task.requests.PhotoDayContinuousRequest;
import ru.vellevan.bfm.task.requests.PhotoDayRequest;
import ru.vellevan.bfm.task.responses.PhotoDayResponse;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.util.Util;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PadPhotoDayFragment extends AbstractRootFragment implements PullToRefreshBase.OnRefreshListener<ViewPager>,
				IDocumentsUpdate {
	private static final String TAG = "[BFM] PadPhotoDayFragment";
	/**
	 * Interval between scheduled updates: 20 minutes, which is 1,200,000 ms.
	 */
	private static final long CHECK_UPDATE_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(20);
	private PullToRefreshViewPager viewPager;
	private ViewPager thumbnailViewPager;
	private View progress;
	private View empty;
	/**
	 * Days currently on screen; set only by show() and extended by pull-to-refresh, so it stays
	 * null until show() has run.
	 */
	private List<PhotoDay> photos;
	private PadPhotoDayAdapter adapter;
	private PadPhotoDayAdapter thumbnailAdapter;
	private PadPhotoDayTitlesAdapter titleAdapter;
	private CollectContinuesPhotoDayTask collectContinuesPhotoDayTask;
	private PadPhotoDayAdapter.OnScrollChangeListener onScrollChangeListener;
	private ViewPager titlePager;
	private RubricPagerAdapter.RubricPagerItemInfo itemInfo;
	private int titleIndex = 0;
	private Handler updateHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained across configuration changes, so views, adapters and the
		// photos list are rebuilt each time.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pad_fragment_photoday_list, container, false);
		progress = view.findViewById(R.id.pad_fragment_photoday_progress);
		empty = view.findViewById(R.id.pad_fragment_photoday_empty);
		viewPager = (PullToRefreshViewPager) view.findViewById(R.id.pad_fragment_photoday_pager);
		thumbnailViewPager = (ViewPager) view.findViewById(R.id.pad_fragment_photoday_thumbnail_pager);
		titlePager = (ViewPager) view.findViewById(R.id.pad_fragment_photoday_title_pager);
		viewPager.setOnRefreshListener(this);
		updatePhotoDay();
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		// The hosting activity must implement OnScrollChangeListener or this cast throws
		// ClassCastException; show() later hands the listener to the main adapter.
		setOnScrollChangeListener((PadPhotoDayAdapter.OnScrollChangeListener) getActivity());
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Stops a pending continuation request so its callbacks do not touch a detached fragment;
		// cancel(false) does not interrupt a running task.
		removeCurrentTask(collectContinuesPhotoDayTask);
		setOnScrollChangeListener(null);
		super.onDetach();
	}

	@Override
	protected String getFragmentTitle() {
		return getString(R.string.menu_photos);
	}

	@Override
	public String getTagValue() {
		return TAG;
	}

	@Override
	public void onRefresh(final PullToRefreshBase<ViewPager> viewPager) {
		removeCurrentTask(collectContinuesPhotoDayTask);
		collectContinuesPhotoDayTask = new CollectContinuesPhotoDayTask() {
			@Override
			protected void onSuccess(PhotoDayResponse response) {
				// Results that arrive after the fragment is detached are dropped.
				if (isAdded()) {
					List<PhotoDay> photoDays = response.result;
					if (photoDays == null || photoDays.isEmpty()) {
						viewPager.onRefreshComplete();
						return;
					} else {
						android.util.Log.e(TAG, "new photos size: " + photoDays.size());
						List<PhotoGalleryItem> photoItems = new ArrayList<PhotoGalleryItem>();
						List<String> titles = new ArrayList<String>();
						List<String> titlesWithNulls = new ArrayList<String>();
						for (PhotoDay day : photoDays) {
							Collection<PhotoGalleryItem> items = day.getPhotoGalleryTransient();
							if (items.isEmpty()) {
								continue;
							}
							photoItems.addAll(items);
							titlesWithNulls.add(day.title);
							titles.add(day.title);
							// Each day contributes one title per gallery item: titles repeats the
							// day title, while titlesWithNulls keeps it only on the first item.
							// Example: a day with 3 items adds "T","T","T" and "T",null,null. A
							// day with no items adds no title entry.
							for (int i = 0; i < items.size() - 1; i++) {
								titlesWithNulls.add(null);
								titles.add(day.title);
							}
						}
						photos.addAll(photoDays);
						thumbnailAdapter.addAllAndUpdate(photoItems, titlesWithNulls);
						titleAdapter.addAllAndUpdate(titles);
						adapter.notifyDataSetChanged();
						viewPager.onRefreshComplete();
					}
				}
			}

			@Override
			protected void onError(ErrorApi error) {
				viewPager.onRefreshComplete();
			}
		};
		// Nothing loaded yet, so there is no last document to continue from
		if (photos == null || photos.isEmpty()) {
			viewPager.onRefreshComplete();
			return;
		}
		// The next batch is requested from the document ID of the last loaded day, so new days are
		// appended after it.
		PhotoDay lastDocument = photos.get(photos.size() - 1);
		collectContinuesPhotoDayTask.execute(new PhotoDayContinuousRequest(lastDocument.getDocumentID()));
	}

	@Override
	public void updateList() {
		updatePhotoDay();
	}

	@Override
	public void setPagerItemInfo(RubricPagerAdapter.RubricPagerItemInfo itemInfo) {
		this.itemInfo = itemInfo;
	}

	@Override
	public int getRubricId() {
		return Rubric.PHOTO_OF_THE_DAY;
	}

	@Override
	public void initRegularUpdate() {
		Log.d(TAG, "INIT RegularUpdate (hash: " + hashCode() + ")");
		// Dropping any earlier handler first leaves only one chain of timed updates per fragment.
		releaseUpdateHandler();
		updateHandler = new Handler();
		// First run comes after 1000 ms; each run then posts itself again 20 minutes later, even
		// when the fragment is not added and the update is skipped.
		updateHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					updateList();
				}
				updateHandler.postDelayed(this, CHECK_UPDATE_IN_MILLISECONDS);
			}
		}, 1000);
	}

	@Override
	public void stopRegularUpdate() {
		Log.d(TAG, "STOP RegularUpdate (hash: " + hashCode() + ")");
		releaseUpdateHandler();
	}

	@Override
	public boolean isBeingRefresh() {
		// Reports false when no pager item info has been set.
		return itemInfo != null ? itemInfo.isRefresing() : false;
	}

	private void releaseUpdateHandler() {
		if (updateHandler != null) {
			// Passing null removes every pending callback and message on this handler, which stops
			// the self-reposting update chain.
			updateHandler.removeCallbacksAndMessages(null);
			updateHandler = null;
		}
	}

	public void setOnScrollChangeListener(PadPhotoDayAdapter.OnScrollChangeListener onScrollChangeListener) {
		this.onScrollChangeListener = onScrollChangeListener;
	}

	private void removeCurrentTask(CollectContinuesPhotoDayTask task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(false);
		}
	}

	private void updatePhotoDay() {
		PhotoDayDAO photoDayDAO = new PhotoDayDAO();
		// Outdated data is fetched with a progress indicator and then shown; otherwise the stored
		// days are shown at once.
		if (photoDayDAO.isOutdated()) {
			UpdatePhotoDayTask task = new UpdatePhotoDayTask() {
				@Override
				protected void onPreExecute() {
					showProgress(true);
				}

				@Override
				protected void onSuccess(PhotoDayResponse response) {
					if (isAdded()) {
						show();
					}
				}

				@Override
				protected void onError(ErrorApi error) {
					// On failure the spinner is hidden, and the empty view appears if no days have
					// been loaded yet.
					showProgress(false);
				}
			};
			task.execute(new PhotoDayRequest());
		} else {
			show();
		}
	}

	private void show() {
		int screenWidth = UiUtil.getScreenWidth(getActivity());
		// Number of thumbnails that fit across the screen, for example 1280 px / 200 px = 6.4.
		final float amountPreviews = screenWidth / getResources().getDimension(R.dimen.pad_photoday_preview_width);
		PhotoDayDAO photoDayDAO = new PhotoDayDAO();
		// Every call replaces photos and all three adapters, so a regular update rebuilds the
		// whole screen from the DAO.
		photos = photoDayDAO.queryForAll();
		List<PhotoGalleryItem> data = new ArrayList<PhotoGalleryItem>();
		List<String> titlesWithNulls = new ArrayList<String>();
		List<String> titles = new ArrayList<String>();
		for (PhotoDay day : photos) {
			Collection<PhotoGalleryItem> items = day.getPhotoGalleryTransient();
			// A day with no items has no photo to title.
			if (items.isEmpty()) {
				continue;
			}
			data.addAll(items);
			titlesWithNulls.add(day.title);
			titles.add(day.title);
			for (int i = 0; i < items.size() - 1; i++) {
				titlesWithNulls.add(null);
				titles.add(day.title);
			}
		}
		titleAdapter = new PadPhotoDayTitlesAdapter(getActivity(), titles);
		titlePager.setAdapter(titleAdapter);
		adapter = new PadPhotoDayAdapter(getActivity(), data);
		adapter.setOnScrollChangeListener(onScrollChangeListener);

		adapter.setOnShareListener(new PadPhotoDayAdapter.OnShareListener() {
			@Override
			public void onShare(final PhotoGalleryItem item) {
				if (item != null) {
					android.util.Log.e(TAG, "share row: " + item.title);
					MainHelper.sharePhotoDay(item, getActivity(), new Util.OnShareToSocialNetworkListener() {
						@Override
						public void onShareViaFacebook() {
							GalleryActivity.sharePhotoDay(item, getActivity());
						}
					});
				}
			}
		});
		viewPager.getRefreshableView().setAdapter(adapter);
		viewPager.getRefreshableView().setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// The cast binds before the division, so 6.4 gives 6 / 2 = 3. Positions 0 to 2
				// keep the strip at its start, and position 10 scrolls it to 7, so the selected
				// thumbnail sits about in the middle.
				int center = (int) amountPreviews / 2;
				if (position < center) {
					thumbnailViewPager.setCurrentItem(0);
				} else {
					thumbnailViewPager.setCurrentItem(position - center);
				}
				thumbnailAdapter.setCurrentPage(position);
				titlePager.setCurrentItem(position, true);
			}
		});
		// thumbnailAdapter is created after the page listener is installed; the listener reads the
		// field only when a page is selected.
		thumbnailAdapter = new PadPhotoDayAdapter(getActivity(), data, titlesWithNulls, true);
		thumbnailAdapter.setAmountPreviewPerScreen(amountPreviews);
		thumbnailAdapter.setOnItemClickListener(new PadPhotoDayAdapter.OnPreviewChangeListener() {
			@Override
			public void onSelected(int position) {
				viewPager.getRefreshableView().setCurrentItem(position);
			}
		});
		thumbnailViewPager.setAdapter(thumbnailAdapter);

		// Keeps about half a screen of thumbnails alive off screen, 3 for 6.4 previews.
		thumbnailViewPager.setOffscreenPageLimit((int) amountPreviews / 2);
		thumbnailViewPager.setPageMargin(20);

		showProgress(false);
	}

	private void showProgress(boolean show) {
		if (show) {
			progress.setVisibility(View.VISIBLE);
			empty.setVisibility(View.GONE);
			if (itemInfo != null) {
				itemInfo.onRefreshStart();
			}
		} else {
			// INVISIBLE rather than GONE keeps the spinner's space in the layout.
			progress.setVisibility(View.INVISIBLE);
			empty.setVisibility(photos == null || photos.isEmpty() ? View.VISIBLE : View.GONE);
			if (itemInfo != null) {
				itemInfo.onRefreshFinished();
			}
		}
	}
}
