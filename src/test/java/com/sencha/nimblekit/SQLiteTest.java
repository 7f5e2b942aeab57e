/*
 * Exercises the SQLite plugin's page interface against a database named notes. The steps are: open
 * by version, create a transaction and begin it, execute statements, then commit or roll back.
 * Most calls answer through call's return value, parsed as JSON. createTransaction and
 * rollbackTransaction answer through numbered callbacks. The helpers hard-code database id "1",
 * which the first open in each test is shown to return. rows() reads all titles in its own
 * read-only transaction.
 */
package com.sencha.nimblekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class SQLiteTest extends PageTest {

	private String open(String version) {
		return call("SQLite", "openDatabase", "{\"name\":\"notes\",\"version\":\"" + version
				+ "\",\"displayName\":\"Notes\",\"estimatedSize\":1024,\"__source\":\"" + SOURCE + "\"}");
	}

	private String transaction(boolean readOnly) throws Exception {
		call("SQLite", "createTransaction", "{\"databaseId\":\"1\",\"readOnly\":" + readOnly + ",\"success\":21,\"failure\":22}");
		// The new transaction's id is the first argument of success callback 21.
		String id = new JSONArray(answer(21)).getString(0);
		// A successful begin returns no answer at all, not a JSON value.
		assertNull(call("SQLite", "beginTransaction", "{\"transactionId\":\"" + id + "\"}"));
		return id;
	}

	private JSONObject execute(String transaction, String sql, String arguments) throws Exception {
		// The version is sent empty here; a non-matching version such as "9" is refused, as the
		// last test shows.
		return new JSONObject(call("SQLite", "executeStatement", "{\"transactionId\":\"" + transaction
				+ "\",\"databaseId\":\"1\",\"version\":\"\",\"sqlStatement\":\"" + sql + "\",\"arguments\":" + arguments + "}"));
	}

	private JSONArray rows() throws Exception {
		String t = transaction(true);
		// rows holds one array per row, with values in the order of the selected columns.
		JSONArray rows = execute(t, "SELECT title FROM notes", "[]").getJSONArray("rows");
		call("SQLite", "commitTransaction", "{\"transactionId\":\"" + t + "\"}");
		return rows;
	}

	@Test
	public void openDatabaseAndItsVersion() throws Exception {
		JSONObject opened = new JSONObject(open("1.0"));
		assertEquals("1", opened.getString("id"));
		assertEquals("1.0", opened.getString("version"));
		// Reopening under a different version fails while the stored version is still 1.0.
		assertEquals("Unable to open database: version mismatch", new JSONObject(open("2.0")).getString("error"));

		// The version comes back as a JSON string, with its quotes.
		assertEquals("\"1.0\"", call("SQLite", "getVersion", "{\"databaseId\":\"1\"}"));
		assertEquals("true", call("SQLite", "setVersion", "{\"databaseId\":\"1\",\"version\":\"2.0\"}"));
		assertEquals("\"2.0\"", call("SQLite", "getVersion", "{\"databaseId\":\"1\"}"));
		// After setVersion, opening under 2.0 succeeds and returns the same id.
		assertEquals("1", new JSONObject(open("2.0")).getString("id"));
	}

	@Test
	public void statementsRunInCommittedTransactions() throws Exception {
		open("1.0");
		String t = transaction(false);
		execute(t, "CREATE TABLE notes (id INTEGER PRIMARY KEY, title TEXT, body BLOB)", "[]");
		JSONObject insert = execute(t, "INSERT INTO notes (title, body) VALUES (?, X'0AFF')", "[\"first\"]");
		// insertId is 1 because this is the first row of a fresh table with an INTEGER PRIMARY
		// KEY.
		assertEquals(1, insert.getInt("insertId"));
		assertEquals(1, insert.getInt("rowsAffected"));
		execute(t, "INSERT INTO notes (title) VALUES (?)", "[null]");

		JSONObject select = execute(t, "SELECT title, body FROM notes ORDER BY id", "[]");
		assertEquals("[\"title\",\"body\"]", select.getJSONArray("names").toString());
		JSONArray rows = select.getJSONArray("rows");
		assertEquals("first", rows.getJSONArray(0).getString(0));
		// The blob literal X'0AFF' comes back as lowercase hex text "0aff".
		assertEquals("0aff", rows.getJSONArray(0).getString(1));
		// The null argument is stored as SQL NULL and read back as JSON null.
		assertTrue(rows.getJSONArray(1).isNull(0));
		assertNull(call("SQLite", "commitTransaction", "{\"transactionId\":\"" + t + "\"}"));

		// Both rows are visible from a new transaction after the commit.
		assertEquals(2, rows().length());
	}

	@Test
	public void rollbackDropsTheRows() throws Exception {
		open("1.0");
		String t = transaction(false);
		execute(t, "CREATE TABLE notes (title TEXT)", "[]");
		call("SQLite", "commitTransaction", "{\"transactionId\":\"" + t + "\"}");

		t = transaction(false);
		execute(t, "INSERT INTO notes VALUES ('gone')", "[]");
		call("SQLite", "rollbackTransaction", "{\"transactionId\":\"" + t + "\",\"callback\":23}");
		// The rollback callback gets the text "null".
		assertEquals("null", answer(23));
		assertEquals(0, rows().length());
	}

	@Test
	public void transactionControlAndReadOnlyWritesAreRefused() throws Exception {
		open("1.0");
		String t = transaction(false);
		// " commit" has a leading space and lower case and is still refused, so the check is not
		// fooled by spacing or case.
		for (String sql : new String[] { "BEGIN", " commit", "ROLLBACK", "END TRANSACTION" }) {
			assertEquals("Could not execute statement: not authorized", execute(t, sql, "[]").getString("error"));
		}
		execute(t, "CREATE TABLE notes (title TEXT)", "[]");
		call("SQLite", "commitTransaction", "{\"transactionId\":\"" + t + "\"}");

		String error = execute(transaction(true), "INSERT INTO notes VALUES ('x')", "[]").getString("error");
		// Only the prefix is checked; the rest is the database's own message for the refused
		// write.
		assertTrue(error, error.startsWith("Could not execute statement: "));
		assertEquals(0, rows().length());
	}

	@Test
	public void statementOfAnotherVersionIsRefused() throws Exception {
		open("1.0");
		String t = transaction(false);
		String error = new JSONObject(call("SQLite", "executeStatement", "{\"transactionId\":\"" + t
				+ "\",\"databaseId\":\"1\",\"version\":\"9\",\"sqlStatement\":\"SELECT 1\"}")).getString("error");
		assertEquals("Could not execute statement: version mismatch", error);
	}
}
