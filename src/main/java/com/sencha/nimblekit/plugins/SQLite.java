/*
 * Gives script callers encrypted SQLite databases, one set per origin, through methods that take
 * JSON arguments. A registry database maps each origin and name to a numeric uid, plus a version,
 * display name and size. openDatabase finds or adds a registry entry and keeps the database's
 * passphrase in memory. createTransaction then opens a separate connection to that uid's file and
 * returns a transaction id, which beginTransaction, executeStatement, and then commitTransaction
 * or rollbackTransaction use in that order. Results are written to the inherited result field as
 * JSON text or passed to engine callbacks by integer id, and one shared instance holds the
 * registry, passphrases and open connections.
 */
package com.sencha.nimblekit.plugins;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.sencha.nimblekit.SNEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SQLite extends SNW3CAction {
	
	private static final String TAG = SQLite.class.getSimpleName();
	
	private static final String DATABASE_ID = "databaseId";
	private static final String TRANSACTION_ID = "transactionId";
	private static final String NAME = "name";
	private static final String VERSION = "version";
	private static final String DISPLAY_NAME = "displayName";
	private static final String ESTIMATED_SIZE = "estimatedSize";
	private static final String READ_ONLY = "readOnly";
	private static final String SQL_STATEMENT = "sqlStatement";
	private static final String CALLBACK = "callback";
	private static final String CREATION_CALLBACK = "creationCallback";
	private static final String SUCCESS = "success";
	private static final String FAILURE = "failure";
	private static final String ARGUMENTS = "arguments";
	private static final String PASSPHRASE = "passphrase";

	static {
		// The native libraries must be loaded before any database is opened, so this runs when the
		// class is first initialized, using the engine's root activity as context.
		SQLiteDatabase.loadLibs(SNEngine.instance().getRootActivity());
	}
	
	private static SQLite _instance = null;
	/**
	 * Registry connection. It stays null if the directory is missing or opening fails, and every
	 * public method checks it and then skips its work.
	 */
	private SQLiteDatabase _databasesDb = null;
	/**
	 * Maps a database id (the registry uid as decimal text) to its passphrase. The other methods
	 * accept an id only after openDatabase has put it here during this instance's lifetime.
	 */
	private HashMap<String, String> _databasesMap = null;
	/**
	 * Open connections keyed by transaction id. Each stays here from createTransaction until a
	 * commit succeeds or a rollback runs.
	 */
	private HashMap<String, SQLiteDatabase> _transactionsMap = null;
	/**
	 * Pre-incremented, so the first transaction id is "1", and createTransaction can treat 0 as a
	 * failed open.
	 */
	private long _lastTransactionUid = 0;

	private SQLite() {
		super();

		File databasesPath = databasesDirectory();
		if (databasesPath.isDirectory()) {
			File databasesFile = new File(databasesPath, ".databases.db");
			// The registry table is created only when the file did not exist before this open.
			boolean isNew = !databasesFile.exists();

			try {
				// The registry itself is opened with a null passphrase, unlike the per-origin
				// databases.
				_databasesDb = SQLiteDatabase.openOrCreateDatabase(databasesFile, null, null);
				if (isNew) {
					String query = "CREATE TABLE Databases (uid INTEGER PRIMARY KEY, origin TEXT, name TEXT, version TEXT, displayName TEXT, estimatedSize INTEGER)";
					_databasesDb.execSQL(query);
				}
			} catch (SQLiteException e) {
			}
		}
		// The maps are created even when the registry could not be opened, so the lookups in the
		// public methods never meet a null map.
		_databasesMap = new HashMap<String, String>();
		_transactionsMap = new HashMap<String, SQLiteDatabase>();
		_lastTransactionUid = 0;
	}

	/**
	 * Creates the single instance lazily on the first call; later calls return the same object.
	 */
	public static SQLite sharedInstance() {
		if (_instance == null) {
			_instance = new SQLite();
		}
		return _instance;
	}

	/**
	 * Closes every connection still held for a transaction, then the registry connection.
	 */
	protected void finalize() throws Throwable {
		for (SQLiteDatabase db : _transactionsMap.values()) {
			db.close();
		}

		_databasesDb.close();

		super.finalize();
	}

	public void openDatabase(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			// "__source" carries the caller's origin URL; optString yields an empty string when it
			// is missing.
			String origin = json.optString("__source");
			String passphrase = json.optString(PASSPHRASE);
			String name = json.getString(NAME);
			String version = json.getString(VERSION);
			String displayName = json.getString(DISPLAY_NAME);
			long estimatedSize = json.getLong(ESTIMATED_SIZE);
			// optInt gives 0 when no creation callback is sent, which disables both the
			// empty-version insert and the callback call.
			int creationCallback = json.optInt(CREATION_CALLBACK);

			if (_databasesDb != null) {
				try {
					long databaseUid = 0;
					boolean didInsert = false;
					boolean versionMismatch = false;
					String oldVersion = null;

					Uri uri = Uri.parse(origin);
					String host = (uri.getHost() != null) ? uri.getHost() : "";
					int port = (uri.getPort() != -1) ? uri.getPort() : 0;
					origin = String.format((java.util.Locale) null, "%s_%s_%d", uri.getScheme(), host, port);

					String selectQuery = "SELECT uid, version FROM Databases WHERE origin=? AND name=?";
					Cursor cursor = _databasesDb.rawQuery(selectQuery, new String[] { origin, name });
					if (cursor.moveToFirst()) {
						databaseUid = cursor.getLong(0);
						oldVersion = (cursor.isNull(1)) ? null : cursor.getString(1);
						// An existing entry is reused only if the requested version is empty or
						// equals the stored one. Otherwise the uid is cleared so the mismatch
						// error is reported below.
						if ((version != null && version.length() > 0)
								&& (oldVersion == null || version.compareTo(oldVersion) != 0)) {
							versionMismatch = true;
							databaseUid = 0;
						} else {
							try {
								// On a version match, the display name and size are refreshed; if
								// that update fails, the open is abandoned and result is left
								// unset.
								String updateQuery = "UPDATE Databases SET displayName=?, estimatedSize=? WHERE uid=?";
								_databasesDb.execSQL(updateQuery, new Object[] { displayName, estimatedSize,
										databaseUid });
							} catch (SQLiteException e) {
								databaseUid = 0;
								oldVersion = null;
							}
						}
					} else {
						try {
							if (creationCallback > 0) {
								// With a creation callback, the new entry is stored with an empty
								// version, and that empty value is also what gets reported back.
								version = "";
							}
							String insertQuery = "INSERT INTO Databases (origin, name, version, displayName, estimatedSize) VALUES (?, ?, ?, ?, ?)";
							_databasesDb.execSQL(insertQuery, new Object[] { origin, name, version, displayName,
									estimatedSize });
							// The registry's own last_insert_rowid gives the new uid, which also
							// names the database file.
							databaseUid = lastInsertRowid(_databasesDb);
							didInsert = true;
							oldVersion = version;
						} catch (SQLiteException e) {
						}
					}

					cursor.close();

					if (databaseUid > 0) {
						try {
							String databaseId = Long.toString(databaseUid);
							File databaseFile = new File(databasesDirectory(), databaseId + ".db");
							// Opening once with the passphrase creates the file or throws, in
							// which case the error JSON is returned. The connection is closed
							// right away, and only the passphrase is kept for later transactions.
							SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile, passphrase, null);
							_databasesMap.put(databaseId, passphrase);
							db.close();
							// For example, {"id":"4","version":"1.0"}, where version is the stored
							// version, or the one just inserted.
							result = new JSONStringer().object().key("id").value(databaseId)
									.key("version").value(oldVersion).endObject().toString();

							// The creation callback fires only for a newly inserted entry, never
							// when an existing one is reused.
							if (didInsert && creationCallback > 0) {
								SNEngine.instance().invokeCallback(creationCallback, null);
							}
						} catch (SQLiteException e) {
							result = new JSONStringer().object().key("error").value(e.getMessage()).endObject()
									.toString();
						}
					} else if (versionMismatch) {
						result = new JSONStringer().object().key("error").value("Unable to open database: version mismatch")
								.endObject().toString();
					}
				} catch (SQLiteException e) {
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void getVersion(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String databaseId = json.getString(DATABASE_ID);

			if (_databasesDb != null && _databasesMap.containsKey(databaseId)) {
				// Wraps the registry version in double quotes so the result reads as a JSON
				// string.
				result = "\"" + this.databaseVersion(databaseId) + "\"";
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void setVersion(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String databaseId = json.getString(DATABASE_ID);
			String version = json.getString(VERSION);

			if (_databasesDb != null && _databasesMap.containsKey(databaseId)) {
				try {
					long databaseUid = Long.parseLong(databaseId);
					String updateQuery = "UPDATE Databases SET version=? WHERE uid=?";
					_databasesDb.execSQL(updateQuery, new Object[] { version, databaseUid });
					// result is "true" only after the update succeeds; on an SQL error it is left
					// unchanged.
					result = "true";
				} catch (SQLiteException e) {
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void createTransaction(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String databaseId = json.getString(DATABASE_ID);
			boolean readOnly = json.optBoolean(READ_ONLY);
			int callback = json.getInt(SUCCESS);
			int failureCallback = json.getInt(FAILURE);

			if (_databasesDb != null && _databasesMap.containsKey(databaseId)) {
				String transactionId = null;
				String errorMessage = null;
				long transactionUid = 0;
				SQLiteDatabase db = null;
				try {
					File databaseFile = new File(databasesDirectory(), databaseId + ".db");
					String passphrase = _databasesMap.get(databaseId);
					// Read-only transactions open with OPEN_READONLY; 0 opens the file read-write.
					int flags = (readOnly) ? SQLiteDatabase.OPEN_READONLY : 0;

					db = SQLiteDatabase.openDatabase(databaseFile.getPath(), passphrase, null, flags);
					// The id is assigned only after the open succeeds, so transactionUid stays 0
					// on failure and selects the failure branch.
					transactionUid = ++_lastTransactionUid;
				} catch (SQLiteException e) {
					errorMessage = "Could not create transaction: " + e.getMessage();
				}
				if (transactionUid > 0) {
					transactionId = Long.toString(transactionUid);
					_transactionsMap.put(transactionId, db);
					// The success callback gets a one-element JSON array holding the id, such as
					// ["3"]. The failure callback gets the error message in the same form.
					JSONStringer answer = new JSONStringer().array().value(transactionId).endArray();
					SNEngine.instance().invokeCallback(callback, answer.toString());
				} else {
					if (db != null) {
						db.close();
					}
					JSONStringer answer = new JSONStringer().array().value(errorMessage).endArray();
					SNEngine.instance().invokeCallback(failureCallback, answer.toString());
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void beginTransaction(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String transactionId = json.getString(TRANSACTION_ID);
			SQLiteDatabase db = _transactionsMap.get(transactionId);

			if (_databasesDb != null && db != null) {
				String errorMessage = null;
				// Read-only connections never start an SQL transaction, and commit and rollback
				// likewise skip endTransaction for them.
				if (!db.isReadOnly()) {
					try {
						db.beginTransaction();
					} catch (SQLiteException e) {
						errorMessage = "Could not begin transaction: " + e.getMessage();
					}
				}
				if (errorMessage == null) {
					result = null;
				} else {
					result = "\"" + errorMessage + "\"";
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void commitTransaction(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String transactionId = json.getString(TRANSACTION_ID);
			SQLiteDatabase db = _transactionsMap.get(transactionId);

			if (_databasesDb != null && db != null) {
				String errorMessage = null;
				if (!db.isReadOnly()) {
					try {
						db.setTransactionSuccessful();
					} catch (SQLiteException e) {
						errorMessage = "Could not commit transaction: " + e.getMessage();
					} finally {
						// endTransaction runs even when marking success throws. On that error, the
						// connection stays registered under its id and is not closed.
						db.endTransaction();
					}
				}
				if (errorMessage == null) {
					_transactionsMap.remove(transactionId);
					db.close();
					result = null;
				} else {
					result = "\"" + errorMessage + "\"";
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void rollbackTransaction(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String transactionId = json.getString(TRANSACTION_ID);
			int callback = json.getInt(CALLBACK);
			SQLiteDatabase db = _transactionsMap.get(transactionId);

			if (_databasesDb != null && db != null) {
				if (!db.isReadOnly()) {
					// Ending without setTransactionSuccessful rolls the changes back. The
					// connection is then removed and closed whether or not it was read-only, and
					// the callback gets no arguments.
					db.endTransaction();
				}
				_transactionsMap.remove(transactionId);
				db.close();
				SNEngine.instance().invokeCallback(callback, null);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	public void executeStatement(String arguments) {
		try {
			JSONObject json = new JSONObject(arguments);
			String transactionId = json.getString(TRANSACTION_ID);
			String databaseId = json.getString(DATABASE_ID);
			// VERSION is a required key here; an empty value skips the version check below.
			String version = json.getString(VERSION);
			String sqlStatement = json.getString(SQL_STATEMENT);

			// Each element of the JSON array text is bound by its toString, and JSON null as SQL
			// NULL. A missing or unparsable list leaves the statement unbound.
			ArrayList<String> argsArray = null;
			try {
				// ARGUMENTS is read as text and then parsed again as a JSON array, so a missing
				// key or malformed text leaves argsArray null.
				JSONArray argsJsonArray = new JSONArray(json.getString(ARGUMENTS));
				argsArray = new ArrayList<String>();
				for (int i = 0; i < argsJsonArray.length(); ++i) {
					argsArray.add(argsJsonArray.isNull(i) ? null : argsJsonArray.get(i).toString());
				}
			} catch (JSONException e) {
			}

			SQLiteDatabase db = _transactionsMap.get(transactionId);

			if (_databasesDb != null && db != null) {
				JSONArray namesJsonArray = null;
				JSONArray rowsJsonArray = null;
				String errorMessage = null;

				// check if database version is the requested one
				String currentVersion = this.databaseVersion(databaseId);
				// The statement runs only when the expected version is empty or equals the current
				// registry version for databaseId, which is read fresh on every call.
				if (version == null || version.length() == 0
						|| (currentVersion != null && version.compareTo(currentVersion) == 0)) {

					// check if statement is authorized
					String sqlString = sqlStatement.trim().toUpperCase();
					boolean authorized = false;
					if (sqlString.indexOf("BEGIN") != 0 && sqlString.indexOf("COMMIT") != 0
							&& sqlString.indexOf("END") != 0 && sqlString.indexOf("ROLLBACK") != 0) {
						authorized = true;
					}

					if (authorized) {
						Cursor cursor = null;
						try {
							// Every bound argument is passed as a string or null.
							Object[] argsArrayString = (argsArray != null) ? argsArray.toArray(new String[argsArray
									.size()]) : null;
							// Every statement goes through rawQuery so that rows can be read. Each
							// row becomes an array of column values in order, with SQL NULL sent
							// as JSON null.
							cursor = db.rawQuery(sqlStatement, argsArrayString);
							int columns = cursor.getColumnCount();

							namesJsonArray = new JSONArray();
							rowsJsonArray = new JSONArray();

							for (int i = 0; i < columns; ++i) {
								namesJsonArray.put(cursor.getColumnName(i));
							}
							while (cursor.moveToNext()) {
								JSONArray entries = new JSONArray();
								for (int i = 0; i < columns; ++i) {
									String object = null;
									if (!cursor.isNull(i)) {
										try {
											object = cursor.getString(i);
										} catch (SQLiteException e) {
											// not readable as text: return the blob as hex
											try {
												byte[] data = cursor.getBlob(i);
												// Each byte becomes two lowercase hex digits; for
												// example, bytes 0x0A and 0xFF give "0aff".
												int l = data.length;
												StringBuilder hex = new StringBuilder();
												for (int k = 0; k < l; k++) {
													hex.append(String.format("%02x", data[k]));
												}
												object = hex.toString();
											} catch (Exception e2) {
											}
										}
									}
									// A value that fails as both text and blob is sent as null.
									entries.put(object);
								}
								rowsJsonArray.put(entries);
							}
							cursor.close();
						} catch (Exception e) {
							// Any failure while querying or reading rows becomes the error result,
							// and the partial rows are dropped.
							errorMessage = "Could not execute statement: " + e.getMessage();
							if (cursor != null)
								cursor.close();
						}
					} else {
						errorMessage = "Could not execute statement: not authorized";
					}
				} else {
					errorMessage = "Could not execute statement: version mismatch";
				}
				if (errorMessage == null) {

					// insertId and rowsAffected come from this transaction's connection, so they
					// report its most recent insert and change, even if an earlier statement made
					// them.
					result = new JSONStringer().object().key("insertId").value(this.lastInsertRowid(db))
							.key("rowsAffected").value(this.changesCount(db)).key("names").value(namesJsonArray)
							.key("rows").value(rowsJsonArray).endObject().toString();
				} else {
					result = new JSONStringer().object().key("error").value(errorMessage).endObject().toString();
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	/**
	 * App-private directory holding the registry file and one <uid>.db file per database.
	 */
	private File databasesDirectory() {
		SNEngine engine = SNEngine.instance();
		// getDir creates the directory if needed.
		File dataDir = engine.getRootActivity().getDir("sqlite_databases", Context.MODE_PRIVATE);
		return dataDir;
	}

	/**
	 * Returns the rowid of the most recent insert on the given connection, or 0 if the query
	 * fails.
	 */
	private long lastInsertRowid(SQLiteDatabase db) {
		long lastId = 0;
		try {
			String query = "SELECT last_insert_rowid()";
			SQLiteStatement stmt = db.compileStatement(query);
			lastId = stmt.simpleQueryForLong();
			stmt.close();
		} catch (SQLiteException e) {
		}
		return lastId;
	}

	/**
	 * Returns how many rows the most recent INSERT, UPDATE or DELETE on the connection changed,
	 * cast to int, or 0 on failure.
	 */
	private int changesCount(SQLiteDatabase db) {
		int changes = 0;
		try {
			String query = "SELECT changes()";
			SQLiteStatement stmt = db.compileStatement(query);
			changes = (int) stmt.simpleQueryForLong();
			stmt.close();
		} catch (SQLiteException e) {
		}
		return changes;
	}

	/**
	 * Returns null when the registry is closed, the uid has no entry, or the stored version is
	 * NULL. A non-numeric databaseId makes Long.parseLong throw NumberFormatException to the
	 * caller, since only SQLiteException is caught.
	 */
	private String databaseVersion(String databaseId) {
		String version = null;
		SQLiteDatabase database = _databasesDb;
		try {
			if (database != null) {
				long databaseUid = Long.parseLong(databaseId);
				// The uid is formatted from a parsed long, so only digits, and possibly a minus
				// sign, reach the query text.
				String selectQuery = String.format((java.util.Locale) null, "SELECT version FROM Databases WHERE uid=%d", databaseUid);
				Cursor cursor = _databasesDb.rawQuery(selectQuery, null);

				if (cursor.moveToFirst()) {
					version = (cursor.isNull(0)) ? null : cursor.getString(0);
				}
				cursor.close();
			}
		} catch (SQLiteException e) {
		}
		return version;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// nothing to do here
	}

}
