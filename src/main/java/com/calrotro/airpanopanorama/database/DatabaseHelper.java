/*
 * Keeps one OrmLite-managed SQLite database for the app, creating the user, gallery item, panorama
 * and downloaded panorama tables when the database is first created. Callers get the shared helper
 * through getInstance and then the DAOs, which are built on first request and cached in fields. A
 * DAO getter returns null if building failed, because the SQLException is only printed.
 * loadGallery reads gallery items newest first, and saveGalleryItems merges incoming items with
 * stored device-side flags before writing them and their panoramas. getUser caches the first
 * stored user in a static field shared by every caller.
 */
package com.calrotro.airpanopanorama.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.calrotro.airpanopanorama.model.DownloadedPanorama;
import com.calrotro.airpanopanorama.model.GalleryItem;
import com.calrotro.airpanopanorama.model.PanoramaInfo;
import com.calrotro.airpanopanorama.model.User;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * Set once by getInstance and then returned to every later caller.
     */
    private static DatabaseHelper instance;

    private static final String DATABASE_NAME = "app_database.db";

    private static final int DATABASE_VERSION = 1;

    private Dao<User, Long> userDao;

    private Dao<GalleryItem, Long> tourDao;

    private Dao<PanoramaInfo, Long> panoramaDao;

    private Dao<DownloadedPanorama, Long> downloadedPanoramaDao;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls build only one helper, which keeps the
     * application context. Later calls ignore the context they pass.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Each call skips a table that already exists. If one creation throws, the tables after it
        // are not created and the error is only printed.
        try {
            TableUtils.createTableIfNotExists(connectionSource, User.class);
            TableUtils.createTableIfNotExists(connectionSource, GalleryItem.class);
            TableUtils.createTableIfNotExists(connectionSource, PanoramaInfo.class);
            TableUtils.createTableIfNotExists(connectionSource, DownloadedPanorama.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }

    public Dao<User, Long> getUserDao() {
        if (userDao == null) {
            try {
                userDao = getDao(User.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return userDao;
    }

    /**
     * Static, so it is shared with any other helper object. It stays null while the user table is
     * empty, so getUser queries again on each call until a row exists.
     */
    public static User user;

    public User getUser() throws SQLException {
        if (user == null) {
            userDao = getUserDao();
            List<User> users = userDao.queryForAll();
            // An empty table leaves user null and returns null. With several rows, only the first
            // one from queryForAll is kept.
            if (users.size() > 0) {
                user = users.get(0);
            }
        }
        return user;
    }

    public Dao<GalleryItem, Long> getToursDao() {
        if (tourDao == null) {
            try {
                tourDao = getDao(GalleryItem.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return tourDao;
    }

    public Dao<PanoramaInfo, Long> getPanoramaDao() {
        if (panoramaDao == null) {
            try {
                panoramaDao = getDao(PanoramaInfo.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return panoramaDao;
    }

    public Dao<DownloadedPanorama, Long> getDownloadedPanoramaDao() {
        if (downloadedPanoramaDao == null) {
            try {
                downloadedPanoramaDao = getDao(DownloadedPanorama.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return downloadedPanoramaDao;
    }

    public List<GalleryItem> loadGallery() {
        List<GalleryItem> galleryItems = new ArrayList<>();

        if (tourDao == null) {
            tourDao = getToursDao();
        }
        try {
            galleryItems = tourDao.queryForAll();
            tourDao.closeLastIterator();
            // Newest (highest id) first
            Collections.sort(galleryItems, new Comparator<GalleryItem>() {
                @Override
                public int compare(GalleryItem o1, GalleryItem o2) {
                    // Sorts by descending id. For ids 3 and 7, compare(3, 7) returns 1, so 7 comes
                    // before 3.
                    return (o1.getId() == o2.getId() ? 0
                            : ((o1.getId() < o2.getId()) ? 1 : -1));
                }
            });
        } catch (SQLException e) {
            // If the query throws, the empty list created at the start is returned.
            e.printStackTrace();
        }
        return galleryItems;
    }

    /**
     * Synchronized on the helper, so two saves cannot interleave their read-merge-write steps.
     * Each item is first looked up by id so that stored device-side state survives the overwrite.
     * There is no transaction, so an exception stops the loop and leaves the earlier writes in
     * place.
     */
    public synchronized void saveGalleryItems(Collection<GalleryItem> tours) {
        Dao<GalleryItem, Long> tourDao = getToursDao();
        Dao<PanoramaInfo, Long> panoramaDao = getPanoramaDao();
        try {
            for (GalleryItem item : tours) {
                GalleryItem localItem = tourDao.queryForId(item.getId());
                if (localItem != null) {
                    item.setDownloaded(localItem.getDownloaded());
                    // Bought stays true if either side says so. For example, incoming false with
                    // stored true gives true.
                    if (!item.isBought()) {
                        item.setBought(localItem.isBought());
                    }
                    item.setNewItem(item.isNewItem());
                    item.setSaved(localItem.isSaved());
                    item.setOpened(localItem.isOpened());
                }
                tourDao.createOrUpdate(item);


                // Each panorama gets its parent set before it is written, so its stored row refers
                // to this item.
                for (PanoramaInfo panoramaItem : item.getPanoramas()) {
                    panoramaItem.setGalleryItem(item);
                    panoramaDao.createOrUpdate(panoramaItem);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
