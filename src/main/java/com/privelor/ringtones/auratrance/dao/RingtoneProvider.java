/*
 * Exposes a single SQLite table of ringtones through Android's content provider API, addressed by
 * URIs under one authority. A static UriMatcher sorts each URI into one of three kinds: the whole
 * collection, one row by numeric id, or a name-prefix filter. The query, insert, update, delete
 * and getType methods switch on that code and throw IllegalArgumentException for anything else.
 * The nested open helper creates the table on first database access and seeds it with a fixed list
 * of 118 ringtones, and it drops and reseeds the table when the stored schema version is below the
 * helper's version. Writes notify observers, and cursors returned by query register for their URI,
 * so they can refresh.
 */
package com.privelor.ringtones.auratrance.dao;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.privelor.ringtones.auratrance.R;
import com.privelor.ringtones.auratrance.Ringtone;

import java.util.HashMap;
import java.util.Map;

public class RingtoneProvider extends ContentProvider {
	/**
	 * Equals the number of seeded ringtones (ids 1 to 118) and is used to presize soundMap.
	 */
	public final static int INITIAL_CAPACITY = 118;

	private static final String TAG = "RingtoneProvider";

	private static final int INIT_NEW = 0;
	/**
	 * Seed values for is_saved and is_favorite, so every bundled row starts with both flags at 0.
	 */
	private static final int INIT_SAVED = 0;
	private static final int INIT_FAVORITE = 0;


	public static Map<Integer, Ringtone> soundMap = new HashMap<Integer, Ringtone>(INITIAL_CAPACITY);

	/**
	 * Codes returned by sUriMatcher.match; a URI matching none of them yields UriMatcher.NO_MATCH
	 * and reaches the default branch in each method.
	 */
	private static final int RINGTONES = 1;
	private static final int RINGTONE_ID = 2;
	private static final int RINGTONE_FILTER = 3;

	private static final UriMatcher sUriMatcher;

	/**
	 * Created in onCreate; every other provider method dereferences it, so they rely on the system
	 * calling onCreate first.
	 */
	private RingtonesOpenHelper mOpenHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Opening the writable database here is one of the points that can trigger table creation
		// and seeding on the first access.
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case RINGTONES:
				count = db.delete("ringtones", selection,
						selectionArgs);
				break;
			case RINGTONE_ID:
				// Segment 0 is "ringtones" and segment 1 is the numeric id, so ".../ringtones/7"
				// with selection "is_saved=0" deletes where "_id=7 AND (is_saved=0)";
				// selectionArgs bind only placeholders inside the caller's selection.
				String ringtoneId = uri.getPathSegments().get(1);
				count = db
						.delete("ringtones",
								"_id"
										+ "="
										+ ringtoneId
										+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""),
								selectionArgs
						);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Observers are notified on the URI as given, even when no row was removed.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		// The filter URI reports the collection (dir) type because it can match many rows, while
		// an id URI reports the single-item type.
		switch (sUriMatcher.match(uri)) {
			case RINGTONES:
				return "vnd.android.cursor.dir/vnd.aura.ringtone";

			case RINGTONE_ID:
				return "vnd.android.cursor.item/vnd.aura.ringtone";

			case RINGTONE_FILTER:
				return "vnd.android.cursor.dir/vnd.aura.ringtone";

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the collection URI accepts inserts; posting to an id or filter URI throws.
		if (sUriMatcher.match(uri) != RINGTONES)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// Rows are keyed by ids the caller supplies, so a missing _id is rejected before the
		// database is touched.
		if (!values.containsKey("_id")) {
			throw new SQLException("Failed to insert row because Ringtone ID is needed " + uri);
		}
		if (Integer.valueOf(1).equals(values.getAsInteger("_id"))) {
			Log.e("provider", values.toString());
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		// db.insert returns -1 on failure, which fails the check below and falls through to the
		// exception.
		long rowId = db.insert("ringtones", "_id", values);
		if (rowId > 0) {
			// The returned URI is the metadata CONTENT_URI plus the new row id, and observers are
			// notified on that item URI rather than on the collection URI passed in.
			Uri ringtoneUri = ContentUris.withAppendedId(RingtoneProviderMetaData.RingtoneTableMetaData.CONTENT_URI, rowId);
			getContext().getContentResolver().notifyChange(ringtoneUri, null);
			return ringtoneUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "Creating SQLite Open Helper.");
		mOpenHelper = new RingtonesOpenHelper(getContext());
		// The helper is always non-null right after construction, so this returns true; the
		// database file is not opened until the first getReadableDatabase or getWritableDatabase
		// call.
		return mOpenHelper != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	                    String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {
			case RINGTONES:
				qb.setTables("ringtones");
				break;

			case RINGTONE_ID:
				qb.setTables("ringtones");
				// Restricts the query to the id in segment 1; the builder ANDs this with any
				// caller selection.
				qb.appendWhere("_id" + "="
						+ uri.getPathSegments().get(1));
				break;

			case RINGTONE_FILTER:
				qb.setTables("ringtones");
				qb.appendWhere("name" + " like ");
				// For ".../ringtones/filter/Tra", segment 2 is "Tra", giving the clause name like
				// 'Tra%', a prefix match that SQLite treats case-insensitively for ASCII; the text
				// is quoted as a literal, but % or _ inside it still act as wildcards.
				qb.appendWhereEscapeString(uri.getPathSegments().get(2) + "%");
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, sortOrder, null);

		// getCount forces the cursor to run the query; when the result is empty, the equivalent
		// SQL is rebuilt from the same arguments and logged.
		if (c.getCount() == 0) {
			Log.e(TAG, "The query returned no results: " + qb.buildQuery(projection, selection, selectionArgs, null,
					null, sortOrder, null));
		}

		// Registers the cursor for change notifications on the requested URI, which the
		// notifyChange calls in insert, update and delete trigger.
		c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case RINGTONES:
				count = db.update("ringtones", values,
						selection, selectionArgs
				);
				break;

			case RINGTONE_ID:
				// Uses the same id handling as delete: ".../ringtones/12" with selection
				// "is_favorite=1" updates only rows where "_id=12 AND (is_favorite=1)".
				String ringtoneId = uri.getPathSegments().get(1);

				count = db.update("ringtones", values,
						"_id"
								+ "="
								+ ringtoneId
								+ (!TextUtils.isEmpty(selection) ? " AND ("
								+ selection + ')' : ""),
						selectionArgs
				);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies on the given URI regardless of how many rows changed.
		getContext().getContentResolver().notifyChange(uri, null);

		return count;
	}

	/**
	 * Owns the "aura.db" file; SQLiteOpenHelper calls onCreate when the file has no schema yet and
	 * onUpgrade when the stored version is below 91.
	 */
	private static class RingtonesOpenHelper extends SQLiteOpenHelper {
		private static final String TAG = "RingtonesOpenHelper";

		public RingtonesOpenHelper(Context context) {
			super(context, "aura.db", null,
					91);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(TAG, "Creating new tables: " + RINGTONES_TABLE_CREATE);
			db.execSQL(RINGTONES_TABLE_CREATE);
			// Seeding follows table creation in the same callback, so a newly created database is
			// filled before the first query or write uses it.
			initTable(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// A version change discards every row, including is_saved and is_favorite values
			// written through update, then recreates and reseeds the table via onCreate.
			db.execSQL(DROP_RINGTONES_TABLE);
			onCreate(db);
		}

		// Fills the table with the bundled ringtones in one transaction.
		private void initTable(SQLiteDatabase db) {
			// Ids run consecutively from 1 to 118; drawable ids repeat across entries, so one
			// image serves several ringtones, and titles are not unique either.
			Ringtone[] ringtones = new Ringtone[]{
					new Ringtone(1, R.raw.a1, R.drawable.a1, "Drums"),
					new Ringtone(2, R.raw.a2, R.drawable.a2, "Chimes"),
					new Ringtone(3, R.raw.a3, R.drawable.a3, "Step Up"),
					new Ringtone(4, R.raw.a4, R.drawable.a4, "Feel The Energy"),
					new Ringtone(5, R.raw.a5, R.drawable.a5, "Catch The Ball"),
					new Ringtone(6, R.raw.a6, R.drawable.a6, "Calming Music"),
					new Ringtone(7, R.raw.a7, R.drawable.a7, "Rhythms"),
					new Ringtone(8, R.raw.a8, R.drawable.a8, "Space"),
					new Ringtone(9, R.raw.a9, R.drawable.a9, "Trance Up"),
					new Ringtone(10, R.raw.a10, R.drawable.a10, "Lollipop"),
					new Ringtone(11, R.raw.a11, R.drawable.a11, "Single Nota"),
					new Ringtone(12, R.raw.a12, R.drawable.a12, "Cool Tone"),
					new Ringtone(13, R.raw.a13, R.drawable.a13, "Mixed"),
					new Ringtone(14, R.raw.a14, R.drawable.a14, "Power"),
					new Ringtone(15, R.raw.a15, R.drawable.a15, "Magician"),
					new Ringtone(16, R.raw.a16, R.drawable.a16, "Coming Closer"),
					new Ringtone(17, R.raw.a17, R.drawable.a17, "Instrumental"),
					new Ringtone(18, R.raw.a18, R.drawable.a18, "Increasing"),
					new Ringtone(19, R.raw.a19, R.drawable.a19, "Cool Elctro"),
					new Ringtone(20, R.raw.a20, R.drawable.a20, "Electro"),
					new Ringtone(21, R.raw.a21, R.drawable.a21, "Spaceship"),
					new Ringtone(22, R.raw.a22, R.drawable.a22, "Love Me"),
					new Ringtone(23, R.raw.a23, R.drawable.a23, "House"),
					new Ringtone(24, R.raw.a24, R.drawable.a24, "Catch"),
					new Ringtone(25, R.raw.a25, R.drawable.a25, "Clubix"),
					new Ringtone(26, R.raw.a26, R.drawable.a26, "Cool Cute"),
					new Ringtone(27, R.raw.a27, R.drawable.a27, "Digital Life"),
					new Ringtone(28, R.raw.a28, R.drawable.a28, "Excitement"),
					new Ringtone(29, R.raw.a29, R.drawable.a29, "Feel It"),
					new Ringtone(30, R.raw.a30, R.drawable.a30, "Feel The Rhythm"),
					new Ringtone(31, R.raw.a31, R.drawable.a31, "Joy"),
					new Ringtone(32, R.raw.a32, R.drawable.a32, "Relaxing"),
					new Ringtone(33, R.raw.a33, R.drawable.a33, "Soft Tone"),
					new Ringtone(34, R.raw.a34, R.drawable.a34, "Solid"),
					new Ringtone(35, R.raw.a35, R.drawable.a35, "Techno"),
					new Ringtone(36, R.raw.a36, R.drawable.a36, "Trance Bass"),
					new Ringtone(37, R.raw.a37, R.drawable.a37, "Club"),
					new Ringtone(38, R.raw.a38, R.drawable.a38, "Nice House Music"),
					new Ringtone(39, R.raw.a39, R.drawable.a39, "Heartbeats"),
					new Ringtone(40, R.raw.a40, R.drawable.a40, "Party Mode On"),
					new Ringtone(41, R.raw.a41, R.drawable.a4, "Exotic"),
					new Ringtone(42, R.raw.a42, R.drawable.a20, "Feel The Trance"),
					new Ringtone(43, R.raw.a43, R.drawable.a14, "Joyful"),
					new Ringtone(44, R.raw.a44, R.drawable.a1, "Lounge"),
					new Ringtone(45, R.raw.a45, R.drawable.a40, "Summer"),
					new Ringtone(46, R.raw.a46, R.drawable.a10, "Toxic"),
					new Ringtone(47, R.raw.a47, R.drawable.a18, "Transform"),
					new Ringtone(48, R.raw.a48, R.drawable.a27, "Calm"),
					new Ringtone(49, R.raw.a49, R.drawable.a38, "Fireworks"),
					new Ringtone(50, R.raw.a50, R.drawable.a40, "Freedom"),
					new Ringtone(51, R.raw.a51, R.drawable.a35, "Magic Bells"),
					new Ringtone(52, R.raw.a52, R.drawable.a17, "Marathon"),
					new Ringtone(53, R.raw.a53, R.drawable.a34, "Peace"),
					new Ringtone(54, R.raw.a54, R.drawable.a16, "Popular"),
					new Ringtone(55, R.raw.a55, R.drawable.a14, "Soft"),
					new Ringtone(56, R.raw.a56, R.drawable.a9, "Tension"),
					new Ringtone(57, R.raw.a57, R.drawable.a29, "Blow"),
					new Ringtone(58, R.raw.a58, R.drawable.a27, "Fictional"),
					new Ringtone(59, R.raw.a59, R.drawable.a12, "Liveable"),
					new Ringtone(60, R.raw.a60, R.drawable.a4, "Tunnel"),
					new Ringtone(61, R.raw.a61, R.drawable.a19, "Whisper"),
					new Ringtone(62, R.raw.a62, R.drawable.a20, "Wings"),
					new Ringtone(63, R.raw.a63, R.drawable.a40, "Curiosity"),
					new Ringtone(64, R.raw.a64, R.drawable.a32, "Soft Beats"),
					new Ringtone(65, R.raw.a65, R.drawable.a30, "Stop Play"),
					new Ringtone(66, R.raw.a66, R.drawable.a1, "Universe"),
					new Ringtone(67, R.raw.a67, R.drawable.a2, "Digi"),
					new Ringtone(68, R.raw.a68, R.drawable.a9, "High Tech"),
					new Ringtone(69, R.raw.a69, R.drawable.a27, "My World"),
					new Ringtone(70, R.raw.a70, R.drawable.a23, "Patience"),
					new Ringtone(71, R.raw.a71, R.drawable.a38, "Uplift"),
					new Ringtone(72, R.raw.a72, R.drawable.a39, "Excitement"),
					new Ringtone(73, R.raw.a73, R.drawable.a5, "Just Love"),
					new Ringtone(74, R.raw.a74, R.drawable.a8, "Relax"),
					new Ringtone(75, R.raw.a75, R.drawable.a29, "Soul"),
					new Ringtone(76, R.raw.a77, R.drawable.a9, "Round"),
					new Ringtone(77, R.raw.a78, R.drawable.a32, "Soft"),
					new Ringtone(78, R.raw.a79, R.drawable.a18, "Uplift"),
					new Ringtone(79, R.raw.a80, R.drawable.a24, "Wave"),
					new Ringtone(80, R.raw.a81, R.drawable.a20, "Dreamland"),
					new Ringtone(81, R.raw.a82, R.drawable.a19, "Feel It"),
					new Ringtone(82, R.raw.a83, R.drawable.a18, "Universe"),
					new Ringtone(83, R.raw.a0, R.drawable.a17, "Short"),

					new Ringtone(84, R.raw.a84, R.drawable.a38, "Come Closer"),
					new Ringtone(85, R.raw.a85, R.drawable.a39, "Dream"),
					new Ringtone(86, R.raw.a86, R.drawable.a25, "Echo"),
					new Ringtone(87, R.raw.a87, R.drawable.a28, "Fantasy"),
					new Ringtone(88, R.raw.a88, R.drawable.a30, "Shake"),
					new Ringtone(89, R.raw.a89, R.drawable.a21, "Violin"),
					new Ringtone(90, R.raw.a90, R.drawable.a35, "Again"),
					new Ringtone(91, R.raw.a91, R.drawable.a33, "Bass"),
					new Ringtone(92, R.raw.a92, R.drawable.a13, "Chilling"),
					new Ringtone(93, R.raw.a93, R.drawable.a18, "Coolness"),
					new Ringtone(94, R.raw.a94, R.drawable.a11, "Dance Slowly"),
					new Ringtone(95, R.raw.a95, R.drawable.a26, "Tension"),
					new Ringtone(96, R.raw.a96, R.drawable.a31, "Wake Up"),
					new Ringtone(97, R.raw.a97, R.drawable.a13, "Club"),
					new Ringtone(98, R.raw.a98, R.drawable.a4, "Cool"),
					new Ringtone(99, R.raw.a99, R.drawable.a14, "Dance"),
					new Ringtone(100, R.raw.a100, R.drawable.a32, "Echo"),
					new Ringtone(101, R.raw.a101, R.drawable.a17, "Love"),
					new Ringtone(102, R.raw.a102, R.drawable.a23, "Reflect"),
					new Ringtone(103, R.raw.a103, R.drawable.a20, "Bounce"),
					new Ringtone(104, R.raw.a104, R.drawable.a5, "Echo"),
					new Ringtone(105, R.raw.a105, R.drawable.a8, "House Music"),
					new Ringtone(106, R.raw.a106, R.drawable.a28, "Lets Begin"),
					new Ringtone(107, R.raw.a107, R.drawable.a32, "Rhythm"),
					new Ringtone(108, R.raw.a108, R.drawable.a30, "Beat"),
					new Ringtone(109, R.raw.a109, R.drawable.a17, "Electro"),
					new Ringtone(110, R.raw.a110, R.drawable.a12, "Rising"),
					new Ringtone(111, R.raw.a111, R.drawable.a1, "Sizzling"),


					new Ringtone(112, R.raw.a112, R.drawable.a19, "Boomix", true),
					new Ringtone(113, R.raw.a113, R.drawable.a3, "Fireworks", true),
					new Ringtone(114, R.raw.a114, R.drawable.a9, "Message", true),
					new Ringtone(115, R.raw.a115, R.drawable.a31, "Powder", true),
					new Ringtone(116, R.raw.a116, R.drawable.a13, "Summer", true),
					new Ringtone(117, R.raw.a117, R.drawable.a11, "Talk To Me", true),
					new Ringtone(118, R.raw.a118, R.drawable.a10, "Tension", true)
			};


			// If an SQLException escapes the loop, setTransactionSuccessful is skipped and
			// endTransaction rolls back every row inserted so far, leaving the table empty.
			try {
				db.beginTransaction();
				// One ContentValues is reused for all rows and cleared after each insert;
				// is_playing is never put, so it stays null in seeded rows.
				ContentValues values = new ContentValues(RingtoneProviderMetaData.RingtoneTableMetaData.PROJECTION.length);
				for (Ringtone ringtone : ringtones) {
					values.put("_id", ringtone.getId());
					values.put("raw_id", ringtone.getRingtoneId());
					values.put("image_id", ringtone.getImageId());
					values.put("is_saved", INIT_SAVED);
					values.put("name", ringtone.getTitle());
					values.put("is_favorite", INIT_FAVORITE);
					// is_new comes from the Ringtone itself, whereas is_saved and is_favorite use
					// the fixed seed values.
					values.put("is_new", ringtone.isNewId());

					db.insert("ringtones",
							"_id", values);

					if (ringtone.getId() == 1) {
						Log.e("1111", ringtone.toString());
					}
					values.clear();
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(TAG, "Cannot initialize the ringtones table.");
			} finally {
				db.endTransaction();
			}
		}

		private static final String DROP_RINGTONES_TABLE = " DROP TABLE IF EXISTS ringtones";
		/**
		 * _id is the primary key, so inserting an id that already exists fails; the flag columns
		 * are plain INTEGERs with no defaults, so any column not supplied on insert is null.
		 */
		private static final String RINGTONES_TABLE_CREATE =
				" CREATE TABLE IF NOT EXISTS ringtones (_id"
						+ " INTEGER NOT NULL,raw_id INTEGER,image_id INTEGER,"
						+ "is_saved INTEGER,name TEXT,"
						+ "is_favorite INTEGER,is_playing INTEGER,"
						+ "is_new INTEGER,"
						+ " PRIMARY KEY ( _id ),"
						+ " UNIQUE ( _id ))";
	}

	static {
		// Anything not added below matches as NO_MATCH; "#" matches only a numeric segment and "*"
		// any text, so ".../ringtones/filter" without text and ".../ringtones/abc" both match
		// nothing.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher
				.addURI("com.privelor.ringtones.auratrance.provider.ringtone", "ringtones", RINGTONES);
		sUriMatcher
				.addURI("com.privelor.ringtones.auratrance.provider.ringtone", "ringtones/#", RINGTONE_ID);
		sUriMatcher.addURI("com.privelor.ringtones.auratrance.provider.ringtone",
				"ringtones/filter/*",
				RINGTONE_FILTER);
	}
}
