/*
 * Adapts a list of blogs to rows that each show the blog header and up to two of its documents.
 * getView reuses the BlogHolder kept in a recycled row's tag. It looks up documents by the ids in
 * the blog's documentIds through LastBlogDocumentDAO and hides any cell whose document is not
 * found. Each cell that is shown opens its document in a detail list when clicked.
 */
package ru.vellevan.bfm.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.LastBlogDocumentDAO;
import ru.vellevan.bfm.fragment.BlogDocumentDetailListFragment;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.Settings;

public class BlogListAdapter extends ArrayAdapter<Blog> {

    private final List<Blog> data;
    private final Fragment parentFragment;
    private final int layoutId;
    private final ImageCache imageCache;

    public BlogListAdapter(Context context, List<Blog> data, Fragment parentFragment, ImageCache imageCache) {
        super(context, R.layout.blog_row, data);
        this.data = data;
        this.parentFragment = parentFragment;
        this.layoutId = R.layout.blog_row;
        this.imageCache = imageCache;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Blog blogItem = data.get(position);
        BlogHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);
            holder = new BlogHolder(getContext(), convertView, imageCache, parentFragment, Settings.getInstance());
            convertView.setTag(holder);
        } else {
            holder = (BlogHolder) convertView.getTag();
        }
        holder.setBlog(blogItem);

        // A new DAO is created and queried on every getView call, so the lookups run while the row
        // is being bound.
        LastBlogDocumentDAO blogDocumentDAO = new LastBlogDocumentDAO();
        // documentIds must hold at least one entry, because index 0 is read unconditionally. The
        // second id is read only when the array holds exactly two, so a length of 1 or 3 leaves
        // the right cell empty.
        final Document leftDocument = blogDocumentDAO.findByDocumentID(blogItem.documentIds[0]);
        final Document rightDocument;
        if (blogItem.documentIds.length == 2) {

            rightDocument = blogDocumentDAO.findByDocumentID(blogItem.documentIds[1]);
        } else {

            rightDocument = null;
        }

        // A document not found hides its cell, so a recycled row shows no document from another
        // blog.
        holder.firstDocumentRow.setVisibility(leftDocument != null ? View.VISIBLE : View.GONE);
        holder.secondDocumentRow.setVisibility(rightDocument != null ? View.VISIBLE : View.GONE);
        if (leftDocument != null) {
            initDocumentRow(holder.firstDocumentRow, leftDocument, blogItem);
            holder.firstDocumentHolder.setDocument(leftDocument);
        }
        if (rightDocument != null) {
            initDocumentRow(holder.secondDocumentRow, rightDocument, blogItem);
            holder.secondDocumentHolder.setDocument(rightDocument);
        }

        return convertView;
    }

    /**
     * Sets the selector background and replaces the row's click listener on each bind, capturing
     * this document and blog. The click builds a BlogDocumentDetailListFragment for the blog,
     * starting at this document id, and hands it to the activity's FragmentNavigation.
     */
    private void initDocumentRow(View documentRow, final Document document, final Blog blogItem) {
        final FragmentNavigation navigation = (FragmentNavigation) getContext();

        documentRow.setBackgroundResource(R.drawable.document_selector);

        documentRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.showBlogDetailDocument(parentFragment, new BlogDocumentDetailListFragment(blogItem, document.documentID, blogItem.blogID, DocumentDAO.DocumentParentType.Blog));
            }
        });

    }
}
