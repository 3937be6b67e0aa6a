/*
 * Stores download tasks and one global config row in a single SQLite file through a static
 * SQLiteOpenHelper that all instances share. Task rows are keyed by name and turned into and out
 * of NativeDownloadItemStruct by GetCurrPositionItem and ToValues, with the state stored as its
 * enum ordinal. Each item read or written here gets db set to this instance, so its SaveValues
 * writes back here. QueryByDownloadState, QueryByLongName and QueryByUniqueID return open cursors
 * that the caller must close; GrabAllDownloadTask and QueryDownloadConfig close their own.
 */
package com.unity3d.backgrounddownload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;

/**
 * The download tasks and the global config, kept in the app's SQLite database. Every instance
 * works on one open database of the application.
 */
public class CustomSQLite3DataBase {
	private static final String DB_NAME = "native_download.db";
	private static final String TASK_TABLE = "download_task";
	private static final String CONFIG_TABLE = "download_config";
	private static Helper helper;

	/**
	 * Remembers the context it was built with, so the constructor can tell when a different
	 * application context needs a new helper.
	 */
	private static class Helper extends SQLiteOpenHelper {
		final Context context;

		Helper(Context context) {
			super(context, DB_NAME, null, 1);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// name is the primary key, so InsertDownloadTask replaces any row with the same name;
			// booleans and states are stored as INTEGER.
			db.execSQL("CREATE TABLE " + TASK_TABLE + " (name TEXT PRIMARY KEY, longName TEXT, url TEXT, "
					+ "localFileUrl TEXT, md5 TEXT, appVersion TEXT, ext TEXT, totalSize INTEGER, priority INTEGER, "
					+ "isForce INTEGER, uniqueId INTEGER, downloadState INTEGER)");
			// SaveDownloadConfig always writes id 0, so its writes keep the table at a single row.
			db.execSQL("CREATE TABLE " + CONFIG_TABLE + " (id INTEGER PRIMARY KEY, notAllowNewTaskFromCallback INTEGER, "
					+ "appVersion TEXT, downloadType INTEGER, taskStartAcc INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public CustomSQLite3DataBase(Context context) {
		Context appContext = context.getApplicationContext();
		synchronized (CustomSQLite3DataBase.class) {
			// The class lock stops two constructors running at once from building two helpers;
			// because helper is static, a replacement applies to every existing instance.
			if (helper == null || helper.context != appContext) {
				helper = new Helper(appContext);
			}
		}
	}

	private static SQLiteDatabase database() {
		return helper.getWritableDatabase();
	}

	public NativeDownloadConfig QueryDownloadConfig() {
		NativeDownloadConfig config = new NativeDownloadConfig();
		// With no row, the config keeps its field defaults: downloadType 1, the int fields 0 and
		// appVersion null. Only the first row is read.
		try (Cursor cursor = database().query(CONFIG_TABLE, null, null, null, null, null, null)) {
			if (cursor.moveToFirst()) {
				config.notAllowNewTaskFromCallback = cursor.getInt(cursor.getColumnIndexOrThrow("notAllowNewTaskFromCallback"));
				config.appVersion = cursor.getString(cursor.getColumnIndexOrThrow("appVersion"));
				config.downloadType = cursor.getShort(cursor.getColumnIndexOrThrow("downloadType"));
				config.taskStartAcc = cursor.getInt(cursor.getColumnIndexOrThrow("taskStartAcc"));
			}
		}
		return config;
	}

	public void SaveDownloadConfig(NativeDownloadConfig config) {
		ContentValues values = new ContentValues();
		// The fixed id 0 together with CONFLICT_REPLACE makes each save overwrite the previous
		// config row.
		values.put("id", 0);
		values.put("notAllowNewTaskFromCallback", config.notAllowNewTaskFromCallback);
		values.put("appVersion", config.appVersion);
		values.put("downloadType", config.downloadType);
		values.put("taskStartAcc", config.taskStartAcc);
		database().insertWithOnConflict(CONFIG_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void ClearAllTasks() {
		database().delete(TASK_TABLE, null, null);
	}

	public void ResetGlobalConfig() {
		database().delete(CONFIG_TABLE, null, null);
	}

	public Cursor QueryByDownloadState(DownloadState state) {
		// The state is matched by ordinal, so Downloading is passed as "1"; rows come back highest
		// priority first.
		return database().query(TASK_TABLE, null, "downloadState = ?",
				new String[]{String.valueOf(state.ordinal())}, null, null, "priority DESC");
	}

	public Cursor QueryByLongName(String longName) {
		return database().query(TASK_TABLE, null, "longName = ?", new String[]{longName}, null, null, null);
	}

	public Cursor QueryByUniqueID(long uniqueId) {
		return database().query(TASK_TABLE, null, "uniqueId = ?",
				new String[]{String.valueOf(uniqueId)}, null, null, null);
	}

	/**
	 * Reads the row at the cursor's current position, so the caller must move the cursor first;
	 * getColumnIndexOrThrow throws IllegalArgumentException if a column is missing.
	 */
	public NativeDownloadItemStruct GetCurrPositionItem(Cursor cursor) {
		NativeDownloadItemStruct item = new NativeDownloadItemStruct();
		item.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		item.longName = cursor.getString(cursor.getColumnIndexOrThrow("longName"));
		item.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
		item.localFileUrl = cursor.getString(cursor.getColumnIndexOrThrow("localFileUrl"));
		item.md5 = cursor.getString(cursor.getColumnIndexOrThrow("md5"));
		item.appVersion = cursor.getString(cursor.getColumnIndexOrThrow("appVersion"));
		item.ext = cursor.getString(cursor.getColumnIndexOrThrow("ext"));
		item.totalSize = cursor.getLong(cursor.getColumnIndexOrThrow("totalSize"));
		item.priority = cursor.getInt(cursor.getColumnIndexOrThrow("priority"));
		item.isForce = cursor.getInt(cursor.getColumnIndexOrThrow("isForce")) != 0;
		item.uniqueId = cursor.getLong(cursor.getColumnIndexOrThrow("uniqueId"));
		// fromInt indexes values() by the stored ordinal, so reordering DownloadState would remap
		// rows already saved.
		item.downloadState = DownloadState.fromInt(cursor.getInt(cursor.getColumnIndexOrThrow("downloadState")));
		item.db = this;
		return item;
	}

	public Hashtable<String, NativeDownloadItemStruct> GrabAllDownloadTask() {
		Hashtable<String, NativeDownloadItemStruct> result = new Hashtable<String, NativeDownloadItemStruct>();
		try (Cursor cursor = database().query(TASK_TABLE, null, null, null, null, null, null)) {
			while (cursor.moveToNext()) {
				NativeDownloadItemStruct item = GetCurrPositionItem(cursor);
				result.put(item.name, item);
			}
		}
		return result;
	}

	public void UpdateDownloadTask(NativeDownloadItemStruct item) {
		item.db = this;
		// Writes only to an existing row with the same name; for an unknown name nothing is
		// stored.
		database().update(TASK_TABLE, ToValues(item), "name = ?", new String[]{item.name});
	}

	public void InsertDownloadTask(NativeDownloadItemStruct item) {
		item.db = this;
		// CONFLICT_REPLACE deletes any row with the same name before inserting, so adding a task
		// again resets all its columns.
		database().insertWithOnConflict(TASK_TABLE, null, ToValues(item), SQLiteDatabase.CONFLICT_REPLACE);
	}

	private static ContentValues ToValues(NativeDownloadItemStruct item) {
		ContentValues values = new ContentValues();
		values.put("name", item.name);
		values.put("longName", item.longName);
		values.put("url", item.url);
		values.put("localFileUrl", item.localFileUrl);
		values.put("md5", item.md5);
		values.put("appVersion", item.appVersion);
		values.put("ext", item.ext);
		values.put("totalSize", item.totalSize);
		values.put("priority", item.priority);
		values.put("isForce", item.isForce ? 1 : 0);
		values.put("uniqueId", item.uniqueId);
		values.put("downloadState", item.downloadState.ordinal());
		return values;
	}
}
