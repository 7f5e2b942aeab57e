/*
 * Stand-in for SQLCipher's SQLiteDatabase (the served SQLCipher is a native Android build that
 * cannot load in the JVM). It hands on to android.database.sqlite.SQLiteDatabase: the passphrase
 * is not applied, so databases are stored unencrypted. Database errors, also those of a returned
 * cursor's getString, are thrown as net.sqlcipher.database.SQLiteException.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteQuery;

import java.io.File;

public class SQLiteDatabase {

	public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** Nothing to load: the platform's SQLite is used. */
	public static void loadLibs(Context context) {
	}

	/**
	 * The factory is the platform's CursorFactory here, whereas SQLCipher's method takes
	 * SQLCipher's own nested CursorFactory type.
	 */
	public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		try {
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory));
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
		try {
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void execSQL(String sql) {
		execSQL(sql, new Object[0]);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		try {
			db.execSQL(sql, bindArgs);
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return rawQuery(sql, (Object[]) selectionArgs);
	}

	/** Binds each argument as text, and null as SQL NULL. */
	public Cursor rawQuery(String sql, final Object[] args) {
		try {
			return new CursorWrapper(db.rawQueryWithFactory(new CursorFactory() {
				public Cursor newCursor(android.database.sqlite.SQLiteDatabase db, SQLiteCursorDriver driver,
						String editTable, SQLiteQuery query) {
					for (int i = 0; args != null && i < args.length; i++) {
						if (args[i] == null)
							query.bindNull(i + 1);
						else
							query.bindString(i + 1, args[i].toString());
					}
					return new SQLiteCursor(driver, editTable, query);
				}
			}, sql, null, null)) {
				@Override
				public String getString(int columnIndex) {
					try {
						return super.getString(columnIndex);
					} catch (SQLException e) {
						throw new SQLiteException(e.getMessage());
					}
				}
			};
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(db.compileStatement(sql));
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void beginTransaction() {
		try {
			db.beginTransaction();
		} catch (SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	/**
	 * Marking success outside a transaction, or twice, throws SQLiteException in this stub, where
	 * SQLCipher throws IllegalStateException.
	 */
	public void setTransactionSuccessful() {
		try {
			db.setTransactionSuccessful();
		} catch (IllegalStateException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public boolean isReadOnly() {
		return db.isReadOnly();
	}

	public void close() {
		db.close();
	}
}
