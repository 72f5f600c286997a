package ru.vellevan.bfm.dao;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.util.Log;

/**
 * Shared queries over document tables; all filtered reads return only rows with status
 * "published".
 */
public abstract class DocumentDAO<T extends Document> extends BaseDAO<T> {

	private static final String TAG = "[BFM] DocumentDAO";

	protected DocumentDAO(Dao<T, Integer> dao) {
		super(dao);
	}

	public void clearDataByFilterIDAndDocumentType(int filterID,
			String documentType) {
		try {
			DeleteBuilder<T, Integer> db = deleteBuilder();
			// Delete uses the same where as the listing, so it removes only published rows
			// matching the filter.
			db.setWhere(getWhereByFilterAndDocumentType(filterID, documentType,
					false));
			db.delete();
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public T findByDocumentID(int documentID) {
		try {
			return queryForFirst(queryBuilder().where()
					.eq("documentID", documentID).prepare());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns DocumentDAO instance for given parent document type
	 * 
	 * @param documentParentType
	 * @return
	 */
	public static DocumentDAO getInstanceByDocumentType(
			DocumentParentType documentParentType) {

		DocumentDAO dao;

		// Each call builds a new DAO over the helper's tables; a null type throws
		// NullPointerException.
		switch (documentParentType) {

		case Focus:
			dao = new BestFocusDocumentDAO();
			break;

		case Rubric:
			dao = new RubricDocumentDAO();
			break;

		case Blog:
			dao = new BlogDocumentDAO();
			break;

		case Favorites:
			dao = new FavoritesDocumentDAO();
			break;

		default:
			throw new RuntimeException("Unknown documentParentType: "
					+ documentParentType);
		}

		return dao;
	}

	/**
	 * Returns prepared Where instance
	 * 
	 * @param filterID
	 * @param documentType
	 * @param isCount
	 * @return
	 * @throws SQLException
	 */
	private Where<T, Integer> getWhereByFilterAndDocumentType(int filterID,
			String documentType, boolean isCount) throws SQLException {

		Where<T, Integer> where = queryBuilder()
				.orderBy("publicationTime", false).setCountOf(isCount).where();
		// -1 means no rubric filter. The id is matched whole between the commas of the stored
		// list (see Document.rubric), so 1 does not match "12,".
		if (filterID != Document.MAIN_FILTER_ID) {
			where.raw("(',' || rubric) LIKE ?", new SelectArg("rubric", "%," + filterID + ",%")).and();
		}

		// A null documentType means any type.
		if (documentType != null) {
			where.eq("documentType", documentType).and();
		}

		where.eq("documentStatus", "published");

		return where;
	}
	/**
	 * Sorted oldest first, unlike the other queries which list newest first.
	 */
	private Where<T, Integer> getWhereByIds(Integer... ids) throws SQLException {

		Where<T, Integer> where = queryBuilder()
				.orderBy("publicationTime", true).where();
		where.in("documentID", ids).and().eq("documentStatus", "published");

		return where;
	}
	private Where<T, Integer> getWhereByBlog(int blogID,
			 boolean isCount) throws SQLException {

		Where<T, Integer> where = queryBuilder()
				.orderBy("publicationTime", false).setCountOf(isCount).where();
		where.eq("blog", blogID).and().eq("documentStatus", "published");
		
		return where;
	}
	private Where<T, Integer> getWhereByFocus(int focusID,
			boolean isCount) throws SQLException {
		
		Where<T, Integer> where = queryBuilder()
				.orderBy("publicationTime", false).setCountOf(isCount).where();
		where.eq("focus", focusID).and().eq("documentStatus", "published");
		
		return where;
	}

	/**
	 * Returns documents count from DB for given filter
	 * 
	 * @param filterID
	 * @param documentType
	 * @return
	 */
	public long getCountByFilterIDAndDocumentType(int filterID,
			String documentType) {
		try {
			return countOf(getWhereByFilterAndDocumentType(filterID,
					documentType, true).prepare());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns list of published documents from DB for given filter with
	 * already read documents removed
	 * 
	 * @param filterID
	 * @param documentType
	 * @return
	 */
	public List<Document> getDocumentsByFilterIDAndType(int filterID,
			String documentType) {

		List<T> list = getDocumentsByFilterIDAndType(filterID, documentType, false);
		// Unchecked cast; safe only because T extends Document.
		List<Document> documents = (List<Document>) (List<?>) list;

		// LIKE results are rechecked exactly against the document's rubrics.
		return doubleFilterByRubricBecauseSqliteLikeNotWorks(documents, filterID);

	}

	/**
	 * This method will filter already than called returned documents to have all filterID is in document's rubrics
	 * @return
	 */
	public List<Document> doubleFilterByRubricBecauseSqliteLikeNotWorks(List<Document> list,
			int filterID) {

		if (list == null) {
			return null;
		}
		else{
		// Any negative filterID passes the list through unchanged, matching the -1 no-filter case
		// above.
		if (filterID >= 0) {
			List<Document> out = new ArrayList<Document>();
			for (Document document : list) {
				if (document.isRubric(filterID)) {
					out.add(document);
				}
			}
			return out;
		} else {
			return list;
		}}
	}

	/**
	 * Returns blogs list for given filterID
	 * 
	 * @param rubricBlogID
	 * @return
	 */
	public List<T> getBlogs(int rubricBlogID) {
		try {
			// Query errors are logged and turned into null, not thrown like the filter queries.
			return Document.removeAlreadyRead(query(getWhereByBlog(
					rubricBlogID, false).prepare()));
		} catch (SQLException e) {
			Log.e(TAG, "Can't get blogs", e);
			return null;
		}
	}

	/**
	 * Returns blogs count for given filterID
	 * 
	 * @param rubricBlogID
	 * @return
	 */
	public long getBlogsCount(int rubricBlogID) {
		try {
			return countOf(getWhereByBlog(rubricBlogID, true).prepare());
		} catch (SQLException e) {
			Log.e(TAG, "Can't get blogs count", e);
			// On error the count is 0, which cannot be told apart from an empty result.
			return 0;
		}
	}

	/**
	 * Returns focuses list for given focusID
	 * 
	 * @param focusID
	 * @return
	 */
	public List<T> getFocuses(int focusID) {
		return getFocuses(focusID, false);
	}

	/**
	 * Returns focuses list for given focusID, optionally ignoring bfm settings
	 * 
	 * @param focusID
	 * @param isIgnoreSettings
	 * @return
	 */
	public List<T> getFocuses(int focusID, boolean isIgnoreSettings) {
		try {
			// isIgnoreSettings true returns raw rows; false passes them through removeAlreadyRead.
			return (isIgnoreSettings ? query(getWhereByFocus(focusID, false)
					.prepare()) : Document.removeAlreadyRead(query(getWhereByFocus(
					focusID, false).prepare())));
		} catch (SQLException e) {
			Log.e(TAG, "Can't get focuses", e);
			return null;
		}
	}

	/**
	 * Returns focuses count for given focusID
	 * 
	 * @param focusID
	 * @return
	 */
	public long getFocusesCount(int focusID) {
		try {
			return countOf(getWhereByFocus(focusID, true).prepare());
		} catch (SQLException e) {
			Log.e(TAG, "Can't get focuses count", e);
			return 0;
		}
	}
	
	/**
	 * Returns documents list, optionally ignoring bfm settings
	 * 
	 * @param ids
	 * @param isIgnoreSettings
	 * @return
	 */
	public List<T> getDocumets(boolean isIgnoreSettings,Integer ...ids) {
		try {
			return (isIgnoreSettings ? query(getWhereByIds(ids).prepare()) :Document.removeAlreadyRead(query(getWhereByIds(ids).prepare())));
		} catch (SQLException e) {
			Log.e(TAG, "Can't get documents", e);
			return null;
		}
	}

	/**
	 * Returns documents lists filtered by bfm filter
	 * 
	 * @param ids
	 * @return
	 */
	public List<T> getDocumets(Integer... ids) {
		try {
			return Document.removeAlreadyRead(query(getWhereByIds(ids).prepare()));
		} catch (SQLException e) {
			Log.e(TAG, "Can't get documents", e);
			return null;
		}
	}

	/**
	 * Returns list of published documents from DB for given filterID,
	 * documentType and ignore bfm settings
	 * 
	 * @param filterID
	 * @param documentType
	 * @param isIgnoreSettings
	 * @return
	 */
	public List<T> getDocumentsByFilterIDAndType(int filterID,
			String documentType, boolean isIgnoreSettings) {
		List<T> documents;

		try {
			documents = (isIgnoreSettings ? query(getWhereByFilterAndDocumentType(
					filterID, documentType, false).prepare()) : Document.removeAlreadyRead(query(getWhereByFilterAndDocumentType(
					filterID, documentType, false).prepare())));
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		
		// Same exact rubric recheck as the list overload, cast back to T.
		return (List<T>)((List<?>) doubleFilterByRubricBecauseSqliteLikeNotWorks((List<Document>)((List<?>)documents), filterID));
	}

	/**
	 * Returns the last saved document from DB for given filter
	 * 
	 * @param filterID
	 * @return
	 */
	public T last(int filterID) {
		try {
			QueryBuilder<T, Integer> qb = queryBuilder().orderBy(
					"publicationTime", false);
			// Unlike the other filters, status is not checked here, so unpublished rows can be
			// returned.
			if (filterID != Document.MAIN_FILTER_ID) {
				qb.where().raw("(',' || rubric) LIKE ?", new SelectArg("rubric", "%," + filterID + ",%"));
			}

			// Returns null when no row matches.
			return queryForFirst(qb.prepare());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Defines document parents
	 * 
	 */
	public enum DocumentParentType {
		Rubric, Focus, Blog, Favorites
	}
}
