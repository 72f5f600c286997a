/*
 * Holds the views of one blog row: the title, the author name, the author image and two document
 * cells. It creates the two cells itself and appends them, each with a separator, below the
 * inflated layout, and gives each cell its own DocumentHolder. BlogListAdapter builds one holder
 * per inflated row and stores it as the row tag. On each bind the adapter calls setBlog and fills
 * the document holders itself. The context must be an Activity that implements FragmentNavigation,
 * because this class casts it to both.
 */
package ru.vellevan.bfm.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.DocumentCellView;

public class BlogHolder {

    private TextView blogTitleTextView;
    private TextView blogAuthorTextView;
    private ImageView authorImageView;

    private final View authorImageProgress;
    private RelativeLayout blogTitleLayout;
    public View firstDocumentRow;
    public View secondDocumentRow;
    public DocumentHolder firstDocumentHolder;
    public DocumentHolder secondDocumentHolder;
    private ImageSetter imageSetter;
    private final Context context;
    private final Fragment parentFragment;
    private final Settings settings;

    public BlogHolder(Context context, View convertView, ImageCache imageCache, Fragment parentFragment, Settings settings) {
        this.context = context;
        this.parentFragment = parentFragment;
        this.settings = settings;

        blogTitleTextView = (TextView) convertView.findViewById(R.id.blogTitleTxt);
        blogAuthorTextView = (TextView) convertView.findViewById(R.id.blogAuthorName);
        authorImageView = (ImageView) convertView.findViewById(R.id.authorImgRow);
        authorImageProgress = convertView.findViewById(R.id.progress);
        blogTitleLayout = (RelativeLayout) convertView.findViewById(R.id.blogTitleLayout);


        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        LinearLayout blogItem = (LinearLayout) convertView.findViewById(R.id.blogItem);

        // we save references to row views
        DocumentCellView firstDocumentRow = new DocumentCellView(context);
        DocumentCellView secondDocumentRow = new DocumentCellView(context);

        // The order is separator, first cell, separator, second cell, all appended after whatever
        // the blog_row layout already holds in blogItem.
        blogItem.addView(createSeparator());
        blogItem.addView(firstDocumentRow);
        blogItem.addView(createSeparator());
        blogItem.addView(secondDocumentRow);
        this.firstDocumentRow = firstDocumentRow;
        this.secondDocumentRow = secondDocumentRow;

        // One ImageSetter per holder, sharing the row's image cache, is reused across every
        // setBlog call.
        imageSetter = new ImageSetter(imageCache, context.getResources(), 60, 60);

        // The document holders take Settings.getInstance() rather than the settings argument, and
        // they tag documents with the Blog parent type.
        firstDocumentHolder = new DocumentHolder(context, firstDocumentRow, imageCache, Settings.getInstance(), DocumentDAO.DocumentParentType.Blog);
        secondDocumentHolder = new DocumentHolder(context, secondDocumentRow, imageCache, Settings.getInstance(), DocumentDAO.DocumentParentType.Blog);
    }

    private View createSeparator() {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        view.setBackgroundColor(context.getResources().getColor(R.color.menu_separator));
        return view;
    }

    /**
     * This runs on every bind, including for recycled rows, so the click listener is replaced each
     * time to capture the current blog. A click on the title area opens that blog's document list
     * through the activity's FragmentNavigation. The current settings.canLoadImages() value is
     * passed to processImage on every bind.
     */
    public void setBlog(final Blog blog) {
        blogTitleTextView.setText(blog.title);
        blogAuthorTextView.setText(blog.authorName);
        final FragmentNavigation navigation = (FragmentNavigation) context;
        blogTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                navigation.showBlogDocumentListByBlogID(blog, parentFragment);
            }
        });
        imageSetter.processImage(blog.imageTypeP, authorImageView, authorImageProgress, settings.canLoadImages(), true, R.drawable.image_placeholder);
    }
}
