/*
 * Pages through documents in a ViewPager, creating a PadDocumentDetailFragment for each document
 * position and, past the last document, a DocumentDetailFragment with id -1 for the load-more
 * page. getItem builds a new fragment instead of reading the base cache, and the base
 * instantiateItem then stores it in the map. The load-more fragment and its position are recorded
 * so the base notifyDataSetChanged can give it a document once the list grows to cover that
 * position.
 */
package ru.vellevan.bfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import java.util.List;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.DocumentDetailFragment;
import ru.vellevan.bfm.fragment.pad.PadDocumentDetailFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;

/**
 * Адаптер ViewPager'а для {@link DocumentDetailFragment}.
 * <p/>
 * Реализует создание и уничтожение объектов Fragment.
 * <p/>
 * getItem осуществляет выборку документа по списку по позиции,
 * по полученному значению создает фрагмент и отдает его владельцу.
 */
public class DocumentListPagerAdapter extends DetailsAdapter<DocumentDetailFragment> {
    protected static final String TAG = "[BFM] DocumentListPagerAdapter";

    /**
     * Блог, передаваемый в создаваемые фрагменты документов.
     */
    private Blog blog;

    public DocumentListPagerAdapter(FragmentManager fm, Blog blog, List<Document> data, boolean dynamicLoadMore, DocumentDAO.DocumentParentType documentParentType) {
        super(fm, data, dynamicLoadMore, documentParentType);
        this.blog = blog;
    }

    public DocumentListPagerAdapter(FragmentManager fm, List<Document> data, boolean dynamicLoadMore, DocumentDAO.DocumentParentType documentParentType) {
        super(fm, data, dynamicLoadMore, documentParentType);
    }

    @Override
    public Fragment getItem(int position) {
        // Example: 5 documents with dynamicLoadMore on give getCount 6, and position 5 gets no
        // document, so it becomes the load-more page.
        Document selectedDocument = position < documents.size() ? documents.get(position) : null;
        Fragment item;

        Log.d(TAG, "documents = " + documents.size() + ", position = " + position + ", document is not null = " + (selectedDocument != null));
        if (selectedDocument != null) {
            // blog stays null when the four-argument constructor was used.
            item = PadDocumentDetailFragment.create(selectedDocument.documentID, documentParentType, blog);
        } else {
            boundaryEmptyItemPosition = position;
            item = getMoreItem();
            boundaryEmptyItem = (DocumentDetailFragment) item;
        }

        return item;
    }

    @Override
    protected DocumentDetailFragment getMoreItem() {
        return DocumentDetailFragment.create(-1, documentParentType);
    }
}
