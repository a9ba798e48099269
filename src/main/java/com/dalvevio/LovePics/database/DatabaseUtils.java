/*
 * Static helpers that read and write the app's local SQLite tables: MSG_CAT holds categories keyed
 * by ParseId with an IS_NEW flag, MESSAGES holds messages with favorite, unread, rating and
 * deleted columns, RATE records rated object ids and uploadImage records uploaded image Uris. Each
 * message query selects FAV, IS_NEW, Stares, UsersRate, objectId and AUTHER in that order,
 * followed by a category column, because cursorToMessages reads them by index and builds
 * PostListNews items, adding ad entries for non-premium users. Marking a message read also clears
 * its category's IS_NEW once no unread, undeleted message remains there. UpdateDataBase rebuilds
 * MESSAGES inside one transaction and sets the schema version to 2.
 */
package com.dalvevio.LovePics.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Parcel;

import com.dalvevio.LovePics.PagerAdapter.ListItem;
import com.dalvevio.LovePics.PagerAdapter.PostListNews;
import com.dalvevio.LovePics.database2.AppState;
import com.dalvevio.LovePics.utils.Logger;
import com.dalvevio.LovePics.utils.CrashReporter;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DatabaseUtils {

	/**
	 * Rows are matched to names purely by position: the first cursor row gets categories[0], the
	 * second categories[1], and so on, so the array must follow the table's row order. On any
	 * exception an empty list is returned after reporting, so callers never receive null.
	 */
	public static ArrayList<ListItem> SmsCatogrey(final SQLiteDatabase db,
			final String[] categories, Context c) {
		ArrayList<ListItem> list = null;
		try {

			final Cursor cur = db.rawQuery(
					"SELECT ParseId,IS_NEW FROM MSG_CAT ", null);
			cur.moveToFirst();
			list = loadCategories(cur, categories);
		} catch (Exception e) {
			list = new ArrayList<ListItem>();
			e.printStackTrace();
			CrashReporter.sendCrachCatch(e, "DatabaseUtils:SmsCatogrey");

		}
		return list;
	}

	public static String CatogreyId(final SQLiteDatabase db,
			final String catogreyName) {
		Logger.i("databasesetup.utils", "catogreyName = " + catogreyName);
		final Cursor cur = db
				.rawQuery(
						"SELECT ParseId AS _id FROM MSG_CAT WHERE NAME=?",
						new String[] { String.valueOf(catogreyName) });
		// If no category has this name, reading the first row throws. The cursor is closed
		// either way.
		cur.moveToFirst();
		final String objectId;
		try {
			objectId = cur.getString(0);
		} finally {
			cur.close();
		}
		return objectId;
	}

	/**
	 * Keys are ParseId and values are NAME, kept in cursor row order by the LinkedHashMap; a
	 * repeated ParseId keeps its first position but takes the later name.
	 */
	public static LinkedHashMap<String, String> SmsCatHashObjectId(
			final SQLiteDatabase db) {
		final LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
		final Cursor cur = db.rawQuery(
				"SELECT ParseId AS _id,NAME  FROM MSG_CAT ", null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			map.put(cur.getString(0), cur.getString(1));
			Logger.i("databasesetup.utils", cur.getString(0) + "  //  "
					+ cur.getString(1));
			cur.moveToNext();
		}
		cur.close();
		return map;

	}

	/**
	 * Each entry is an unfetched Parse pointer of class "CAT" built from a stored ParseId. Any
	 * failure yields null, unlike SmsCatogrey, which falls back to an empty list.
	 */
	public static ArrayList<ParseObject> SmsCatParseObjectArray(
			final SQLiteDatabase db) {
		ArrayList<ParseObject> cats;
		try {
			final Cursor cur = db.rawQuery("SELECT ParseId FROM MSG_CAT ",
					null);
			cur.moveToFirst();
			cats = new ArrayList<ParseObject>();
			while (!cur.isAfterLast()) {
				cats.add(ParseObject.createWithoutData("CAT", cur.getString(0)));
				cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			cats = null;
		}
		return cats;

	}

	/**
	 * Column order is NAME at 0, ParseId at 1 and IS_NEW (aliased _id) at 2. When no row matches,
	 * reading row 0 throws, and the method reports the error and returns null.
	 */
	public static ListItem ListeCatogreyIds(final SQLiteDatabase db,
			final String catogreyId) {
		ListItem item = new ListItem();
		try {
			final Cursor cur = db.rawQuery(
					"SELECT NAME,ParseId,IS_NEW AS _id FROM MSG_CAT "
							+ " WHERE ParseId=?",
					new String[] { String.valueOf(catogreyId) });
			cur.moveToFirst();
			try {
				item.title = cur.getString(0);
				item.unread = cur.getInt(2);
				item.objectId = cur.getString(1);
			} finally {
				cur.close();
			}
		} catch (Exception e) {
			CrashReporter.sendCrachCatch(e, "DatabaseUtils:ListeCatogreyIds");

			item = null;
		}
		return item;
	}

	public static ArrayList<PostListNews> getMessageById(
			final SQLiteDatabase db, final String objectId) {
		final Cursor cur = db
				.rawQuery(
						"Select   FAV,IS_NEW,Stares,UsersRate,objectId"
								+ ",AUTHER,MSG_CAT FROM MESSAGES  WHERE objectId=?",
						new String[] { String.valueOf(objectId) });
		cur.moveToFirst();
		return cursorToMessages(cur);

	}

	/**
	 * A RuntimeException, such as running out of cursor rows before running out of names, ends the
	 * loop early; the list then holds the items built so far.
	 */
	private static ArrayList<ListItem> loadCategories(final Cursor cur,
			final String[] categories) {
		ArrayList<ListItem> list = new ArrayList<ListItem>();
		try {
			cur.moveToFirst();

			for (final String catName : categories) {
				final ListItem item = new ListItem();
				item.title = catName;
				item.unread = cur.getInt(1);
				item.objectId = cur.getString(0);
				list.add(item);
				cur.moveToNext();

			}
		} catch (RuntimeException e) {
			AppState.getInstance().sendErorrtoParse(e,
					"DatabaseUtils.cursorCatToList");

		}
		cur.close();
		return list;
	}

	/**
	 * Pages through a category newest-first, anchored on msgObjectId. If that message exists and
	 * is not deleted, its _id becomes lastId; otherwise lastId stays 0 and the first page is
	 * loaded.
	 */
	public static ArrayList<PostListNews> SmsMseges(final SQLiteDatabase db,
			final String catId, final String msgObjectId) {

		final Cursor cursRemove = db.query("MESSAGES", new String[] { "_id" },
				"objectId=? AND deleted=?", new String[] { msgObjectId, "0" },
				null, null, null);
		int lastId = 0;
		if (cursRemove.getCount() > 0) {
			cursRemove.moveToFirst();
			lastId = cursRemove.getInt(0);
		}
		cursRemove.close();
		Cursor cur = cursRemove;
		try {
			String raw = "Select   FAV,IS_NEW,Stares,UsersRate,objectId"
					+ ",AUTHER,MSG_CAT FROM MESSAGES where MSG_CAT=?"
					+ " AND deleted='0' AND ";

			// Example: an anchor with _id 500 gives "_id<=500 ORDER BY _id DESC LIMIT 60 OFFSET
			// 1". The offset drops the first row, which is the anchor itself when it belongs to
			// catId. With lastId 0, the query returns the newest 60 rows.
			raw += lastId == 0 ? " _id!=0" : " _id<=" + lastId;
			raw += " ORDER BY _id DESC LIMIT 60 ";
			raw += lastId == 0 ? "" : "OFFSET 1";

			cur = db.rawQuery(raw, new String[] { String.valueOf(catId) });

			cur.moveToFirst();
		} catch (RuntimeException e) {
			e.printStackTrace();
			AppState.getInstance().sendErorrtoParse(e,
					"DatabaseUtils.SmsMseges");

		}

		return cursorToMessages(cur);
	}

	/**
	 * Reads FAV, IS_NEW, Stares, UsersRate as ints and objectId, author and category as strings by
	 * index. The cursor is closed in finally, and an empty cursor yields an empty list with no ad.
	 */
	private static ArrayList<PostListNews> cursorToMessages(final Cursor cur) {
		ArrayList<PostListNews> list = new ArrayList<PostListNews>();
		try {

			cur.moveToFirst();

			if (cur.getCount() > 0) {

				while (!cur.isAfterLast()) {

					final PostListNews news = new PostListNews(Parcel.obtain());
					news.setListe(cur.getInt(0), cur.getInt(1), cur.getInt(2),
							cur.getInt(3), cur.getString(4), cur.getString(5),
							cur.getString(6));

					// Because the ad counts toward size, 60 rows become 62 items: the first ad
					// follows message 12, and the second follows message 42, when size reaches 43.
					list.add(news);
					// ad entries are inserted after the 12th and 43rd items
					if ((list.size() == 12 || list.size() == 43)
							&& !AppState.getInstance().getAdmobesviews()
									.isPremium()) {
						final PostListNews newsr = new PostListNews(
								Parcel.obtain());
						newsr.setAdListe(cur.getString(4));
						list.add(newsr);
					}
					cur.moveToNext();
				}
				// The loop leaves the cursor past the last row, so it is moved back before reading
				// the last row's objectId. With fewer than 12 rows, one ad is appended; for
				// example, 5 rows give 6 items.
				cur.moveToLast();
				if (cur.getCount() < 12
						&& !AppState.getInstance().getAdmobesviews()
								.isPremium()) {
					final PostListNews news = new PostListNews(Parcel.obtain());
					news.setAdListe(cur.getString(4));
					list.add(news);
				}
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			AppState.getInstance().sendErorrtoParse(e,
					"DatabaseUtils.cursorToList");

		} finally {

			cur.close();
		}
		return list;
	}

	/**
	 * Sets FAV on every row whose objectId matches; the rebuilt schema makes objectId unique.
	 */
	public static void importantSet(final SQLiteDatabase db,
			final String msgId, final int value) {
		final ContentValues values = new ContentValues();
		values.put("FAV", value);
		db.update("MESSAGES", values, "objectId=?", new String[] { msgId });

	}

	/**
	 * Lists undeleted favorites. The seventh column here is the MsgCat subquery rather than
	 * MSG_CAT, and cursorToMessages stores it as the category value.
	 */
	public static ArrayList<PostListNews> Faverate(final SQLiteDatabase db) {
		final Cursor cur = db
				.rawQuery(
						"SELECT FAV,IS_NEW,Stares,UsersRate,objectId"
								+ ",AUTHER,(SELECT NAME FROM MSG_CAT WHERE MSG_CAT = MSG_CAT._id )AS MsgCat,MSG_CAT"
								+ " " + "  FROM MESSAGES WHERE FAV=1 AND deleted='0'",
						null);
		return cursorToMessages(cur);

	}

	/**
	 * When no undeleted message has this id, reading row 0 throws, so nothing is marked and the
	 * error is reported.
	 */
	public static void IsNew(final SQLiteDatabase db, final String msgId) {
		try {
			final Cursor cur = db.query("MESSAGES", new String[] { "MSG_CAT" },
					"objectId=? AND deleted=?", new String[] { msgId, "0" },
					null, null, null);
			cur.moveToFirst();
			try {
				cur.getInt(0);
				markMessageRead(db, msgId, cur.getString(0));
			} finally {
				cur.close();
			}
		} catch (Exception e) {
			AppState.getInstance().sendErorrtoParse(e, "DatabaseUtils.IsNew");
		}

	}

	/**
	 * The message is cleared before counting, so the count excludes it. Example: if this was the
	 * category's last unread message, the count is 0 and the category's IS_NEW is cleared as well.
	 */
	private static void markMessageRead(final SQLiteDatabase db,
			final String msgid, String catedoryObjectId) {
		final ContentValues values = new ContentValues();
		values.put("IS_NEW", 0);
		db.update("MESSAGES", values, "objectId=?", new String[] { msgid });

		SQLiteStatement statement;
		try {
			statement = db
					.compileStatement("SELECT COUNT(*) FROM MESSAGES WHERE MSG_CAT=? AND deleted='0' AND IS_NEW=1");
			statement.bindString(1, catedoryObjectId);
			if (statement.simpleQueryForLong() == 0) {
				db.execSQL("UPDATE MSG_CAT SET IS_NEW=0 WHERE ParseId=?",
						new Object[] { catedoryObjectId });
			}
			statement.clearBindings();
			statement.close();
		} catch (RuntimeException e) {
			AppState.getInstance().sendErorrtoParse(e,
					"DatabaseUtils.isReadead");
			e.printStackTrace();
		}
	}

	/**
	 * Spaces in the search term become wildcards, so "ab cd" becomes "%ab%cd%" and matches authors
	 * containing "ab" followed later by "cd". SQLite's LIKE ignores ASCII case.
	 */
	public static ArrayList<PostListNews> NikName(final SQLiteDatabase db,
			final String auther) {

		Cursor cur;

		cur = db.rawQuery("SELECT FAV,IS_NEW,Stares,UsersRate,objectId "
				+ ",AUTHER,(SELECT NAME FROM MSG_CAT WHERE MSG_CAT = MSG_CAT._id )AS MsgCat ,MSG_CAT FROM MESSAGES  WHERE deleted='0' AND AUTHER"
						+ "  like  REPLACE('%' || ? || '%',' ','%')",
				new String[] { String.valueOf(auther) });

		return cursorToMessages(cur);
	}

	/**
	 * Returns true when RATE holds at least one row with this ObjectId.
	 */
	public static boolean IsobjectExist(final SQLiteDatabase db,
			final String objectId) {
		SQLiteStatement statement;

		statement = db
				.compileStatement("SELECT COUNT(*)  FROM RATE   WHERE ObjectId=? ");
		statement.bindString(1, objectId);
		final long val = statement.simpleQueryForLong();
		statement.clearBindings();
		statement.close();
		return val != 0;
	}

	/**
	 * Returns the new row id. SQLiteDatabase.insert returns -1 on failure, and a thrown exception
	 * is also mapped to -1.
	 */
	public static long UserRating(final SQLiteDatabase db, final String objectId) {
		long row;
		try {
			final ContentValues values = new ContentValues();
			values.put("ObjectId", objectId);

			row = db.insert("RATE", null, values);
		} catch (Exception e) {
			AppState.getInstance().sendErorrtoParse(e,
					"DatabaseUtils.UserRating");
			row = -1;

		}
		return row;
	}

	/**
	 * Starts as true, so only a successful count decides the result. On "no such table", the table
	 * is created and the check runs again; the new, empty table gives false. Any other SQLite
	 * error gives false.
	 */
	public static boolean fileUploaded(final SQLiteDatabase db, final Uri file) {
		SQLiteStatement statement;
		boolean row = true;
		try {
			statement = db
					.compileStatement("SELECT COUNT(*)  FROM uploadImage   WHERE Uri=? ");
			statement.bindString(1, file.toString());
			final long val = statement.simpleQueryForLong();
			statement.clearBindings();
			statement.close();
			row = val != 0;
		} catch (SQLiteException e) {
			e.printStackTrace();
			if (e.getMessage().contains("no such table")) {
				createUploadTable(db);
				row = fileUploaded(db, file);
			} else {
				row = false;
			}
		}
		return row;
	}

	private static void createUploadTable(final SQLiteDatabase db) {
		final String CREAT_STATE = "CREATE TABLE IF NOT EXISTS uploadImage (Uri Text)";
		db.execSQL(CREAT_STATE);
	}

	/**
	 * insertOrThrow is used so that a missing table surfaces as an exception. Other SQLite errors
	 * are swallowed silently.
	 */
	public static void ImageUploaded(final SQLiteDatabase db, final Uri file) {
		try {
			final ContentValues values = new ContentValues();
			values.put("Uri", file.toString());
			db.insertOrThrow("uploadImage", null, values);
		} catch (SQLiteException e) {
			// A missing table is created here, and the insert runs once more on it.
			if (e.getMessage().contains("no such table")) {
				createUploadTable(db);
				ImageUploaded(db, file);
			}
		}
	}

	/**
	 * value is concatenated into the SQL as an int. Example: Stares 8 with UsersRate 2 and value 5
	 * becomes 13 and 3.
	 */
	public static void incrementRate(final SQLiteDatabase db,
			final String objectId, final int value) {
		final String RATE_QUERY = "UPDATE MESSAGES SET stares = stares +"
				+ value + ", UsersRate=UsersRate+1 WHERE objectId=?";
		db.execSQL(RATE_QUERY, new Object[] { objectId });
	}

	/**
	 * The copy, drop and rename run in one transaction. If any step throws, including a duplicate
	 * objectId breaking the UNIQUE constraint during the copy, setTransactionSuccessful is
	 * skipped, and endTransaction rolls back MESSAGES and the version.
	 */
	public static void UpdateDataBase(final SQLiteDatabase db) {
		Logger.v("databasesetup.utils", "UpdateDataBase");
		try {
			db.beginTransactionNonExclusive();
			db.execSQL("DROP TABLE IF EXISTS TEMPMESSAGES");
			final String CREATE_MEESAGE_TABLE = " CREATE TABLE TEMPMESSAGES("
					+ "        _id       Integer NOT NULL PRIMARY KEY,"
					+ "        AUTHER    Text,"
					+ "        deleted   Boolean DEFAULT false,"
					+ "        FAV       Integer NOT NULL DEFAULT 0,"
					+ "        IS_NEW    Integer NOT NULL DEFAULT 1,"
					+ "        MSG_CAT   Integer NOT NULL,"
					+ "        objectId  Text NOT NULL,"
					+ "        Stares    Integer,"
					+ "        UsersRate Integer,"
					+ "        CONSTRAINT MESSAGESUnique UNIQUE ( objectId ) )";

			db.execSQL(CREATE_MEESAGE_TABLE);
			db.execSQL("INSERT INTO TEMPMESSAGES "
					+ "SELECT _id,AUTHER,deleted,FAV,IS_NEW,MSG_CAT,"
					+ "objectId,Stares,UsersRate FROM " + "MESSAGES");
			db.execSQL("DROP TABLE IF EXISTS MESSAGES");
			db.execSQL("ALTER TABLE TEMPMESSAGES RENAME TO " + "MESSAGES");
			db.setVersion(2);
			db.setTransactionSuccessful();

		} catch (Exception e) {
			e.printStackTrace();
			CrashReporter.sendCrachCatch(e, "DatabaseUtils:UpdateDataBase");
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clears IS_NEW on every message and every category, deleted rows included. The two updates
	 * run outside any transaction.
	 */
	public static void MarkAllReaded(final SQLiteDatabase db) {
		Logger.e("databasesetup.utils", "MarkAllReaded begain");
		final ContentValues values = new ContentValues();
		values.put("IS_NEW", 0);
		db.update("MESSAGES", values, null, null);
		db.execSQL("UPDATE MSG_CAT SET IS_NEW=0 ");
		Logger.e("databasesetup.utils", "MarkAllReaded completed");
	}

}
