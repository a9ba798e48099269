/*
 * Checks DatabaseUtils directly against the bundled database, which Backend.copyDatabase puts in
 * place before each test and which is opened through AppState. Tests add rows with
 * Backend.addPosts and read values with Backend.count; both go through the same AppState. The
 * paging test pins how SmsMseges cuts a category into pages after a given last post and where ads
 * go. The IsNew test pins when a category stops being new. The last two rebuild MESSAGES in a
 * version 1 shape and reopen through a fresh AppState, expecting either a full upgrade or an
 * untouched table.
 */
package com.dalvevio.LovePics;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database.DatabaseUtils;
import com.dalvevio.LovePics.database2.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The rules of the bundled database that browsing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {
    /**
     * Opened in setUp; makeVersionOne closes it through AppState before the reopen.
     */
    private SQLiteDatabase db;

    @Before
    public void copyDatabase() throws Exception {
        Backend.copyDatabase();
        db = AppState.getInstance().openDatabase();
    }

    @Test
    public void pagesFollowTheLastShownPostAndSkipDeletedAndOtherCategories() {
        // Inserts love0 to love64 and three CatFunny01 posts. Deleting love64, the newest, makes
        // love63 lead the first page.
        Backend.addPosts(db, "CatLove01", "love", 65);
        Backend.addPosts(db, "CatFunny01", "funny", 3);
        db.execSQL("UPDATE MESSAGES SET deleted=1 WHERE objectId='love64'");

        // An objectId that is not in the table starts paging at the newest post.
        ArrayList<PostListNews> first = DatabaseUtils.SmsMseges(db, "CatLove01", "unknown");
        // 60 newest live posts, newest first, with ads after the 12th and 43rd entries.
        assertEquals(62, first.size());
        assertEquals("love63", first.get(0).objectId);
        assertEquals("Adview", first.get(12).type);
        assertEquals("Adview", first.get(43).type);
        // Row 61 is love4: from love63 down to love4 is 60 posts.
        assertEquals("love4", first.get(61).objectId);

        // After love4, four posts remain, love3 to love0. Because the page is shorter than 60, a
        // trailing ad follows, and that ad repeats the last objectId, love0.
        ArrayList<PostListNews> next = DatabaseUtils.SmsMseges(db, "CatLove01", "love4");
        // The rest, without the post itself, and a trailing ad for a short page.
        assertEquals(5, next.size());
        assertEquals("love3", next.get(0).objectId);
        assertEquals("love0", next.get(3).objectId);
        assertEquals("Adview", next.get(4).type);
        assertEquals("love0", next.get(4).objectId);
        // After the oldest post the page is empty, without even an ad.
        assertEquals(0, DatabaseUtils.SmsMseges(db, "CatLove01", "love0").size());

        // With premium set, no ads are added, so three funny posts give exactly three rows.
        AppState.getInstance().getAdmobesviews().setPremium();
        assertEquals(3, DatabaseUtils.SmsMseges(db, "CatFunny01", "unknown").size());
    }

    @Test
    public void categoryStaysNewUntilItsLastLivePostIsRead() {
        // gone0 is deleted, so only nature0 and nature1 decide whether the category is new.
        Backend.addPosts(db, "CatNature1", "nature", 2);
        Backend.addPosts(db, "CatNature1", "gone", 1);
        db.execSQL("UPDATE MESSAGES SET deleted=1 WHERE objectId='gone0'");
        db.execSQL("UPDATE MSG_CAT SET IS_NEW=1 WHERE ParseId='CatNature1'");

        // Reading nature0 leaves nature1 unread, so the category stays new. Reading nature1 clears
        // it, even though the deleted gone0 still has IS_NEW=1.
        DatabaseUtils.IsNew(db, "nature0");
        assertEquals(1, categoryIsNew("CatNature1"));
        DatabaseUtils.IsNew(db, "nature1");
        assertEquals(0, categoryIsNew("CatNature1"));
    }

    @Test
    public void versionOneIsUpgradedWhenOpened() {
        // Two distinct ids; reopening through a fresh AppState upgrades the table to version 2,
        // and both rows keep their author and category.
        makeVersionOne("'a', 'b'");
        SQLiteDatabase upgraded = reopen();
        assertEquals(2, upgraded.getVersion());
        assertEquals(2, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE AUTHER='Sam' AND MSG_CAT='CatLove01'"));
        // Inserting a second 'a' must throw now that objectId is unique.
        try {
            upgraded.execSQL("INSERT INTO MESSAGES (MSG_CAT, objectId) VALUES ('CatLove01', 'a')");
            fail("objectId must be unique after the upgrade");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void failedUpgradeLeavesVersionOneAsItWas() {
        // Duplicate ids make the upgrade fail; the version stays 1 and both rows remain.
        makeVersionOne("'a', 'a'");
        SQLiteDatabase kept = reopen();
        assertEquals(1, kept.getVersion());
        assertEquals(2, Backend.count("SELECT COUNT(*) FROM MESSAGES WHERE objectId='a'"));
        // CrashReporter hands the failure to the crash reporter's stand-in, which logs it.
        assertEquals("DatabaseUtils:UpdateDataBase", ShadowLog.getLogsForTag("FirebaseCrash").get(0).msg);
    }

    /** A MESSAGES table of version 1: other column order, no unique objectId. */
    private void makeVersionOne(String objectIds) {
        // Rebuilds MESSAGES with MSG_CAT before AUTHER and without UNIQUE on objectId. The
        // objectIds string is split at ', ' and each piece is pasted into the SQL as a literal.
        db.execSQL("DROP TABLE MESSAGES");
        db.execSQL("CREATE TABLE MESSAGES (_id Integer PRIMARY KEY, objectId Text NOT NULL, MSG_CAT Integer NOT NULL,"
                + " AUTHER Text, deleted Boolean DEFAULT 0, FAV Integer DEFAULT 0, IS_NEW Integer DEFAULT 1, Stares Integer, UsersRate Integer)");
        for (String id : objectIds.split(", ")) {
            db.execSQL("INSERT INTO MESSAGES (objectId, MSG_CAT, AUTHER) VALUES (" + id + ", 'CatLove01', 'Sam')");
        }
        // Stores version 1 and closes AppState's connection so that the next open sees an old
        // database.
        db.setVersion(1);
        AppState.getInstance().closeDatabase();
    }

    private SQLiteDatabase reopen() {
        // Creates a new AppState instance; the assertions after its openDatabase check whether the
        // version 1 database was upgraded.
        AppState.initializeInstance(RuntimeEnvironment.getApplication());
        return AppState.getInstance().openDatabase();
    }

    private int categoryIsNew(String catId) {
        // The category row's IS_NEW, read through Backend.count.
        return Backend.count("SELECT IS_NEW FROM MSG_CAT WHERE ParseId='" + catId + "'");
    }
}
