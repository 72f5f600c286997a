/*
 * Shows documents saved as favorites straight from the local database, with no network request.
 * The list is queried and bound synchronously on each update, then done() toggles the empty view.
 * Tapping a row opens either a tablet details screen by document ID or a phone detail pager over
 * the same list, both carrying the filter ID and parent type passed to create().
 */
package ru.vellevan.bfm.fragment.documents;

import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.adapter.FavoriteDocumentListAdapter;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.FavoritesDocumentDAO;
import ru.vellevan.bfm.fragment.DocumentDetailListFragment;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.FavoritesDocument;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.MainHelper;

public class FavoritesListFragment extends AbstractDocumentsFragment {
    private static final String TAG = "[BFM] " + FavoritesListFragment.class.getSimpleName();

    private static final String FILTER_ID_KEY = "FILTER_ID_KEY";
    private static final String PARENT_TYPE_KEY = "PARENT_TYPE_KEY";

    private FavoriteDocumentListAdapter adapter;
    private ImageCache imageCache;
    private List<Document> documentList;
    private int filterID;
    private DocumentDAO.DocumentParentType documentParentType;

    /**
     * Factory that stores the filter ID and parent type as arguments, so they survive the fragment
     * being recreated by the system.
     */
    public static FavoritesListFragment create(int filterID, DocumentDAO.DocumentParentType documentParentType) {
        FavoritesListFragment f = new FavoritesListFragment();

        Bundle args = new Bundle();
        args.putInt(FILTER_ID_KEY, filterID);
        args.putSerializable(PARENT_TYPE_KEY, documentParentType);

        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so both fields are set before the base class registers its
        // receiver and builds the dialog; without arguments filterID stays 0 and
        // documentParentType null.
        Bundle args = getArguments();
        if (args != null) {
            filterID = args.getInt(FILTER_ID_KEY);
            documentParentType = (DocumentDAO.DocumentParentType) args.getSerializable(PARENT_TYPE_KEY);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void notifyDataSetChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void updateDocumentsList(boolean showProgressBar) {
        // showProgressBar is ignored because the query runs on the calling thread, which from
        // onCreateView and pull-to-refresh is the UI thread.
        imageCache = ImageCache.getInstance(getActivity());
        DocumentDAO<FavoritesDocument> favoritesDocumentDAO = new FavoritesDocumentDAO();
        // The double cast through a raw List reinterprets the FavoritesDocument list as a Document
        // list unchecked; no elements are copied or converted.
        documentList = (List<Document>) (List) favoritesDocumentDAO.queryForAll();

        adapter = new FavoriteDocumentListAdapter(getActivity(), documentList, imageCache);
        listView.setAdapter(adapter);
        // The listener is set again on every update and replaces the previous one.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Clicks on an empty list are ignored; position includes the list's header row, so
                // position - 1 is the data index, e.g. tapping list position 1 opens the first
                // favorite.
                if (adapter.getData() != null && adapter.getData().size() != 0) {
                    BfmApplication.Analytics.trackEvent(
                            "Article",
                            "Open favorite document",
                            ((Document) adapter.getItem(position - 1)).title,
                            (long) ((Document) adapter.getItem(position - 1)).documentID);

                    // Tablets open details by document ID taken from documentList, while phones
                    // pass the adapter's data to the pager; both come from the same query.
                    if (BfmApplication.isPad) {
                        MainHelper.openFavoritesDetails(getActivity(), documentList.get(position - 1).documentID, filterID);
                    } else {
                        // The pager gets the full favorites list and starts at the tapped item;
                        // dynamic load-more is off because favorites are a fixed local set.
                        navigation.showDetailDocument(FavoritesListFragment.this,
                                new DocumentDetailListFragment.Builder(
                                        filterID,
                                        documentParentType
                                ).setDocumentList(adapter.getData())
                                        .setInitPosition(position - 1)
                                        .setDynamicLoadMore(false)
                                        .build()
                        );
                    }
                }
            }
        });
        // Called synchronously, so the empty view appears at once when there are no favorites.
        done();
    }

    @Override
    protected String getFragmentTitle() {
        return getString(R.string.menu_favorites);
    }

    @Override
    protected Adapter getAdapter() {
        return adapter;
    }

    @Override
    public String getTagValue() {
        return TAG;
    }
}
