/*
 * Opens and versions the app's single SQLite database through ORMLite, creating one table per
 * model class and handing out one cached DAO per table. Callers get the process-wide helper from
 * getInstance and then call a DAO getter; each getter asks ORMLite for its DAO once and keeps it
 * until close clears every cache. Any schema version change drops every table and recreates it
 * through onCreate, so local data is discarded rather than migrated. The table lists in onCreate
 * and onUpgrade, the DAO fields, their getters and close run in parallel, so a new model class
 * needs an entry in each.
 */
package ru.vellevan.bfm.dao;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.vellevan.bfm.BfmApplication;
import ru.vellevan.bfm.R;
import ru.vellevan.bfm.model.BestFocusDocument;
import ru.vellevan.bfm.model.Blog;
import ru.vellevan.bfm.model.BlogDocument;
import ru.vellevan.bfm.model.Document;
import ru.vellevan.bfm.model.FavoritesDocument;
import ru.vellevan.bfm.model.Focus;
import ru.vellevan.bfm.model.FocusDocument;
import ru.vellevan.bfm.model.LastBlogDocument;
import ru.vellevan.bfm.model.PhotoDay;
import ru.vellevan.bfm.model.PhotoGalleryItem;
import ru.vellevan.bfm.model.Rubric;
import ru.vellevan.bfm.model.RubricDocument;
import ru.vellevan.bfm.model.Story;

public class RmiDBHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = RmiDBHelper.class.getSimpleName();

    public static final String DATABASE_NAME    = "bfm.db";
    /**
     * Raising this number makes the next open run onUpgrade, which drops all twelve tables and
     * their rows before recreating them empty.
     */
    public static final int DATABASE_VERSION = 10;

    /**
     * Created on the first getInstance call and kept afterwards; close does not reset it, so later
     * calls return the same helper object.
     */
    private static RmiDBHelper instance;

    /**
     * Cached DAOs. Each is null until its getter is first called, and close sets it back to null.
     */
    private Dao<Blog, Integer> rmiBlogDAO = null;
    private Dao<Focus, Integer> rmiFocusDAO = null;
    private Dao<Rubric, Integer> rmiRubricDAO = null;
    private Dao<FavoritesDocument, Integer> rmiFavoritesDocumentDAO = null;
    private Dao<RubricDocument, Integer> rmiRubricDocumentDAO = null;
    private Dao<FocusDocument, Integer> rmiFocusDocumentDAO = null;
    private Dao<BestFocusDocument, Integer> rmiBestFocusDocumentDAO = null;
    private Dao<LastBlogDocument, Integer> rmiLastBlogDocumentDAO = null;
    private Dao<BlogDocument, Integer> rmiBlogDocumentDAO = null;
    private Dao<PhotoDay, Integer> rmiPhotoDayDAO = null;
    private Dao<PhotoGalleryItem, Integer> rmiPhotoGalleryItemDAO = null;
    private Dao<Story, Integer> rmiStoryDAO = null;

    private RmiDBHelper(String name, SQLiteDatabase.CursorFactory factory, int version) {
        // Uses the application context, so the singleton holds no activity; the last argument
        // makes ORMLite read table configuration from the raw resource.
        super(BfmApplication.getContext(), name, factory, version, R.raw.ormlite_config);
    }

    /**
     * Synchronized so two threads calling at once cannot build two helpers over the same database
     * file.
     */
    public static synchronized RmiDBHelper getInstance()  {
        if (instance == null) {
            instance = new RmiDBHelper(DATABASE_NAME, null, DATABASE_VERSION);
        }
        return instance;
    }

    /**
     * This is called when the database is first created. Usually you should call createTable statements here to create
     * the tables that will store your data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        // It's need to clear first loading and last update date for all
        Document.clearFirstLoadingFlags();
        Document.clearLastUpdateDates();
        // Both resets run on first creation and again after every upgrade, since onUpgrade calls
        // this method after dropping the tables. A failure on any table stops the remaining ones,
        // leaving later tables uncreated, and is rethrown unchecked.
        try {
            TableUtils.createTable(connectionSource, Blog.class);
            TableUtils.createTable(connectionSource, Focus.class);
            TableUtils.createTable(connectionSource, Rubric.class);
            TableUtils.createTable(connectionSource, FavoritesDocument.class);
            TableUtils.createTable(connectionSource, RubricDocument.class);
            TableUtils.createTable(connectionSource, FocusDocument.class);
            TableUtils.createTable(connectionSource, BestFocusDocument.class);
            TableUtils.createTable(connectionSource, LastBlogDocument.class);
            TableUtils.createTable(connectionSource, BlogDocument.class);
            TableUtils.createTable(connectionSource, PhotoDay.class);
            TableUtils.createTable(connectionSource, PhotoGalleryItem.class);
            TableUtils.createTable(connectionSource, Story.class);
        } catch (SQLException e) {
            // Logged before rethrowing, so the cause shows under this class's tag even if a caller
            // catches the exception.
            Log.e(TAG, "Can't create database", e);
            // Wrapped unchecked because this overridden callback cannot declare SQLException.
            throw new RuntimeException(e);
        }
    }



    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // oldVersion and newVersion are not consulted: every upgrade, whatever the step, drops and
        // recreates all tables.
        try {
            // The true argument tells ORMLite to ignore errors, so a table that does not exist yet
            // does not stop the drop sequence.
            TableUtils.dropTable(connectionSource, Blog.class, true);
            TableUtils.dropTable(connectionSource, Focus.class, true);
            TableUtils.dropTable(connectionSource, Rubric.class, true);
            TableUtils.dropTable(connectionSource, FavoritesDocument.class, true);
            TableUtils.dropTable(connectionSource, RubricDocument.class, true);
            TableUtils.dropTable(connectionSource, FocusDocument.class, true);
            TableUtils.dropTable(connectionSource, BestFocusDocument.class, true);
            TableUtils.dropTable(connectionSource, LastBlogDocument.class, true);
            TableUtils.dropTable(connectionSource, BlogDocument.class, true);
            TableUtils.dropTable(connectionSource, PhotoDay.class, true);
            TableUtils.dropTable(connectionSource, PhotoGalleryItem.class, true);
            TableUtils.dropTable(connectionSource, Story.class, true);
            // Recreates the empty schema and resets Document's flags and dates; failures inside
            // onCreate arrive here as RuntimeException and pass by the catch below.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every getter follows the same pattern: on first use it asks getDao for the DAO and stores
     * it, and later calls return the stored instance.
     */
    public Dao<Blog, Integer> getRMIBlogDao() {
        if (null == rmiBlogDAO) {
            try {
                rmiBlogDAO = getDao(Blog.class);
            } catch (SQLException e) {
                // getDao's checked SQLException is rethrown unchecked, so callers need no try
                // block, but a failure propagates as RuntimeException.
                throw new RuntimeException(e);
            }
        }
        return rmiBlogDAO;
    }

    public Dao<Focus, Integer> getRMIFocusDao() {
        if (null == rmiFocusDAO) {
            try {
                rmiFocusDAO = getDao(Focus.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiFocusDAO;
    }

    public Dao<Rubric, Integer> getRMIRubricDao() {
        if (null == rmiRubricDAO) {
            try {
                rmiRubricDAO = getDao(Rubric.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiRubricDAO;
    }

    public Dao<FavoritesDocument, Integer> getRMIFavoritesDocumentDao() {
        if (null == rmiFavoritesDocumentDAO) {
            try {
                rmiFavoritesDocumentDAO = getDao(FavoritesDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiFavoritesDocumentDAO;
    }

    public Dao<RubricDocument, Integer> getRMIRubricDocumentDao() {
        if (null == rmiRubricDocumentDAO) {
            try {
                rmiRubricDocumentDAO = getDao(RubricDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiRubricDocumentDAO;
    }

    public Dao<FocusDocument, Integer> getRMIFocusDocumentDao() {
        if (null == rmiFocusDocumentDAO) {
            try {
                rmiFocusDocumentDAO = getDao(FocusDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiFocusDocumentDAO;
    }

    public Dao<BestFocusDocument, Integer> getRMIBestFocusDocumentDao() {
        if (null == rmiBestFocusDocumentDAO) {
            try {
                rmiBestFocusDocumentDAO = getDao(BestFocusDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiBestFocusDocumentDAO;
    }

    public Dao<LastBlogDocument, Integer> getRMILastBlogDocumentDao() {
        if (null == rmiLastBlogDocumentDAO) {
            try {
                rmiLastBlogDocumentDAO = getDao(LastBlogDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiLastBlogDocumentDAO;
    }

    public Dao<BlogDocument, Integer> getRMIBlogDocumentDao() {
        if (null == rmiBlogDocumentDAO) {
            try {
                rmiBlogDocumentDAO = getDao(BlogDocument.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiBlogDocumentDAO;
    }

    public Dao<PhotoDay, Integer> getPhotoDayDao() {
        if (rmiPhotoDayDAO == null) {
            try {
                rmiPhotoDayDAO = getDao(PhotoDay.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiPhotoDayDAO;
    }

    public Dao<PhotoGalleryItem, Integer> getPhotoGalleryItemDao() {
        if (rmiPhotoGalleryItemDAO == null) {
            try {
                rmiPhotoGalleryItemDAO = getDao(PhotoGalleryItem.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiPhotoGalleryItemDAO;
    }

    public Dao<Story, Integer> getStoryDao() {
        if (rmiStoryDAO == null) {
            try {
                rmiStoryDAO = getDao(Story.class);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }
        return rmiStoryDAO;
    }

    @Override
    public void close() {
        // The ORMLite connection is closed first. The caches are then cleared, so the next getter
        // call asks getDao again instead of returning a DAO kept from before close.
        super.close();
        rmiBlogDAO = null;
        rmiFocusDAO = null;
        rmiRubricDAO = null;
        rmiFavoritesDocumentDAO = null;
        rmiRubricDocumentDAO = null;
        rmiFocusDocumentDAO = null;
        rmiBestFocusDocumentDAO = null;
        rmiLastBlogDocumentDAO = null;
        rmiBlogDocumentDAO = null;
        rmiPhotoDayDAO = null;
        rmiPhotoGalleryItemDAO = null;
        rmiStoryDAO = null;
    }

}
