/*
 * Checks DBHelper, AssetDBBuilder and QueryManager on Robolectric against real SQLite files in the
 * test application's storage. Each test builds its helpers fresh. QueryManager is subclassed
 * inline so that its onFound and onNotFound callbacks record into a local list, which is then
 * compared as one string so both content and order are checked. The asset test packs a database
 * file into a zip and registers it as an asset path before any builder opens it.
 */
package android.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A fresh helper for notes.db at version 1; onCreate makes the note table the first time the
	 * file is opened. Two calls give two helpers over the same file, which is how the first test
	 * reads back rows written through another helper.
	 */
	private DBHelper notes() {
		return new DBHelper(context, "notes.db", 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT, body TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	private static ContentValues note(String title, String body) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("body", body);
		return values;
	}

	@Test
	public void rowsWrittenToTheFileAreFoundOneByOne() {
		DBHelper db = notes();
		db.insert("note", note("first", "hello"));
		// The body is stored as an empty string; the expected output below shows it read back
		// through getString as null, with ids numbered from 1 in insert order.
		db.insert("note", note("second", ""));
		// A nonzero file size shows the database was created on disk under the name given to the
		// helper.
		assertTrue(context.getDatabasePath("notes.db").length() > 0);
		final List<String> found = new ArrayList<String>();
		// A second helper over the same file reads what the first wrote; query calls onFound once
		// per row, and getString and getInt read the current row by column name.
		new QueryManager(notes()) {
			@Override
			protected void onFound(Cursor cursor) {
				found.add(getString("title") + "=" + getString("body") + "#" + getInt("id"));
			}
		}.query("SELECT * FROM note ORDER BY id");
		assertEquals("[first=hello#1, second=null#2]", found.toString());
		// The where clause matches only the first row, so the cursor holds one row; the test
		// closes it itself.
		Cursor c = db.query("note", new String[] { "title" }, "body = 'hello'");
		assertEquals(1, c.getCount());
		c.close();
	}

	/** Adds an asset of the given name, a SQLite file made with the given statements. */
	private void addDatabaseAsset(String name, String... statements) throws Exception {
		// The file is built with plain SQLiteDatabase in the cache dir, then copied into a zip
		// under the assets/ prefix, so that the entry can be read as an asset by name once the
		// archive is added as an asset path.
		File made = new File(context.getCacheDir(), "made.db");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(made, null);
		for (String sql : statements)
			db.execSQL(sql);
		db.close();
		File zip = new File(context.getCacheDir(), "assets.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("assets/" + name));
		out.write(Files.readAllBytes(made.toPath()));
		out.close();
		context.getAssets().addAssetPath(zip.getPath());
	}

	@Test
	public void aDatabaseIsBuiltFromItsAssetAndKeptUntilANewVersion() throws Exception {
		addDatabaseAsset("words.db", "CREATE TABLE word (name TEXT)", "INSERT INTO word VALUES ('apple'), ('pear')");
		// At version 2 the builder is expected to fill the file from the asset on first open, so
		// the query sees the two rows made in addDatabaseAsset.
		AssetDBBuilder words = new AssetDBBuilder(context, "words.db", 2);
		final List<String> found = new ArrayList<String>();
		new QueryManager(words) {
			@Override
			protected void onFound(Cursor cursor) {
				found.add(getString("name"));
			}
		}.query("SELECT name FROM word");
		assertEquals("[apple, pear]", found.toString());
		ContentValues fig = new ContentValues();
		fig.put("name", "fig");
		words.insert("word", fig);
		// Another builder at the same version keeps the existing file with the inserted fig,
		// giving 3 rows; at version 3 the count drops back to 2, which shows a version change
		// rebuilds the file from the asset.
		assertEquals(3, new AssetDBBuilder(context, "words.db", 2).rawQuery("SELECT name FROM word").getCount());
		assertEquals(2, new AssetDBBuilder(context, "words.db", 3).rawQuery("SELECT name FROM word").getCount());
	}

	@Test
	public void anEmptyResultCallsOnNotFoundAndAnEmptyRequiredValueFails() {
		DBHelper db = notes();
		// An empty body, so the second query finds a row whose required value is empty.
		db.execSQL("INSERT INTO note (title, body) VALUES ('blank', '')");
		final List<String> events = new ArrayList<String>();
		new QueryManager(db) {
			@Override
			protected void onFound(Cursor cursor) {
				events.add("found");
			}

			@Override
			protected void onNotFound() {
				events.add("none");
			}
		}.query("SELECT * FROM note WHERE title = 'other'");
		new QueryManager(db) {
			@Override
			protected void onFound(Cursor cursor) {
				try {
					// getStringTE is expected to throw SQLException for an empty value; the catch
					// records it, and no throw would leave "empty body" out of the list.
					getStringTE("body");
				} catch (SQLException e) {
					events.add("empty body");
				}
			}
		}.query("SELECT * FROM note");
		// The expected order relies on each query running its callbacks before it returns.
		assertEquals("[none, empty body]", events.toString());
	}
}
