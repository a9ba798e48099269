/*
 * Process-wide singleton holding the premium ad manager, the error reporter, a shared database
 * handle and a cached RSS list. initializeInstance must run before any getInstance call. The
 * database handle is reference-counted: the first openDatabase opens the file, and later calls
 * return the same handle until every opener has called closeDatabase.
 */
package com.dalvevio.LovePics.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database.ads.PremiumAdManager;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AppState {

    /**
     * Set by initializeInstance; a second call replaces it.
     */
    private static AppState instance;
    private static final Object lock = new Object();
    private PremiumAdManager adManager = null;
    private ErrorReporter errorReporter;
    private File databaseFile;
    private SQLiteDatabase database;
    /**
     * Number of open calls not yet matched by closeDatabase.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    private ArrayList<PostListNews> rssNewsList;

    public AppState(Context context) {
        adManager = new PremiumAdManager(context);
        errorReporter = new ErrorReporter(context);
        // Same file name that DatabaseSetupTask copies into place.
        databaseFile = context.getDatabasePath("Messag.db");
    }

    public static void initializeInstance(Context applicationContext) {
        instance = new AppState(applicationContext);
    }

    public static AppState getInstance() {
        if (instance == null) {
            throw new IllegalStateException(AppState.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public PremiumAdManager getAdmobesviews() {
        return adManager;
    }

    public synchronized SQLiteDatabase openDatabase() {
        synchronized (lock) {
            // Only the call that moves the count from 0 to 1 opens the file. For example: A opens
            // (1, opens), B opens (2, reuses), A closes (1), B closes (0, closes).
            if (openCount.incrementAndGet() == 1) {
                if (databaseFile.exists()) {
                    database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                    // A version-1 database is upgraded through DatabaseUtils before the handle is
                    // handed out.
                    if (database.getVersion() == 1) {
                        DatabaseUtils.UpdateDataBase(database);
                    }

                } else {
                    // Without a file, nothing is opened. The failure is reported to Parse, and the
                    // call returns the database field, which stays null if no earlier open
                    // succeeded.
                    getInstance().sendErorrtoParse(new Exception(), "DataBaseNotFound/");
                }
            }
            return database;
        }
    }

    public synchronized void closeDatabase() {
        // The handle is closed only when the last holder releases it and the count is back to 0;
        // an open that found no file has no handle to close.
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    public void sendErorrtoParse(Exception exception, String ID) {
        errorReporter.sendErorrtoParse(exception, ID);
    }

    public void sendErorr(ArrayList<ParseObject> ErrorObject, ArrayList<String> Place) {
        errorReporter.sendErorr(ErrorObject, Place);
    }

    /**
     * Set the error place, the stack trace and all the error info into the given ParseObject.
     */
    public ParseObject getAddParseErorr(String place, ParseObject ErrorObject, Exception exception) {
        return errorReporter.getobjectWithError(place, ErrorObject, exception);
    }

    /**
     * Set all the error info into ParseObject and return the same object.
     */
    public ParseObject getdata(ParseObject ErrorObject) {
        return errorReporter.getdata(ErrorObject);
    }

    public synchronized ArrayList<PostListNews> getRssNewsLists() {
        if (rssNewsList != null) {
            // Returns a shallow copy, so callers can add or remove items without changing the
            // cache; the items themselves are shared.
            return new ArrayList<>(rssNewsList);
        } else {
            return null;
        }
    }

    /**
     * Stores the list as given, without copying.
     */
    public synchronized void setRssNewsLists(ArrayList<PostListNews> rssNewsLists) {
        this.rssNewsList = rssNewsLists;
    }
}
