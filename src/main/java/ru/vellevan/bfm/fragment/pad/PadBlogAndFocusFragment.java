/*
 * One fragment class serves two modes, blogs or "in focus" documents, chosen by the arguments that
 * blog() or focus() store. onCreateView and updateList both start the mode's update task. On
 * success, the records are read back through the matching DAO, synced, sorted and shown in a new
 * pager adapter. Refresh state goes through showProgress to the RubricPagerItemInfo given by
 * setPagerItemInfo. initRegularUpdate schedules repeated refreshes on a Handler, which
 * stopRegularUpdate or a later initRegularUpdate cancels.
 */
package ru.vellevan.bfm.fragment.pad;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.pad.PadBlogsAdapter;
import ru.vellevan.bfm.adapter.pad.PadInFocusAdapter;
import ru.vellevan.bfm.dao.BlogDAO;
import ru.vellevan.bfm.dao.FocusDAO;
import ru.vellevan.bfm.fragment.AbstractRootFragment;
import ru.vellevan.bfm.fragment.interfaces.IDocumentsUpdate;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.task.UpdateBlogTask;
import ru.vellevan.bfm.task.UpdateFocusDocumentsTask;
import ru.vellevan.bfm.task.requests.BlogRequest;
import ru.vellevan.bfm.task.requests.FocusRequest;
import ru.vellevan.bfm.task.responses.BlogResponse;
import ru.vellevan.bfm.task.responses.FocusResponse;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.util.UiUtil;
import ru.vellevan.bfm.view.pad.PadTitleView;

public class PadBlogAndFocusFragment extends AbstractRootFragment implements IDocumentsUpdate {
    private static final String TAG = "[BFM] PadBlogAndFocusFragment";

    /** Время в миллисекундах, через которое обновляется список документов */
    private static final long CHECK_UPDATE_IN_MILLISECONDS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Argument keys under which blog() and focus() store the title string resource, the layout
     * resource and the mode flag.
     */
    private static final String TITLE_ID = "TITLE_ID";

    private static final String LAYOUT_ID = "LAYOUT_ID";

    private static final String IS_BLOG = "IS_BLOG";

    private ViewPager viewPager;
    private PadTitleView title;

    /**
     * Pager entry that receives refresh start and finish notices; while it is null, showProgress
     * does nothing and isBeingRefresh returns false.
     */
    private RubricPagerAdapter.RubricPagerItemInfo itemInfo;

    /**
     * Handler for the periodic refresh; it is non-null only between initRegularUpdate and
     * releaseUpdateHandler.
     */
    private Handler updateHandler;

    /**
     * Replaced whole on each successful update of its mode; only the last loaded list is kept.
     */
    private List<Blog> blogs;

    private List<Focus> focuses;

    private PadBlogsAdapter adapter;

    private PadInFocusAdapter adapterInFocus;

    /**
     * Blog-mode factory; both factories use the same layout and differ only in the title resource
     * and the IS_BLOG flag.
     */
    public static PadBlogAndFocusFragment blog() {
        PadBlogAndFocusFragment f = new PadBlogAndFocusFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_ID, R.string.menu_blogs);
        args.putInt(LAYOUT_ID, R.layout.pad_fragment_blogs_and_focus);
        args.putBoolean(IS_BLOG, true);
        f.setArguments(args);
        return f;
    }

    public static PadBlogAndFocusFragment focus() {
        PadBlogAndFocusFragment f = new PadBlogAndFocusFragment();
        Bundle args = new Bundle();
        args.putInt(TITLE_ID, R.string.menu_actual);
        args.putInt(LAYOUT_ID, R.layout.pad_fragment_blogs_and_focus);
        args.putBoolean(IS_BLOG, false);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments must come from blog() or focus(), since getLayoutId, isBlogMode and
        // getTitle all read them.
        View view = inflater.inflate(getLayoutId(), container, false);

        viewPager = (ViewPager) view.findViewById(R.id.pad_fragment_pager);
        title = (PadTitleView) view.findViewById(R.id.pad_fragment_title);

        title.setTitle(getTitle());

        // The first load starts as soon as the view is built, whether or not regular updates are
        // running.
        if (isBlogMode()) {
            updateBlogs();
        } else {
            updateDocumentsInFocus();
        }

        return view;
    }

    @Override
    public void updateList() {
        if (isBlogMode()) {
            updateBlogs();
        } else {
            updateDocumentsInFocus();
        }

    }

    @Override
    public int getRubricId() {
        // Служебные идентификаторы рубрик блогов и "в фокусе"
        return isBlogMode() ? Rubric.BLOGS_RUBRIC_ID : Rubric.FOCUS_RUBRIC_ID;
    }

    @Override
    public void setPagerItemInfo(RubricPagerAdapter.RubricPagerItemInfo itemInfo) {
        this.itemInfo = itemInfo;
    }

    @Override
    public void initRegularUpdate() {
        Log.d(TAG, "INIT RegularUpdate (hash: " + hashCode() + ")");
        // Cancelling any earlier schedule first keeps repeated calls from stacking several refresh
        // loops.
        releaseUpdateHandler();

        updateHandler = new Handler();
        // The first tick fires after 1000 ms, then every 5 minutes, because the runnable reposts
        // itself on each run until the handler is released.
        updateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A detached fragment skips the update, but the tick still reposts, so the loop
                // keeps going.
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
        return itemInfo != null ? itemInfo.isRefresing() : false;
    }

    private void releaseUpdateHandler() {
        if (updateHandler != null) {
            // A null token removes every pending callback and message on this handler, including
            // the self-reposting runnable.
            updateHandler.removeCallbacksAndMessages(null);
            updateHandler = null;
        }
    }

    @Override
    protected String getFragmentTitle() {
        return getString(getArguments().getInt(TITLE_ID));
    }

    @Override
    public String getTagValue() {
        return TAG;
    }

    private void updateBlogs() {
        // Refresh starts here; every task callback path ends it, either directly or at the end of
        // onUpdatedBlogs.
        showProgress(true);

        UpdateBlogTask task = new UpdateBlogTask() {
            @Override
            protected void onSuccess(BlogResponse response) {
                Log.d(TAG, "SUCCESS = " + response);
                // When detached, only the progress is cleared, because onUpdatedBlogs needs the
                // activity and the view pager.
                if (isAdded()) {
                    onUpdatedBlogs();
                } else {
                    showProgress(false);
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                showProgress(false);
            }
        };
        // The response is only logged; onUpdatedBlogs reads the blogs through BlogDAO instead.
        task.execute(new BlogRequest());
    }

    private void updateDocumentsInFocus() {
        showProgress(true);

        UpdateFocusDocumentsTask task = new UpdateFocusDocumentsTask() {
            @Override
            protected void onSuccess(FocusResponse response) {
                if (isAdded()) {
                    onUpdatedInFocus();
                } else {
                    showProgress(false);
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                showProgress(false);
            }
        };
        task.execute(new FocusRequest());
    }

    /**
     * Forwards to itemInfo when one is set; without it, the start and finish signals are dropped.
     */
    private void showProgress(boolean show) {
        if (show) {
            if (itemInfo != null) {
                itemInfo.onRefreshStart();
            }
        } else {
            if (itemInfo != null) {
                itemInfo.onRefreshFinished();
            }
        }
    }

    private void onUpdatedBlogs() {
        BlogDAO blogDAO = new BlogDAO();
        // Each call replaces the list and builds a new adapter, so the pager is rebuilt from the
        // fresh data.
        blogs = blogDAO.queryForAll();
        for (Blog blog : blogs) {
            blog.syncWithDatabase();
        }
        // Orders the list by Blog's own natural ordering.
        Collections.sort(blogs);
        // The last argument is true in portrait and false in landscape.
        adapter = new PadBlogsAdapter(getActivity(), blogs, !UiUtil.isLandscapeOrientation());
        // Keeps up to four pages on each side of the current one alive and adds a 20-pixel gap
        // between pages.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPageMargin(20);
        viewPager.setAdapter(adapter);
        showProgress(false);
    }

    private void onUpdatedInFocus() {
        FocusDAO focusDAO = new FocusDAO();
        focuses = focusDAO.queryForAll();
        for (Focus focus : focuses) {
            focus.syncWithDatabase();
        }
        // If sorting throws, the error is logged and the list is still shown in whatever order it
        // was left.
        try {
            Collections.sort(focuses);
        } catch (Exception e) {
            Log.e(TAG, "Focuses sort failed", e);
        }
        adapterInFocus = new PadInFocusAdapter(getActivity(), focuses, !UiUtil.isLandscapeOrientation());
        viewPager.setOffscreenPageLimit(4);
        viewPager.setPageMargin(20);
        viewPager.setAdapter(adapterInFocus);
        showProgress(false);
    }

    private int getLayoutId() {
        return getArguments().getInt(LAYOUT_ID);
    }

    private boolean isBlogMode() {
        // A missing flag defaults to false, which selects focus mode.
        return getArguments().getBoolean(IS_BLOG, false);
    }

    private String getTitle() {
        return getString(getArguments().getInt(TITLE_ID));
    }
}
