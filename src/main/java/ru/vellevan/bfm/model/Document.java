/*
 * Models one news item that Jackson fills from the API's JSON and ORMLite stores as a table row.
 * Only fields marked @DatabaseField become columns, so syncWithDatabase flattens the JSON-only
 * values (images, rubric array, stories) into columns before a document is stored. Per-document
 * favorite and already-read flags, and per-filter first-load flags and last-update dates, are not
 * kept in the table. They live in the application's SharedPreferences under key prefixes followed
 * by a numeric id. Equality and hashing use documentID alone, and the natural order puts the
 * newest publication first.
 */
package ru.vellevan.bfm.model;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.dao.DocumentDAO;
import ru.vellevan.bfm.dao.StoryDAO;
import ru.vellevan.bfm.fragment.base.SettingsFragment;
import ru.vellevan.bfm.serializers.DocumentDateDeserializer;
import ru.vellevan.bfm.service.DocumentsService;
import ru.vellevan.bfm.util.DateUtil;
import ru.vellevan.bfm.util.Log;
import ru.vellevan.bfm.util.Util;
import ru.vellevan.bfm.view.interfaces.INavigationItem;

/**
 * Subclasses such as FavoritesDocument and FocusDocument inherit every field and map them to their
 * own tables.
 */
public class Document implements Serializable, Cloneable, Comparable<Document>, INavigationItem {

	private static final long serialVersionUID = 8106680161302984176L;

	@JsonProperty("DocumentID")
	@DatabaseField(canBeNull = false)
	public int documentID;
	@JsonProperty("DocumentType")
	@DatabaseField(canBeNull = true)
	public String documentType;
	@JsonProperty("DocumentMediaType")
	@DatabaseField(canBeNull = true)
	public String documentMediaType;
	/**
	 * syncWithDatabase fills this with a trailing comma, e.g. rubrics {3, 7} gives "3,7,", and
	 * isRubric skips the empty piece this leaves.
	 */
	@DatabaseField(canBeNull = true)
	public String rubric; // comma separated rubricIDs
	@JsonProperty("Theme")
	@DatabaseField(canBeNull = true)
	public int theme;
	@JsonProperty("Focus")
	@DatabaseField(canBeNull = true)
	public int focus;
	@JsonProperty("Special")
	@DatabaseField(canBeNull = true)
	public int special;
	@DatabaseField(canBeNull = true)
	public String person;
	@JsonProperty("Blog")
	@DatabaseField(canBeNull = true)
	public int blog;
	@JsonProperty("Title")
	@DatabaseField(canBeNull = true)
	public String title;
	@JsonProperty("FullText")
	@DatabaseField(canBeNull = true)
	public String fullText;
	@JsonProperty("AnnounceText")
	@DatabaseField(canBeNull = true)
	public String announceText;
	@DatabaseField(canBeNull = true)
	public String authorID;
	@DatabaseField(canBeNull = true)
	public String authorName;
	@DatabaseField(canBeNull = true)
	public String imageTypeMn;
	// DocumentStatus = "published", "delete", "refused"
	public static final String DOCUMENT_STATUS_PUBLISHED = "published";
	public static final String DOCUMENT_STATUS_DELETE = "delete";
	public static final String DOCUMENT_STATUS_REFUSED = "refused";
	// DocumentType = "news", "article"
	public static final String DOCUMENT_TYPE_NEWS = "news";
	public static final String DOCUMENT_TYPE_ARTICLE = "article";
	@JsonProperty("HitsCount")
	public String hitsCount;


	@JsonProperty("Story")
	public List<Story> stories;

	@JsonProperty("Images")
	public Image images;

	@JsonProperty("Company")
	public List<String> company;

	@JsonProperty("Author")
	public Author author;

	@JsonProperty("Rubric")
	public int[] rubrics;

	@JsonProperty("Person")
	public String[] persons;

	@JsonProperty("PhotoGallery")
	public List<PhotoGallery> photoGallery;

	@JsonProperty("Podcast")
	public List<String> podcast;

	// used as BigImage for controllers
	@DatabaseField(canBeNull = true)
	public String imageTypeBn;
	// used as local store for bn alt text
	@DatabaseField(canBeNull = true)
	public String imageBnTitle;

	// used as local store for mn alt text
	@DatabaseField(canBeNull = true)
	public String imageMnTitle;

	public static final int MAIN_FILTER_ID = -1;

	@JsonProperty("RecommendationsCount")
	@DatabaseField(canBeNull = true)
	public int recommendationsCount;
	@JsonProperty("CommentsCount")
	@DatabaseField(canBeNull = true)
	public int commentsCount;
	@JsonProperty("SiteURL")
	@DatabaseField(canBeNull = true)
	public String siteURL;
	@JsonProperty("Video")
	@DatabaseField(canBeNull = true)
	public String video;

	/**
	 * compareTo and getNavigationDate dereference this without a null check, so both need it set.
	 */
	@JsonProperty("PublicationTime")
	@JsonDeserialize(using = DocumentDateDeserializer.class)
	@DatabaseField(canBeNull = true)
	public Date publicationTime;

	@DatabaseField(canBeNull = true)
	public String story;
	@DatabaseField(canBeNull = true)
	public String readMore;
	// array of ids from json
	@JsonProperty("ReadMore")
	public int[] readMores;

	@JsonProperty("FilterByRubricID")
	@DatabaseField(canBeNull = true)
	public int filterByRubricID;

	// Record primary key.
	@DatabaseField(generatedId = true)
	@JsonIgnore
	public int id;

	/**
	 * Throws NullPointerException when documentStatus is null, e.g. for JSON that lacked
	 * DocumentStatus.
	 */
	public boolean isPublished() {
		return documentStatus.equals(DOCUMENT_STATUS_PUBLISHED);
	}

	@JsonProperty("DocumentStatus")
	@DatabaseField(canBeNull = false)
	public String documentStatus;

	/**
	 * The key is the prefix plus documentID, e.g. document 42 uses "FAVORITE_DOCUMENTS_42", so
	 * every copy of that document in any table shares one flag.
	 */
	private static final String FAVORITE_DOCUMENTS = "FAVORITE_DOCUMENTS_";

	public boolean isFavorite() {
		SharedPreferences pref = BfmApplication.getPreferences();
		return pref.getBoolean(FAVORITE_DOCUMENTS + documentID, false);
	}

	public void setFavorite(boolean favorite) {
		SharedPreferences pref = BfmApplication.getPreferences();
		// commit() writes synchronously, so the caller blocks until the flag is stored.
		pref.edit().putBoolean(FAVORITE_DOCUMENTS + documentID, favorite)
				.commit();
	}

	private static final String ALREADY_READ_DOCUMENTS = "ALREADY_READ_DOCUMENTS_";

	@Override
	public boolean isReaded() {
		return isAlreadyRead();
	}

	public boolean isAlreadyRead() {
		return  BfmApplication.getPreferences().getBoolean(ALREADY_READ_DOCUMENTS + documentID, false);
	}

	public void setAlreadyRead(boolean isAlreadyRead) {
		BfmApplication.getPreferences().edit().putBoolean(ALREADY_READ_DOCUMENTS + documentID, isAlreadyRead).commit();
	}

	/**
	 * Prefers the JSON image object and falls back to the column that syncWithDatabase copied from
	 * it, so a document read back from the database still has a URL; returns the same value as
	 * getMediumImageUrl.
	 */
	public String getImageUrl() {
		if(images != null && images.typeMn != null) {
			return images.typeMn;
		}

		return imageTypeMn;
	}

	public String getBigImageUrl() {
		if(images != null && images.typeBn != null) {
			return images.typeBn;
		}

		return imageTypeBn;
	}

	/**
	 * Gives an empty string rather than null.
	 */
	public String getBigImageTitle() {
		// Uses the JSON title when present, otherwise the stored column, mapping null to "" so
		// hasBigImageTitle only needs an emptiness check.
		if(null != images && null != images.typeBnTitle) {
			return null == images.typeBnTitle ? "" : images.typeBnTitle;
		}

		return null == imageBnTitle ? "" : imageBnTitle;
	}

	public String getMediumImageUrl() {
		if(null != images && null != images.typeMn) {
			return images.typeMn;
		}
		return imageTypeMn;
	}

	public boolean hasMediumImage() {
		// TextUtils.isEmpty treats null as empty, so the result is true only for a non-empty URL.
		return null != getMediumImageUrl() && !TextUtils.isEmpty(getMediumImageUrl());
	}

	public boolean hasBigImage() {
		return null != getBigImageUrl() && !TextUtils.isEmpty(getBigImageUrl());
	}

	public boolean hasBigImageTitle() {
		return !TextUtils.isEmpty(getBigImageTitle());
	}


	/*
		All tasks to arbitrage NEW api with database
	 */
	public void syncWithDatabase() {

		// sync with big and middle image
		if(null != images) {
			// Overwrites all four columns from the image object, including with nulls; when images
			// is null the stored columns are kept unchanged.
			imageTypeBn = images.typeBn;
			imageBnTitle = images.typeBnTitle;
			imageTypeMn = images.typeMn;
			imageMnTitle = images.typeMnTitle;
		}

		// sync rubric as comma separated array of ints
		if(null != rubrics) {
			// Rebuilt from scratch each time, so repeated syncs do not accumulate entries, e.g.
			// rubrics {3, 7} gives "3,7,".
			StringBuilder buf = new StringBuilder();
			for (int rub : rubrics) {
				buf.append(rub).append(",");
			}
			rubric = buf.toString();
		}

		// sync stories documentID
		if(null != stories) {
			// Each story gets this document as its parent so story rows can later be matched to
			// it.
			for(Story s: stories) {
				s.parentDocumentID = documentID;
			}
		}
	}

	/**
	 * Treats this as the new version and doc as the stored one, comparing only time, title, medium
	 * image URL and its title; changes to text, counts or other fields are not reported.
	 */
	public boolean isUpdated(Document doc) {
		boolean updTime = !Util.isEqualsObjects(publicationTime, doc.publicationTime);
		boolean updTitle = !Util.isEqualsObjects(title, doc.title);
		boolean updImType = !Util.isEqualsObjects(imageTypeMn, doc.imageTypeMn);
		boolean updImTitle = !Util.isEqualsObjects(imageMnTitle, doc.imageMnTitle);

		boolean res = updTime || updTitle || updImType || updImTitle;
		if(res) {
			Log.d("tag", "[update] isUpdated: (id: "+documentID+")" + res);
			Log.d("tag", "[update]    updated time        : " + updTime + (updTime ? " old: "+doc.publicationTime+" new: "+publicationTime : ""));
			Log.d("tag", "[update]    updated title       : " + updTitle + (updTitle ? " old: "+doc.title+" new: "+title : ""));
			Log.d("tag", "[update]    updated imageTypeMn : " + updImType + (updImType ? " old: "+doc.imageTypeMn+" new: "+imageTypeMn : ""));
			Log.d("tag", "[update]    updated imageMnTitle: " + updImTitle + (updImTitle ? " old: "+doc.imageMnTitle+" new: "+imageMnTitle : ""));
		}
		else {
			Log.d("tag", "[update] isUpdated: (id: "+documentID+") " + res);
		}
		return res;
	}

	// return true, if currently or at previous time document($this) had a $rubricID
	// in new API now rubric = array(); in old api rubric = String rubrId1, rubrId2, ...
	public boolean isRubric(int rubricID) {
		// The JSON array wins when present; the stored string is parsed only when the array is
		// absent, e.g. "3,7," splits into "3" and "7". Integer.parseInt throws
		// NumberFormatException on a non-numeric piece.
		if (null == rubrics && rubric != null) {
			String[] pieces = rubric.split(",");
			for (String r : pieces) {
				r = r.trim();
				if (!r.isEmpty()) {
					int n = Integer.parseInt(r);
					if (n == rubricID)
						return true;
				}
			}
		} else if (null != rubrics) {
			for(int r : rubrics) {
				if(r == rubricID)
					return true;
			}
		}

		return false;
	}

	// Массив стори, который пришел в json
	public List<Story> getStories() {
		// Если пришел массив в документе, возвращаем этот массив
		if(stories != null) {
			return stories;
		}
		// Если не пришел, то запрашиваем в базе данных
		else {
			// Each call without JSON stories creates a new StoryDAO and runs a query.
			StoryDAO dao = new StoryDAO();
			return dao.queryByDocumentID(documentID);
		}
	}

	/**
	 * Has no annotations, so it is set only through setUrls; getPhotoItems and getPhotoIndexByUrl
	 * iterate it and need a non-null list first.
	 */
	private List<Url> urls;

	public List<Url> getUrls() {
		return urls;
	}

	public void setUrls(List<Url> urls) {
		this.urls = urls;
	}

	public static List<PhotoGalleryItem> getPhotoItems(Document doc) {
		// Builds one PhotoGalleryItem per Url, keeping the list's order.
		List<PhotoGalleryItem> photoItems = new ArrayList<PhotoGalleryItem>();
		for (Url u : doc.getUrls()) {
			PhotoGalleryItem p = new PhotoGalleryItem(u);
			photoItems.add(p);
		}
		return photoItems;
	}

	public int getPhotoIndexByUrl(String url) {
		if (url.equals("showgallery://")) {
			return 0;
		} else {
			int i = 0;
			for (Url u : this.getUrls()) {
				Log.d("NewsApp Document", "Compare " + url + " and " + u.getLink());
				if (u.getLink().equals(url) || url.contains(u.getLink())) {
					break;
				}
				i++;
			}
			return i;
		}
	}

	@Override
	public String toString() {
		// Lists column fields only; JSON-only fields and the image titles are omitted, and the
		// labels imageTypeB and imageTypeP name imageTypeBn and imageTypeMn.
		final StringBuilder sb = new StringBuilder("Document{");
		sb.append("id=").append(id);
		sb.append(", documentID=").append(documentID);
		sb.append(", documentType='").append(documentType).append('\'');
		sb.append(", documentMediaType='").append(documentMediaType)
				.append('\'');
		sb.append(", rubric='").append(rubric).append('\'');
		sb.append(", theme=").append(theme);
		sb.append(", focus=").append(focus);
		sb.append(", special=").append(special);
		sb.append(", person='").append(person).append('\'');
		sb.append(", blog=").append(blog);
		sb.append(", title='").append(title).append('\'');
		sb.append(", fullText='").append(fullText).append('\'');
		sb.append(", announceText='").append(announceText).append('\'');
		sb.append(", publicationTime=").append(publicationTime);
		sb.append(", authorID='").append(authorID).append('\'');
		sb.append(", authorName='").append(authorName).append('\'');
		sb.append(", recommendationsCount=").append(recommendationsCount);
		sb.append(", commentsCount=").append(commentsCount);
		sb.append(", siteURL='").append(siteURL).append('\'');
		sb.append(", imageTypeB='").append(imageTypeBn).append('\'');
		sb.append(", imageTypeP='").append(imageTypeMn).append('\'');
		sb.append(", video='").append(video).append('\'');
		sb.append(", story='").append(story).append('\'');
		sb.append(", readMore='").append(readMore).append('\'');
		sb.append(", filterByRubricID=").append(filterByRubricID);
		sb.append('}');
		return sb.toString();
	}

	@Override
	public Document clone() {
		Document d = null;
		try {
			// super.clone already copies every field shallowly, and copyTo then assigns the same
			// references, so lists and arrays are shared with the original; null is returned only
			// if super.clone throws.
			d = (Document) super.clone();
			copyTo(d);
		} catch (CloneNotSupportedException e) {

		}
		return d;
	}

	/**
	 * Copies every instance field by reference, including the private urls, so o ends up sharing
	 * lists and arrays with this document.
	 */
	public void copyTo(Document o) {
		if (o == null)
			throw new NullPointerException(
					"Document:copyTo: can't copy into NULL");

		o.id = id;
		o.documentID = documentID;
		o.documentType = documentType;
		o.documentMediaType = documentMediaType;
		o.documentStatus = documentStatus;

		o.rubric = rubric;
		o.theme = theme;
		o.focus = focus;
		o.special = special;
		o.person = person;
		o.blog = blog;
		o.title = title;
		o.fullText = fullText;
		o.announceText = announceText;
		o.publicationTime = publicationTime;
		o.authorID = authorID;
		o.authorName = authorName;
		o.recommendationsCount = recommendationsCount;
		o.commentsCount = commentsCount;
		o.siteURL = siteURL;
		o.imageTypeBn = imageTypeBn;
		o.imageBnTitle = imageBnTitle;
		o.imageTypeMn = imageTypeMn;
		o.imageMnTitle = imageMnTitle;
		o.video = video;
		o.story = story;
		o.readMore = readMore;
		o.readMores = readMores;
		o.filterByRubricID = filterByRubricID;

		o.documentStatus = documentStatus;
		o.hitsCount = hitsCount;
		o.rubrics = rubrics;
		o.persons = persons;
		o.images = images;
		o.author = author;
		o.company = company;
		o.photoGallery = photoGallery;
		o.podcast = podcast;
		o.stories = stories;
		o.urls = urls;
	}

	@Override
	public boolean equals(Object o) {
		// Identity is the server documentID alone, so copies stored in different tables count as
		// equal. hashCode follows the same documentID.
		if (o instanceof Document) {
			Document doc = (Document) o;
			return doc.documentID == documentID;
		} else {
			return super.equals(o);
		}
	}

	@Override
	public int hashCode() {
		// Matches equals: documents with the same documentID hash alike regardless of their table
		// id.
		return documentID;
	}

	/**
	 * Filters the given list in place and returns that same list, and only when the hide-read
	 * setting is on. After a removal, i-- offsets the following i++ so the element shifted into
	 * slot i is checked, e.g. [read a, b] removes a at 0 and then checks b at 0.
	 */
	public static <T extends Document> List<T> removeAlreadyRead(List<T> models) {
		if (SettingsFragment.getHideRead()) {
			int i = 0;
			while (i < models.size()) {
				T model = models.get(i);
				if (model.isAlreadyRead()) {
					models.remove(i);
					i--;
				}
				i++;
			}
		}
		return models;

	}

	/**
	 * Creates a new row for each story without checking for an existing one; updateStories is the
	 * variant that avoids duplicates.
	 */
	public void saveStories() {
		if (null != stories) {
			StoryDAO dao = new StoryDAO();
			for (Story s : stories) {
				s.parentDocumentID = documentID;
				dao.create(s);
			}
		}
	}

	public void updateStories() {
		if (null != stories) {
			StoryDAO dao = new StoryDAO();
			for (Story s : stories) {
				s.parentDocumentID = documentID;

				// Looks up an existing row by parent and story documentID; when one is found, its
				// id is copied so dao.update rewrites that row instead of adding another.
				Story exist = dao.findByKeys(s.parentDocumentID, s.documentID);
				if (exist == null) {
					dao.create(s);
				} else {
					s.setId(exist.getId());
					dao.update(s);
				}
			}
		}
	}

	private static final String BFM_URL = "http://www.radio-portal.example/news/";
	private static final String DOCTYPE_PARAMETER = "doctype=";

	public String getDocumentLink() {
		// Appends documentID and the doctype parameter to the fixed base URL, e.g. 42 and "news"
		// give the base followed by "42?doctype=news".
		StringBuilder buff = new StringBuilder(BFM_URL);
		buff.append(documentID).append("?").append(DOCTYPE_PARAMETER)
				.append(documentType);
		return buff.toString();
	}

	private static final String FIRST_LOAD_WITH_FILTER_KEY = "FIRST_LOAD_WITH_FILTER_";
	private static final String LAST_UPDATE_WITH_FILTER_KEY = "LAST_UPDATE_WITH_FILTER_";

	/**
	 * Per-filter keys, e.g. filter 5 gives "FIRST_LOAD_WITH_FILTER_5" and
	 * "LAST_UPDATE_WITH_FILTER_5".
	 */
	private static String getFirstLoadingKey(int filterId) {
		return FIRST_LOAD_WITH_FILTER_KEY + filterId;
	}

	private static String getLastUpdateKey(int filterId) {
		return LAST_UPDATE_WITH_FILTER_KEY + filterId;
	}

	public static boolean isFirstLoadingFor(int filterId) {
		SharedPreferences pref = BfmApplication.getPreferences();
		String key = getFirstLoadingKey(filterId);
		// Defaults to true, so a filter counts as first loading until checkFirstLoadingFor stores
		// false; clearFirstLoadingFlags removes the keys and brings back the default.
		boolean res = pref.getBoolean(key, true);
		Log.d("[update]", "isFirstLoadingFor \""+filterId+"\" -> "+res);
		return res;
	}

	public static void checkFirstLoadingFor(int filterId) {
		Log.d("[update]", "checkFirstLoadingFor \""+filterId+"\"");
		SharedPreferences pref = BfmApplication.getPreferences();
		String key = getFirstLoadingKey(filterId);
		pref.edit().putBoolean(key, false).commit();
	}


	public static String getLastUpdateDateFor(int filterId) {
		String str;
		// Test mode returns DocumentsService.TEST_DATE for every filter; otherwise the stored text
		// is returned, or null when nothing has been stored.
		if (DocumentsService.TEST_DATE_MODE) {
			str = DocumentsService.TEST_DATE;
		} else {
			SharedPreferences pref = BfmApplication.getPreferences();
			String key = getLastUpdateKey(filterId);
			str = pref.getString(key, null);
		}
		Log.d("[update]", "getLastUpdateDateFor \""+filterId+"\" -> "+str);
		return str;
	}

	/*
		@date - date in moscow time
	 */
	public static void setLastUpdateDateFor(int filterId, Date date) {
		if(date == null) {
			Log.d("[update]", "setLastUpdateDateFor \""+filterId+"\" date is NULL");
		}
		else {
			// Stored as text in dateFormat to minute precision; a null date only logs and leaves
			// any earlier stored value in place.
			String d = dateFormat.format(date);
			Log.d("[update]", "setLastUpdateDateFor \""+filterId+"\" <- "+d);

			SharedPreferences pref = BfmApplication.getPreferences();
			String key = getLastUpdateKey(filterId);
			pref.edit().putString(key, d).commit();
		}
	}

	public static void saveLastUpdateDate(int filterId, DocumentDAO.DocumentParentType parentType) {
		if (null != parentType) {
			// Takes the DAO for the parent type and stores the publication time of the document
			// its last(filterId) returns, converted by DateUtil.getMoscowDate; nothing is stored
			// when parentType is null or no document comes back.
			DocumentDAO<Document> dao = DocumentDAO.getInstanceByDocumentType(parentType);
			Document doc = dao.last(filterId);
			if (null != doc) {
				Date moscow = DateUtil.getMoscowDate(doc.publicationTime);
				setLastUpdateDateFor(filterId, moscow);
			}
		}
	}

	/*
		All documents after that will update, as new
	 */
	public static void clearLastUpdateDates() {
		SharedPreferences pr = BfmApplication.getPreferences();
		clearValuesByKeyPrefix(pr, LAST_UPDATE_WITH_FILTER_KEY);
	}

	/*
		Let all filters at next read update at first
	 */
	public static void clearFirstLoadingFlags() {
		SharedPreferences pr = BfmApplication.getPreferences();
		clearValuesByKeyPrefix(pr, FIRST_LOAD_WITH_FILTER_KEY);
	}


	private static void clearValuesByKeyPrefix(SharedPreferences pr, String prefix) {
		// Removes each preference key that starts with the prefix and leaves every other key, such
		// as the favorite and read flags, untouched.
		for(String key: pr.getAll().keySet()) {
			SharedPreferences.Editor editor = pr.edit();
			if(key.startsWith(prefix))
				editor.remove(key);
			editor.commit();
		}
	}

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm", Locale.ENGLISH);

	/**
	 * Uses the device locale, so month names shown in navigation follow the user's language.
	 */
	private static final SimpleDateFormat showFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());

	@Override
	public int compareTo(Document another) {
		// Operands are reversed so newer publications sort first; equal times fall back to title
		// in reverse order. Both fields must be non-null on both documents.
		int result = another.publicationTime.compareTo(this.publicationTime);
		if(result == 0) {
			result = another.title.compareTo(title);
		}
		return result;
	}

	@Override
	public String getNavigationDate() {
		return showFormat.format(this.publicationTime);
	}

	@Override
	public String getNavigationTitle() {
		return this.title;
	}
}
