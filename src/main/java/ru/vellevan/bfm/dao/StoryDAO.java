/*
 * Reads and deletes Story rows by their parent document, on top of the Story DAO held by the
 * shared database helper. Query failures are swallowed: lookups return null and the bulk delete
 * returns zero.
 */
package ru.vellevan.bfm.dao;

import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.vellevan.bfm.model.Story;

public class StoryDAO extends BaseDAO<Story> {
    private static final String TAG = "[BFM] StoryDAO";

    public StoryDAO() {
        super(RmiDBHelper.getInstance().getStoryDao());
    }

    /**
     * Returns the stories whose ParentDocumentID equals id, newest PublicationTime first (false
     * means descending); returns null, not an empty list, when the query fails.
     */
    public List<Story> queryByDocumentID(int id) {
        List<Story> stories = null;
        try {
            Where<Story, Integer> builder = queryBuilder()
                    .orderBy("PublicationTime", false)
                    .where()
                    .eq("ParentDocumentID", id);

            stories = query(builder.prepare());
        } catch (SQLException e) {
            Log.d(TAG, "Can't get a stories from local db", e);
        }
        return stories;
    }

    /**
     * Deletes every story whose ParentDocumentID is in ids and returns the number of rows removed;
     * a failure is printed and reported as 0.
     */
    public int deleteByParentDocIds(List<Integer> ids) {
        int count = 0;

        try {
            final DeleteBuilder<Story, Integer> db = deleteBuilder();
            final Where<Story, Integer> where = db.where();
            where.in("ParentDocumentID", ids);
            count = db.delete();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Finds the story that matches both parent and document ids. Returns null when none matches or
     * when the query throws, since the exception is dropped without logging.
     */
    public Story findByKeys(long parent, long docId) {
        Story story = null;

        try {
            final QueryBuilder<Story, Integer> builderByID = queryBuilder();
            final Where<Story, Integer> where = builderByID.where();
            where.eq("ParentDocumentID", parent).and().eq("DocumentID", docId);
            story = queryForFirst(where.prepare());
        } catch (SQLException e) { }

        return story;
    }
}
