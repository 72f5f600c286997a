/*
 * Feeds a ViewPager with one page per blog, showing author, title, description, a cover image
 * fetched through the application's Volley ImageLoader, and one or two document tiles looked up by
 * id. Pages take a third of the pager width in portrait and a quarter in landscape, so several
 * blogs are visible at once. Tapping a tile, or the blogger info area when the first tile was
 * found, opens the blog's document details at that tile's index; a long press shows a popup for
 * the document. Each page is inflated fresh in instantiateItem and removed again in destroyItem.
 */
package ru.vellevan.bfm.adapter.pad;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.LastBlogDocumentDAO;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.pad.ColumnItem;
import ru.vellevan.bfm.util.MainHelper;
import ru.vellevan.bfm.util.pad.PopupHelper;
import ru.vellevan.bfm.view.interfaces.OnDoubleAvoidClickListener;
import ru.vellevan.bfm.view.pad.ColumnViewItem;

public class PadBlogsAdapter extends PagerAdapter {

    @SuppressWarnings("unused")
    private static final String TAG = "[BFM] PadPhotoDayTitlesAdapter";

    private final List<Blog> blogs;
    private final Context context;
    private final boolean isPortrait;
    /**
     * Number of pages that share one screen width; getPageWidth returns its inverse.
     */
    private final float amountPerPage;

    public PadBlogsAdapter(Context context, List<Blog> blogs, boolean isPortrait) {
        this.blogs = blogs;
        this.context = context;
        this.isPortrait = isPortrait;
        if (isPortrait) {
            amountPerPage = 3;
        } else {
            amountPerPage = 4;
        }
    }

    @Override
    public int getCount() {
        return blogs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        final View view = View.inflate(context, R.layout.pad_blog_info, null);
        final Blog blog = this.blogs.get(position);

        final TextView author = (TextView) view
                .findViewById(R.id.pad_blog_info_author);

        final TextView title = (TextView) view
                .findViewById(R.id.pad_blog_info_title);

        final TextView description = (TextView) view
                .findViewById(R.id.pad_blog_info_description);

        final ImageView image = (ImageView) view.findViewById(R.id.pad_blog_info_image);
        
        View blogerFrame = view.findViewById(R.id.pad_blog_info_bloger_frame);

        final ViewGroup documentFrame = (ViewGroup) view.findViewById(R.id.pad_blog_info_document_frame);

        final ViewGroup documentFrameSecond = (ViewGroup) view.findViewById(R.id.pad_blog_info_document_frame_1);

        author.setText(blog.authorName);
        title.setText(blog.title);
        description.setText(blog.description);
        
        // The page is attached before the image request so the image view is already in the
        // hierarchy when a cached bitmap arrives synchronously.
        container.addView(view);

        ImageLoader il = BfmApplication.getInstance().getImageLoader();
        // A null URL is replaced so the loader always gets a string, and failures are ignored,
        // leaving the image view as the layout set it.
        il.get(blog.getImageUrl()!=null ? blog.getImageUrl() : "", new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // ошибка загрузки картинки игнорируется
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {

                // Volley calls onResponse at once with isImmediate true and a null bitmap when
                // nothing is cached, so this check skips that first call and waits for the real
                // result.
                Bitmap bmp = imageContainer.getBitmap();
                if (bmp != null) {
                    image.setImageBitmap(bmp);
                }
            }
        });

        LastBlogDocumentDAO blogManager = new LastBlogDocumentDAO();

        // Index 0 is read without a length check, so each blog must carry at least one document
        // id; only this first tile also wires the blogger info area.
        handleDocument(blogManager, blog, blog.documentIds[0], documentFrame, blogerFrame, 0);

        // A second tile appears only when the inflated layout has the second frame and the blog
        // has exactly two ids; with more ids, none beyond the first is shown.
        if (documentFrameSecond != null && blog.documentIds.length == 2) {
            handleDocument(blogManager, blog, blog.documentIds[1], documentFrameSecond, 1);
        }

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
    	// For example, portrait gives 1 / 3 ≈ 0.333 of the pager width per page, and landscape
    	// gives 0.25.
    	return 1f / amountPerPage;
    }
    
    /**
     * Same as the full overload but with no blogger info frame to wire.
     */
    private void handleDocument(final LastBlogDocumentDAO blogManager,
    		final Blog blog, int documentId, final ViewGroup documentFrame, 
    		final int pos) {
    	handleDocument(blogManager, blog, documentId, documentFrame, null, pos);    	
    }

    private void handleDocument(final LastBlogDocumentDAO blogManager, 
    		final Blog blog, int documentId, final ViewGroup documentFrame, 
    		View blogerInfoFrame, final int pos) {
        // When no document matches the id, the frame stays empty and no click handlers are set,
        // including the blogger frame's.
        final Document document = blogManager.findByDocumentID(documentId);

        if (document != null) {
            ColumnViewItem columnViewItem = new ColumnViewItem(context, new ColumnItem(document, 0));
            documentFrame.addView(columnViewItem);
            columnViewItem.loadImage();

            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pos is the tile's index within the blog (0 or 1), passed along with the blog
                    // id and the Blog parent type.
                    MainHelper.openDocumentDetailsPadFragment(context, blog, pos, blog.blogID, DocumentDAO.DocumentParentType.Blog);
                }
            };
            columnViewItem.setOnClickListener(clickListener);
            
            if(blogerInfoFrame!=null){
            	// The blogger area shares the tile's action, wrapped in
            	// OnDoubleAvoidClickListener.
            	blogerInfoFrame.setOnClickListener(new OnDoubleAvoidClickListener(
        				clickListener));
            }
            
            columnViewItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    PopupHelper.showOnLongClickPopup(context, view, document, DocumentDAO.DocumentParentType.Blog);
                    // Returning true consumes the long press, so Android does not fire the tile's
                    // click afterwards.
                    return true;
                }
            });
        }
    }    

}
