/*
 * Static helpers for screens: picking top-level rubrics, opening PadDocumentDetailsActivity with
 * string-keyed extras, saving documents through the DAO for their parent type, sharing with
 * analytics events, reading a pager's private position, and opening video or plain links. The
 * details launchers all use the same KEY_* extra names, so renaming a key means changing it in
 * each of them. Database writes run inside one DAO batch call, and through
 * updateDocumentToDatabase they can run on a caller-supplied background Handler.
 */
package ru.vellevan.bfm.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.directionalviewpager.DirectionalViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.activity.PadDocumentDetailsActivity;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.model.Rubric;

public class MainHelper {

	private static final String TAG = "MainHelper";
	public static final String YOUTUBE_EMBED = "www.youtube.com/embed/";

	/**
	 * Keeps a rubric when no other rubric's rubricID equals its parentID, so a rubric whose parent
	 * is missing from the list counts as a root. Example: A(rubricID 1, parentID 0) and B(rubricID
	 * 2, parentID 1) give only A, unless some rubric has rubricID 0. Runs in quadratic time.
	 */
	public static List<Rubric> filterMainRubric(List<Rubric> rubricList) {
		List<Rubric> mainRubricList = new ArrayList<Rubric>();
		for (Rubric r : rubricList) {
			boolean isRootRubric = true;
			for (Rubric rr : rubricList) {
				// Entries are compared by id to skip the rubric itself, while the parent link uses
				// rubricID, so a rubric that lists itself as parent stays a root.
				if ((r.id != rr.id) && (r.parentID == rr.rubricID)) {
					isRootRubric = false;
					break;
				}
			}
			if (isRootRubric) {
				mainRubricList.add(r);
			}
		}

		Collections.sort(mainRubricList, new Comparator<Rubric>() {
			@Override
			public int compare(Rubric lhs, Rubric rhs) {
				// Plain String.compareTo, so the order is case-sensitive and by UTF-16 code units,
				// not locale-aware.
				return lhs.getTitle().compareTo(rhs.getTitle());
			}
		});

		return mainRubricList;
	}

	public static void openDocumentDetailsPadFragment(Context context, List<Document> documents, int actualPosition, int filterID,
                                                      DocumentDAO.DocumentParentType documentParentType) {
        // Defaults loadMore to true.
        openDocumentDetailsPadFragment(context, documents, actualPosition, filterID, documentParentType, true);
	}

    public static void openDocumentDetailsPadFragment(Context context, List<Document> documents, int actualPosition,
                                                      int filterID, DocumentDAO.DocumentParentType documentParentType, boolean loadMore) {
        Intent intent = new Intent(context, PadDocumentDetailsActivity.class);
        intent.putExtra("KEY_INIT_POS", actualPosition);
        intent.putExtra("KEY_FILTER_ID", filterID);
        intent.putExtra("KEY_DOC_TYPE", documentParentType);
        // Only document IDs go into the intent, in list order, so actualPosition indexes this
        // array; the Document objects themselves are not passed.
        int[] ids = new int[documents.size()];
        int index = 0;
        for (Document d : documents) {
            ids[index] = d.documentID;
            index++;
        }
        intent.putExtra("KEY_DOC_LIST", ids);
        intent.putExtra("KEY_LOAD_MORE", loadMore);
        context.startActivity(intent);
    }

    /**
     * Opens by document ID rather than by position and marks the favorites source; loadMore is
     * forced off.
     */
    public static void openFavoritesDetails(Context context, int initDocId, int filterID) {
        Intent intent = new Intent(context, PadDocumentDetailsActivity.class);
        intent.putExtra("KEY_INIT_DOC_ID", initDocId);
        intent.putExtra("KEY_FILTER_ID", filterID);
        intent.putExtra("KEY_DOC_TYPE", DocumentDAO.DocumentParentType.Favorites);
        intent.putExtra("KEY_FAVORITE", true);
        intent.putExtra("KEY_LOAD_MORE", false);
        context.startActivity(intent);
    }

	/**
	 * Passes the whole Blog as an extra instead of a list of document IDs.
	 */
	public static void openDocumentDetailsPadFragment(Context context, Blog blog, int actualPosition, int filterID,
			DocumentDAO.DocumentParentType documentParentType) {
		Intent intent = new Intent(context, PadDocumentDetailsActivity.class);
		intent.putExtra("KEY_INIT_POS", actualPosition);
		intent.putExtra("KEY_FILTER_ID", filterID);
		intent.putExtra("KEY_DOC_TYPE", documentParentType);
		intent.putExtra("KEY_BLOG", blog);
		context.startActivity(intent);
	}

	public static void openDocumentDetailsPadFragment(Context context, Focus focus, int actualPosition, int filterID,
			DocumentDAO.DocumentParentType documentParentType) {
		Intent intent = new Intent(context, PadDocumentDetailsActivity.class);
		intent.putExtra("KEY_INIT_POS", actualPosition);
		intent.putExtra("KEY_FILTER_ID", filterID);
		intent.putExtra("KEY_DOC_TYPE", documentParentType);
		intent.putExtra("KEY_FOCUS", focus);
		context.startActivity(intent);
	}

	/**
	 * Returns at once. The save runs later on the handler's thread, so d should not be changed in
	 * the meantime.
	 */
	public static void updateDocumentToDatabase(final Document d, Handler backgroundHandler, final DocumentDAO.DocumentParentType type) {
		backgroundHandler.post(new Runnable() {
			@Override
			public void run() {
                saveDocumentInDB(d, type);

            }
		});
	}

    public static void saveDocumentInDB(Document d, DocumentDAO.DocumentParentType type) {
        DocumentDAO<Document> documentDAO = DocumentDAO.getInstanceByDocumentType(type);
        saveDocumentInDB(d, documentDAO);
    }

    public static void saveDocumentInDB(final Document d, final DocumentDAO<Document> documentDAO) {
        // Upsert keyed by documentID, with the lookup and the write inside one callBatchTasks
        // call.
        documentDAO.callBatchTasks(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Document exist = documentDAO.findByDocumentID(d.documentID);
                if (exist == null) {
                    // syncWithDatabase runs before the row is written in both branches, and
                    // stories are saved or updated only after the document row exists.
                    d.syncWithDatabase();
                    documentDAO.create(d);
                    d.saveStories();
                } else {
                    // Copying the stored primary id makes update target the existing row instead
                    // of an unknown one.
                    d.id = exist.id;
                    d.syncWithDatabase();
                    documentDAO.update(d);
                    d.updateStories();
                }
                return null;
            }
        });
    }

	public static void shareDocument(Document document, Context context) {

		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, document.title);

		// The document ID is widened to long as the event value.
		BfmApplication.Analytics.trackEvent("Sharing", "Share document", document.title, (long) document.documentID);

		// The share text is the announce text and the link on separate lines. The context is cast
		// to Activity, so callers must pass an activity.
		Util.shareFromFragmentByText((Activity) context, shareIntent, context.getString(R.string.share), document.announceText
				+ "\n" + document.getDocumentLink(), getDocumentFBShareListener(document, context));
		Log.e(TAG, "share row: " + document.title);
	}

	public static void sharePhotoDay(PhotoGalleryItem item, Context context, Util.OnShareToSocialNetworkListener l) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
		// Unlike shareDocument, the text also goes into EXTRA_TEXT, and the caller supplies the
		// social-network listener.
		String shareMessage = item.sitePhotoUrl;
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

		BfmApplication.Analytics.trackEvent("Sharing", "Share photo of day", item.title, 0L);

		Util.shareFromFragmentByText((Activity) context, shareIntent, context.getString(R.string.share), item.title + "\n"
				+ shareMessage, l);
		Log.e(TAG, "share row: " + item.title);
	}

	public static Util.OnShareToSocialNetworkListener getDocumentFBShareListener(final Document d, final Context context) {

		return new Util.OnShareToSocialNetworkListener() {
			@Override
			public void onShareViaFacebook() {

				Bundle params = new Bundle();
				params.putString("description", d.title);
				params.putString("link", d.siteURL);
				// Falls back to a fixed image URL when the document has none.
				params.putString("picture", d.getImageUrl() != null ? d.getImageUrl()
						: "http://wimg.yandex.net/26/45/t-26459.png");

				// Pads and phones get the same Bundle under different action and extra names, sent
				// through LocalBroadcastManager, so only receivers in this process see it.
				if (BfmApplication.isPad) {
					final Intent i = new Intent("PAD_SHARE_VIA_FACEBOOK");
					i.putExtra("PAD_SHARE_PARAMS", params);
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				} else {
					final Intent i = new Intent("SHARE_VIA_FACEBOOK");
					i.putExtra("SHARE_PARAMS", params);
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}

			}
		};
	}

	/**
	 * Reads the pager's private mCurItem field by reflection; on any failure, such as a missing
	 * field or an access error, it prints the trace and returns -1.
	 */
	public static final int getCurrentPositionOfDirectionalViewPager(DirectionalViewPager pager) {
		int current = -1;
		try {
			Field currentItem = pager.getClass().getDeclaredField("mCurItem");
			currentItem.setAccessible(true);
			current = currentItem.getInt(pager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return current;
	}

    public static void trackRubricScreen(Rubric r, Context context) {
        String addition = null;
        int nameId;
        // Fixed screens map to their own names; any other rubric logs the generic rubric screen
        // name with its title as the addition.
        switch (r.rubricID) {
            case  Document.MAIN_FILTER_ID:
                nameId = R.string.screen_name_news;
                break;
            case  Rubric.PHOTO_OF_THE_DAY:
                nameId = R.string.screen_name_photo_of_day;
                break;
            case  Rubric.FAVORITES_RUBRIC_ID:
                nameId = R.string.screen_name_favorite;
                break;
            case  Rubric.BLOGS_RUBRIC_ID:
                nameId = R.string.screen_name_blogs;
                break;
            case  Rubric.SETTINGS:
                nameId = R.string.screen_name_settings;
                break;
            default:
                nameId = R.string.screen_name_rubric;
                addition = Rubric.getRubricTitle(r, context);
                break;
        }
        BfmApplication.Analytics.sendView(context.getString(nameId), addition);
    }

	public static void openVideoLink(String url, Context context) {
		String s = url.replace("http//", "http://");
		if (s.contains(YOUTUBE_EMBED)) {
			try {
				Intent videoIntent = new Intent(Intent.ACTION_VIEW);
				videoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				String modUrl = s.replace(YOUTUBE_EMBED, "www.youtube.com/watch?v=");
				videoIntent.setData(Uri.parse(modUrl));
				Util.openIntentResultDialogByUrl(context, videoIntent, context.getString(R.string.watch_video), modUrl);
			} catch (ActivityNotFoundException e) {
				Log.w(TAG, "Can't open link: " + s);
				//Посмотреть на youtube не удалось, пробуем открыть как обычную ссылку
				openSimpleLink(s, context);
			}
		} else {
			openSimpleLink(s, context);
		}
	}

	private static void openSimpleLink(String url, Context context) {
		Intent videoIntent = new Intent(Intent.ACTION_VIEW);
		videoIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		videoIntent.setData(Uri.parse(url));
		Util.openIntentResultDialogByUrl(context, videoIntent, context.getString(R.string.watch_video), url);
	}
}
