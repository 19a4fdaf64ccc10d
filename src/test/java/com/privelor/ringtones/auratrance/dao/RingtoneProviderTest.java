/*
 * Exercises the ringtones content provider through the application's ContentResolver under
 * Robolectric, covering the seeded catalogue, single-row and name-prefix queries, inserts,
 * updates, deletes, MIME types, change notifications and the database upgrade. The column and
 * values helpers build the queries and content values. Most assertions compare row counts or _id
 * lists against the 118-row seed, so each test expects to start from that freshly seeded state.
 */
package com.privelor.ringtones.auratrance.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.privelor.ringtones.auratrance.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneProviderTest {
	private static final Uri RINGTONES = RingtoneProviderMetaData.RingtoneTableMetaData.CONTENT_URI;

	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Runs the query sorted by _id and collects one column as strings, so numeric ids come back as
	 * text such as "5"; getColumnIndexOrThrow fails the test if the column is absent, and
	 * try-with-resources closes the cursor.
	 */
	private List<String> column(Uri uri, String name, String selection, String... args) {
		List<String> values = new ArrayList<String>();
		try (Cursor c = resolver.query(uri, null, selection, args, "_id")) {
			while (c.moveToNext()) {
				values.add(c.getString(c.getColumnIndexOrThrow(name)));
			}
		}
		return values;
	}

	/**
	 * Stores every value as its String form, so values("_id", 1) puts "1" and the provider must
	 * accept numeric text for integer columns.
	 */
	private static ContentValues values(String key, Object value) {
		ContentValues values = new ContentValues();
		values.put(key, String.valueOf(value));
		return values;
	}

	@Test
	public void seedsAndListsTheCatalogue() {
		try (Cursor c = resolver.query(RINGTONES, null, null, null, "_id")) {
			assertEquals(118, c.getCount());
			c.moveToFirst();
			assertEquals("Drums", c.getString(c.getColumnIndexOrThrow("name")));
			assertEquals(R.raw.a1, c.getInt(c.getColumnIndexOrThrow("raw_id")));
			assertEquals(R.drawable.a1, c.getInt(c.getColumnIndexOrThrow("image_id")));
			assertEquals(0, c.getInt(c.getColumnIndexOrThrow("is_new")));
		}
		// Only the last seven seeded rows are flagged new, ids 112 through 118.
		assertEquals(List.of("112", "113", "114", "115", "116", "117", "118"), column(RINGTONES, "_id", "is_new=?", "1"));
	}

	@Test
	public void queriesOneRingtoneById() {
		assertEquals(List.of("Catch The Ball"), column(Uri.withAppendedPath(RINGTONES, "5"), "name", null));
		// An id beyond the seed yields an empty cursor rather than an error.
		assertEquals(List.of(), column(Uri.withAppendedPath(RINGTONES, "500"), "name", null));
	}

	@Test
	public void filtersByNamePrefix() {
		// Matching is case-insensitive on the start of the name; "Feel It" appears twice because
		// two rows share that title, and the order follows _id.
		assertEquals(List.of("Feel The Energy", "Feel It", "Feel The Rhythm", "Feel The Trance", "Feel It"),
				column(Uri.withAppendedPath(RINGTONES, "filter/feel"), "name", null));
	}

	@Test
	public void insertsOnlyWithAFreeNumericId() {
		// Frees id 1 first so the insert below targets an unused id; the returned URI is the
		// collection URI with that id appended.
		resolver.delete(Uri.withAppendedPath(RINGTONES, "1"), null, null);
		ContentValues values = values("_id", 1);
		values.put("name", "x");
		assertEquals(Uri.withAppendedPath(RINGTONES, "1"), resolver.insert(RINGTONES, values));
		assertEquals(List.of("x"), column(Uri.withAppendedPath(RINGTONES, "1"), "name", null));

		// Without an _id the row is rejected, and inserting id 1 a second time fails as a
		// duplicate.
		assertThrows(SQLException.class, () -> resolver.insert(RINGTONES, values("name", "x")));
		assertThrows(SQLException.class, () -> resolver.insert(RINGTONES, values));
		// An empty _id also fails, with a message that names the collection URI.
		values.put("_id", "");
		SQLException e = assertThrows(SQLException.class, () -> resolver.insert(RINGTONES, values));
		assertEquals("Failed to insert row into " + RINGTONES, e.getMessage());
		// Count stays at 118: one row deleted, one inserted, and none of the failed inserts added
		// a row.
		assertEquals(118, column(RINGTONES, "_id", null).size());
		// An item URI is not accepted for insert and throws IllegalArgumentException rather than
		// SQLException.
		assertThrows(IllegalArgumentException.class,
				() -> resolver.insert(Uri.withAppendedPath(RINGTONES, "3"), values("_id", 300)));
	}

	@Test
	public void updatesByIdAndSelection() {
		Uri five = Uri.withAppendedPath(RINGTONES, "5");
		assertEquals(1, resolver.update(five, values("is_favorite", 1), null, null));
		// The selection is combined with the id, so row 5, which is not new, matches nothing and
		// keeps is_favorite at 1.
		assertEquals(0, resolver.update(five, values("is_favorite", 0), "is_new=?", new String[]{"1"}));
		assertEquals(List.of("5"), column(RINGTONES, "_id", "is_favorite=?", "1"));
		// An update on the collection URI is limited only by the selection, so all seven new rows
		// change.
		assertEquals(7, resolver.update(RINGTONES, values("is_saved", 1), "is_new=?", new String[]{"1"}));
		assertEquals(7, column(RINGTONES, "_id", "is_saved=? AND is_new=?", "1", "1").size());
	}

	@Test
	public void deletesByIdAndSelection() {
		assertEquals(1, resolver.delete(Uri.withAppendedPath(RINGTONES, "5"), null, null));
		assertEquals(7, resolver.delete(RINGTONES, "is_new=?", new String[]{"1"}));
		List<String> ids = column(RINGTONES, "_id", null);
		// 118 minus row 5 minus the seven new rows leaves 110, with 111 now the highest id.
		assertEquals(110, ids.size());
		assertTrue(!ids.contains("5") && !ids.contains("112") && ids.contains("111"));
	}

	@Test
	public void typesAndUnknownUris() {
		// Collection and filter URIs report the directory type; an id URI reports the item type.
		assertEquals("vnd.android.cursor.dir/vnd.aura.ringtone", resolver.getType(RINGTONES));
		assertEquals("vnd.android.cursor.item/vnd.aura.ringtone", resolver.getType(Uri.withAppendedPath(RINGTONES, "5")));
		Uri filter = Uri.withAppendedPath(RINGTONES, "filter/feel");
		assertEquals("vnd.android.cursor.dir/vnd.aura.ringtone", resolver.getType(filter));
		Uri unknown = Uri.withAppendedPath(RINGTONES, "x/y/z");
		assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(unknown, null, null, null, null));
		// Filter URIs work only for queries; delete rejects them just as it rejects an unknown
		// path.
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(filter, null, null));
	}

	@Test
	public void notifiesObserversOfTheCollection() {
		List<Uri> heard = new ArrayList<Uri>();
		resolver.registerContentObserver(RINGTONES, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				heard.add(uri);
			}
		});
		// Insert and delete notify the row URI, while the collection update notifies the
		// collection URI; registering with descendants enabled lets the observer hear both.
		resolver.insert(RINGTONES, values("_id", 200));
		resolver.update(RINGTONES, values("is_saved", 1), null, null);
		resolver.delete(Uri.withAppendedPath(RINGTONES, "200"), null, null);
		assertEquals(List.of(Uri.withAppendedPath(RINGTONES, "200"), RINGTONES, Uri.withAppendedPath(RINGTONES, "200")), heard);
	}

	@Test
	public void upgradeDropsAndReseeds() {
		Application app = RuntimeEnvironment.getApplication();
		// Writes an older-schema aura.db at version 90 before the provider's first access in this
		// test, so opening it goes through the upgrade path.
		SQLiteDatabase old = app.openOrCreateDatabase("aura.db", 0, null);
		old.execSQL("CREATE TABLE ringtones (_id INTEGER PRIMARY KEY, name TEXT)");
		old.execSQL("INSERT INTO ringtones VALUES (500, 'old')");
		old.setVersion(90);
		old.close();
		// The full seed is back and the old row 500 is gone, showing that the table was dropped
		// and recreated.
		assertEquals(118, column(RINGTONES, "_id", null).size());
		assertEquals(List.of(), column(Uri.withAppendedPath(RINGTONES, "500"), "name", null));
	}
}
