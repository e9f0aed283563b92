package com.valtavik.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Serves the login that HWUtils.setLastLoginInfo saved to other apps, read-only. A query on a URI that
 * isUri accepts gives the columns token, type and date, in that order: one row, or none when nothing
 * was saved. Any other URI gives null.
 */
public abstract class CasinoContentProvider extends ContentProvider {
	private static final String[] COLUMNS = {"token", "type", "date"};

	protected abstract Boolean isUri(Uri uri);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!isUri(uri))
			return null;
		SharedPreferences p = getContext().getSharedPreferences("casino.logintoken", Context.MODE_PRIVATE);
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		if (p.contains("token"))
			cursor.addRow(new Object[]{p.getString("token", null), p.getString("type", null), p.getLong("date", 0L)});
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
