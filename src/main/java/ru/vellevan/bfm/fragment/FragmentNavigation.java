/*
 * Contract that fragments use to reach their host activity. It gives access to the sliding menu,
 * to the top bar and notification bar, and to full-screen state. It also provides navigation to
 * document, blog, focus, gallery, comment, search, sign-in and about screens. Through
 * IRadioServiceListener and isMediaServiceBound, it covers the media service as well.
 */
package ru.vellevan.bfm.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.List;

import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.fragment.interfaces.IRadioServiceListener;
import ru.vellevan.bfm.fragment.topbar.AbstractTopBarFragment;
import ru.vellevan.bfm.fragment.topbar.PhotoGalleryTopBarFragment;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.service.MediaPlayerService;
import ru.vellevan.bfm.view.DocumentedWebViewClient;

public interface FragmentNavigation extends IRadioServiceListener {

	/**
	 * DocumentDetailListFragment adds its pager to this menu's ignored views in onActivityCreated
	 * and removes it in onDestroyView.
	 */
	SlidingMenu getSlidingMenu();
	
	void showBlogDetailDocument(Fragment controller, BlogDocumentDetailListFragment blogDetailFragment);
	
	void showBlogDocumentListByBlogID(Blog blog, Fragment controller);
	
	void showFocusDocumentListByFilterID(int filterID, Fragment controller, String title, boolean backMode);
	
	void showPhotoGallery(List<PhotoGalleryItem> items, int position, boolean first);

	/**
	 * Предоставляет фрагмент с изменяемым содержимым в ActionBar
	 */
	AbstractFragment getTopBarFragment(String field);

	void onRefresh();

	/**
	 * Takes a fragment produced by DocumentDetailListFragment.Builder, whose arguments already
	 * carry the filter, type and starting position.
	 */
	void showDetailDocument(Fragment owner, DocumentDetailListFragment detailFragment);

	void showDocument(Fragment owner, int id, DocumentDAO.DocumentParentType parentType);

	void showDocumentListByFilterID(int filterID, DocumentDAO.DocumentParentType documentParentType);

	void hideNotificationBar();
	/**
	 * PhotoGalleryItemFragment reads and flips this flag, then broadcasts so that every gallery
	 * page updates its captions.
	 */
	boolean isFullScreen();
	void setFullScreen(boolean on);
	void openVideoLink(String url);
	AbstractTopBarFragment getRootTopBar();
	PhotoGalleryTopBarFragment getPhotoGalleryTopBarFragment();
	void showNotificationProgressBar();
	void hideNotificationProgressBar();
	void showNotificationBar(String caption, View.OnClickListener listener);
	void setTopBarVisible(boolean visible);
	void showAboutFragment(Fragment caller);
	void showSignIn(Fragment caller);
	void showCommentsByDocument(Fragment fragment, Document document);
	void showSearchResult(String query);
	DocumentedWebViewClient.PodCastCatcher getPodCastCatcher();
	void performClickOnMenuPreviousPosition();

	/**
	 * Callback that receives a MediaPlayerService instance once it becomes available.
	 */
	static interface IMediaServiceGetter
	{
		void onServiceReceived(MediaPlayerService service);
	}
	
	boolean isMediaServiceBound();
}
