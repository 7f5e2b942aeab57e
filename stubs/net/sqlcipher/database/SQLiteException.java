/*
 * Stand-in for SQLCipher's SQLiteException (the served SQLCipher is a native Android build that
 * cannot load in the JVM). SQLiteDatabase here throws it for every database error.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {

	public SQLiteException(String message) {
		super(message);
	}
}
