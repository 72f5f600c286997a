/*
 * Supplies one BlogDetailFragment per document to a detail pager, each built with the shared blog
 * and parent type.
 */
package ru.vellevan.bfm.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.List;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.details.BlogDetailFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;

public class BlogListPagerAdapter extends DetailsAdapter<BlogDetailFragment> {

    private Blog blog;

    public BlogListPagerAdapter(FragmentManager fm, List<Document> documents, Blog blog, DocumentDAO.DocumentParentType documentParentType) {
        super(fm, documents, false, documentParentType);
        this.blog = blog;
    }

    /**
     * For a position past the end of the document list, it records boundaryEmptyItemPosition and
     * returns getMoreItem(), which returns null here.
     */
    @Override
    public Fragment getItem(int position) {
        Document document = null;
        if (position < documents.size()) {
            document = documents.get(position);
        }
        BlogDetailFragment fragment = null;
        if (document != null) {
            fragment = BlogDetailFragment.create(documents.get(position), blog, documentParentType);
        } else {
            boundaryEmptyItemPosition = position;
            fragment = getMoreItem();
        }
        return fragment;
    }

    @Override
    protected BlogDetailFragment getMoreItem() {
        return null;
    }

    /**
     * Ids come from the document's hashCode, so they follow the document object rather than its
     * position.
     */
    @Override
    public long getItemId(int position) {
        return documents.get(position).hashCode();
    }

}
