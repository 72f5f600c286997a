/*
 * Shows the blog list: a network update task runs first, and on success the blogs are read back
 * from the local database on a background thread, synced, sorted and bound to a new adapter. On
 * error nothing is re-read; done() keeps any previous adapter or shows the empty view. Every path
 * ends in done() from the base class.
 */
package ru.vellevan.bfm.fragment.documents;

import android.os.AsyncTask;
import android.view.View;
import android.widget.Adapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Collections;
import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.BlogListAdapter;
import ru.vellevan.bfm.dao.BlogDAO;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.ErrorApi;
import ru.vellevan.bfm.task.UpdateBlogTask;
import ru.vellevan.bfm.task.requests.BlogRequest;
import ru.vellevan.bfm.task.responses.BlogResponse;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.Log;

public class BlogListFragment extends AbstractDocumentsFragment {
    private static final String TAG = "[BFM] " + BlogListFragment.class.getSimpleName();

    /**
     * Null until the first successful load; replaced by a new instance on each refresh.
     */
    private BlogListAdapter adapter;

    @Override
    protected void notifyDataSetChanged() {
        // The broadcast or resume redraw can arrive before any load has finished, so a null
        // adapter is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateDocumentsList(final boolean showProgressBar) {
        UpdateBlogTask task = new UpdateBlogTask() {
            @Override
            protected void onPreExecute() {
                // Only the initial or requested load shows the centre spinner; a pull-to-refresh
                // relies on the pull header instead.
                if (showProgressBar) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                emptyView.setVisibility(View.GONE);
            }

            @Override
            protected void onSuccess(BlogResponse response) {
                Log.d(BlogListFragment.TAG, "SUCCESS = " + response);
                // The response itself is only logged; the displayed data comes from the database
                // query in showBlogList.
                if (isAdded()) {
                    showBlogList(listView);
                }
            }

            @Override
            protected void onError(ErrorApi error) {
                Log.d(BlogListFragment.TAG, "ERROR = " + error);
                // Making the list visible lets the pull header be used again to retry after a
                // failure.
                listView.setVisibility(View.VISIBLE);
                done();
            }
        };
        task.execute(new BlogRequest());
    }

    /**
     * The parameter shadows the listView field; the caller always passes that field.
     */
    private void showBlogList(final PullToRefreshListView listView) {
        new AsyncTask<Void, Void, List<Blog>>() {
            @Override
            protected List<Blog> doInBackground(Void... voids) {
                BlogDAO blogDAO = new BlogDAO();
                List<Blog> blogs = blogDAO.queryForAll();
                for (Blog blog : blogs) {
                    // Each blog syncs itself with the database before sorting, so the order
                    // follows each blog's compareTo after the sync.
                    blog.syncWithDatabase();
                }
                Collections.sort(blogs);
                return blogs;
            }

            @Override
            protected void onPostExecute(List<Blog> blogs) {
                // The background query may finish after the fragment is gone; then getActivity
                // would no longer be usable, so nothing is bound.
                if (!isCancelled() && isAdded()) {
                    ImageCache imageCache = ImageCache.getInstance(getActivity());
                    adapter = new BlogListAdapter(getActivity(), blogs, BlogListFragment.this, imageCache);
                    listView.setAdapter(adapter);
                    done();
                }
            }
        }.execute();
    }

    @Override
    protected Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.menu_blogs);
    }

    @Override
    public String getTagValue() {
        return TAG;
    }
}
