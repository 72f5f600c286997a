/*
 * Keeps a copy of a Document in its own "FavoritesDocument" table. The copy constructor takes over
 * the column fields of a document. countOfFavorites loads every stored row and counts those whose
 * preference flags say favorite and unread.
 */
package ru.vellevan.bfm.model;

import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import ru.vellevan.bfm.dao.FavoritesDocumentDAO;

@DatabaseTable(tableName = "FavoritesDocument")
public class FavoritesDocument extends Document {
	private final static String TAG = "[NewsApp] " + FavoritesDocument.class.getSimpleName();

	public FavoritesDocument() {
	}

	/**
	 * Copies column fields, including the local table id. JSON-only fields such as images, stories
	 * and urls stay null.
	 */
	public FavoritesDocument(Document doc) {
		id = doc.id;
		documentID = doc.documentID;
		documentType = doc.documentType;
		documentMediaType = doc.documentMediaType;
		rubric = doc.rubric;
		theme = doc.theme;
		focus = doc.focus;
		special = doc.special;
		person = doc.person;
		blog = doc.blog;
		title = doc.title;
		fullText = doc.fullText;
		announceText = doc.announceText;
		publicationTime = doc.publicationTime;
		authorID = doc.authorID;
		authorName = doc.authorName;
		recommendationsCount = doc.recommendationsCount;
		commentsCount = doc.commentsCount;
		siteURL = doc.siteURL;
		imageTypeBn = doc.imageTypeBn;
		imageTypeMn = doc.imageTypeMn;
		video = doc.video;
		story = doc.story;
		readMore = doc.readMore;
		filterByRubricID = doc.filterByRubricID;
		imageBnTitle = doc.imageBnTitle;
		imageMnTitle = doc.imageMnTitle;
	}

	public static long countOfFavorites() {
		FavoritesDocumentDAO dao = new FavoritesDocumentDAO();
		return countOfFavorites(dao);
	}

	/**
	 * Counts in memory after loading every row; a row still in the table but with its favorite
	 * flag cleared, or already read, is not counted. The overload lets a caller reuse its DAO.
	 */
	public static long countOfFavorites(FavoritesDocumentDAO dao) {
		long count = 0;
		List<FavoritesDocument> docs = dao.queryForAll();
		for (FavoritesDocument doc : docs) {
			if (!doc.isAlreadyRead() && doc.isFavorite()) {
				count++;
			}
		}
		return count;
	}
}
