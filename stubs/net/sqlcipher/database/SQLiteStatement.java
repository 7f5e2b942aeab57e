/*
 * Stand-in for SQLCipher's SQLiteStatement: hands on to android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

/**
 * Only simpleQueryForLong and close are offered here; SQLCipher's statement also binds arguments
 * and executes statements.
 */
public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public long simpleQueryForLong() {
		try {
			return statement.simpleQueryForLong();
		} catch (android.database.SQLException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public void close() {
		statement.close();
	}
}
