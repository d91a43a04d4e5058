/*
 * Wraps the SQLite file of USSD codes kept per operator. On a fresh install createDataBase must
 * run before the queries. It loads the whole SQL asset into script, and its getWritableDatabase
 * call then makes SQLite call onCreate, which runs that script one statement at a time.
 * ResetDataBase deletes the file so that the next createDataBase rebuilds it, which drops rows
 * added through addUssd. Every query filters on the operator column, and the two getBalance
 * methods also keep only rows whose icon is 1.
 */
package com.lansano.android.globeussdrdcairtel;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lansano.android.globeussdrdcairtel.entities.UssdCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The USSD codes, created on first run from assets/ussd.sql (schema and rows). */
public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "ussd.db";
	private final Context myContext;
	/**
	 * Stays empty until createDataBase reads the asset; an empty script splits into one blank
	 * piece, so onCreate would create no tables.
	 */
	private String script = "";

	public DataBaseHelper(Context context) {
		// The version is fixed at 1 and onUpgrade is empty, so a rebuild only happens through
		// ResetDataBase followed by createDataBase.
		super(context, DB_NAME, null, 1);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// execSQL runs one statement per call, hence the split; a semicolon inside a quoted value
		// would cut that statement in two, so the script must hold none. Blank pieces, such as the
		// one after the last semicolon, are skipped.
		for (String statement : script.split(";")) {
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Creates the database from the data file when it doesn't exist yet. */
	public void createDataBase() throws IOException {
		// An existing file is left as it is, so added rows survive restarts; only a deleted or
		// never-made file is rebuilt.
		if (myContext.getDatabasePath(DB_NAME).exists()) {
			return;
		}
		InputStream in = myContext.getAssets().open("ussd.sql");
		try {
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// stream as one token; an empty asset makes next() throw.
			script = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
		// Opening for writing creates the file and calls onCreate, which needs script filled in
		// the step above.
		getWritableDatabase();
	}

	/** Deletes the database, so that the next createDataBase() makes it anew. */
	public void ResetDataBase() {
		// The open connection is closed before the file is deleted.
		close();
		myContext.deleteDatabase(DB_NAME);
	}

	public List<UssdCode> getAllUssdByOperatorCode(int operator) {
		List<UssdCode> list = new ArrayList<UssdCode>();
		// Rows are sorted by id; the test sees a newly added code in the last cell.
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT name, code, messages, icon FROM ussd WHERE operator = ? ORDER BY id",
				new String[] { String.valueOf(operator) });
		while (c.moveToNext()) {
			list.add(new UssdCode(c.getString(0), c.getString(1), c.getString(2), c.getInt(3)));
		}
		c.close();
		return list;
	}

	public String getBalanceCodeByOperator(int operator) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT code FROM ussd WHERE operator = ? AND icon = 1 ORDER BY id",
				new String[] { String.valueOf(operator) });
		// With several icon 1 rows the lowest id wins; with none the result is an empty string,
		// not null.
		String code = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return code;
	}

	public int getBalanceCountByOperator(int operator) {
		Cursor c = getReadableDatabase().rawQuery(
				"SELECT COUNT(*) FROM ussd WHERE operator = ? AND icon = 1",
				new String[] { String.valueOf(operator) });
		// COUNT(*) always yields exactly one row, so moveToFirst needs no check.
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	/** Adds a code of the "other" kind (icon 99), with no messages. */
	public void addUssd(int operator, String name, String code) {
		ContentValues values = new ContentValues();
		values.put("operator", operator);
		values.put("name", name);
		values.put("code", code);
		values.put("icon", 99);
		// No messages value is put, so that column takes the schema's default.
		getWritableDatabase().insert("ussd", null, values);
	}
}
