/*
 * Shows one blog post: a header with the blog's title, author name and author image, above the
 * document shown in a web view with JavaScript enabled. create packs the blog, the optional
 * document and the parent type into the arguments. onAttach reads them back and requires a
 * FragmentNavigation activity, so the data is in place when onCreateView builds the header and
 * content. Author images come through ImageCache, either through ImageSetter or by loading
 * directly with an id-matched listener.
 */
package ru.vellevan.bfm.fragment.details;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import ru.vellevan.bfm.R;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.FragmentNavigation;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.thirdparty.imagecache.ImageCache;
import ru.vellevan.bfm.util.ImageSetter;
import ru.vellevan.bfm.util.Settings;
import ru.vellevan.bfm.view.CustomWebView;

public class BlogDetailFragment extends DetailFragment implements LoaderManager.LoaderCallbacks<String> {

	private static final String TAG = "[BFM] BlogDetailFragment";
	
	private static final String BLOG = "BLOG"; 
	private static final String DOCUMENT = "DOCUMENT";
	/**
	 * Key under which onSaveInstanceState puts the current document.
	 */
	private static final String KEY_CONTENT = "DocumentDetailFragment:Content";
	private Blog blog;
	private View view;
	
	// Для Blog
	private ImageView authorImageView;
	private View authorImageProgress;//Progress bar

	private ImageCache imageCache;
	private ImageSetter imageSetter;
	
	/**
	 * blog must not be null because it is cloned; a null document is simply left out, so it reads
	 * back as null.
	 */
	public static BlogDetailFragment create(Document document, Blog blog, DocumentDAO.DocumentParentType sourceId) {
		BlogDetailFragment f = new BlogDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(BLOG, blog.clone());
		args.putSerializable(DOCUMENT_PARENT_TYPE_ID, sourceId);
		if (document != null) {
			args.putSerializable(DOCUMENT, document.clone());
		}
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// загрузка вьюшки
		refreshNavigator();
		view = inflater.inflate(R.layout.blog_detail_fr, container, false);
		progressBar = (ProgressBar) view.findViewById(R.id.docProgressBar);
		
		imageCache = ImageCache.getInstance(getActivity());
		// Images set through this helper are sized 90 by 90.
		imageSetter = new ImageSetter(imageCache, getResources(), 90, 90);
		authorImageProgress = view.findViewById(R.id.progress);
		
		Log.e(TAG, "onCreateView webwiev");
		webView = (CustomWebView) view.findViewById(R.id.documentDetailWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Must follow the imageSetter and authorImageProgress setup above, which the header's
		// image loading uses.
		initBlogHeader(); // иниациализация заголовка блога
		initContent();

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// заполнение - инициализация данных полученных от вызьвавшего метода фрагмента
		getDataFromArguments();
				
		if (activity instanceof FragmentNavigation) {
			navigation = (FragmentNavigation) activity;
		} else {
			throw new IllegalStateException("Avtivity must implement FragmentNavigation");
		}
		
	}

	@Override
	protected boolean getDataFromArguments() {
		boolean result = false;
		Bundle args = getArguments();
		if (args != null) {
			document = (Document) args.getSerializable(DOCUMENT);
			blog = (Blog) args.getSerializable(BLOG);
			documentParentType = (DocumentDAO.DocumentParentType) args.getSerializable(DOCUMENT_PARENT_TYPE_ID);
			result = true;
		}
		return result;
	}

	@Override
	public Document getDocument() {
		return document;
	}

	private void initBlogHeader() {
    	// Without a blog the header views keep their layout defaults and authorImageView stays
    	// unset.
    	if (blog != null) {
        	TextView blogTitleTextView = (TextView)view.findViewById(R.id.blogTitleTxt);
        	TextView blogAuthorTextView = (TextView)view.findViewById(R.id.blogAuthorName);
        	
        	blogTitleTextView.setText(blog.title);
        	blogAuthorTextView.setText(blog.authorName);
        	
        	authorImageView = (ImageView) view.findViewById(R.id.authorImg);
        	// Loads imageTypeB only when the settings allow image loading, with the placeholder
        	// used otherwise or meanwhile.
        	imageSetter.processImage(blog.imageTypeB, authorImageView, authorImageProgress, Settings.getInstance().canLoadImages(), true, R.drawable.image_placeholder);
       	}
    } 

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(KEY_CONTENT, document);
	}
	
	/**
	 * Needs authorImageView, which initBlogHeader sets only for a non-null blog; an empty
	 * imageTypeP URL hides the view.
	 */
	void processImage(Blog blog) {
    	if(!TextUtils.isEmpty(blog.imageTypeP)) {
    		authorImageView.setVisibility(View.VISIBLE);
	    	if (imageCache.contains(blog.imageTypeP)) {
				try {
					authorImageView.setImageDrawable(new BitmapDrawable(getActivity().getResources(),imageCache.get(blog.imageTypeP)));
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	} else {
	    		// A fresh id ties this request to its listener, so images loaded for other
	    		// requests are ignored and passed on.
	    		final int imageId = imageCache.getNewID();
	    		authorImageView.setImageResource(R.drawable.image_placeholder);
	    		imageCache.scheduleLoadImage(imageId, Uri.parse(blog.imageTypeP), 80, 80);
	    		ImageCache.OnImageLoadListener listener = new ImageCache.OnImageLoadListener() {
					@Override
					public boolean onImageLoaded(int id, Uri imageUri, Drawable image) {
						if(id == imageId){
							authorImageView.setImageDrawable(image);
							// Returning true reports the image as handled by this listener.
							return true;
						}
						return false;
					}
	    		};
	    		imageCache.registerOnImageLoadListener(listener);
	    	}
    	} else {
    		authorImageView.setVisibility(View.GONE);
    	}
    }

	@Override
	public String getTagValue() {
		return TAG;
	}

}
