/*
 * Keeps per-word reading statistics (hit count, first and last hit time, rating and dictionary
 * frequency) in an SQLite table named stats. The table sits in either a local or a cloud database
 * file, and the SyncStore methods expose its rows to the sync code. Callers must call open() or
 * beginTransaction() before any query, and close() balances open() through a counter. Words
 * missing from the table are looked up in a DictionaryManager, which must be opened with
 * openDictionary() before findWord can fall back to it; the add-or-update methods do this
 * themselves.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.garmedor.tool.chinesetextreader.cloudsync.DatabaseSync.SyncStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class StatsDatabase implements SyncStore {

	/**
	 * Selects the database file, "stats_cloud" or "stats". getDatabaseName() reports the same name.
	 */
	private boolean cloud = false;

	/**
	 * Local schema at version 5: onCreate builds the full current table, while onUpgrade adds the
	 * later columns to older files.
	 */
	private static class StatsHelper extends SQLiteOpenHelper {

		StatsHelper(final Context context) {
			super(context, "stats", null, 5);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("create table stats "
					+ "   ( stats_id integer primary key autoincrement, "
					+ "     stats_word_smplified text not null, "
					+ "    stats_hit_count integer not null, "
					+ "    stats_first_hit date not null, "
					+ "    stats_last_hit date not null, "
					+ "    stats_word_traditional text, "
					+ "    stats_word_frequency integer, "
					+ "    stats_word_rating integer, "
					+ "    stats_timestamp_update DATETIME);");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase _db, final int _oldVersion,
				final int _newVersion) {
			// These checks are cumulative, not exclusive, so a version 1 file gets all four added
			// columns and a version 3 file gets only the rating and the update timestamp.
			if (_oldVersion < 2) {
				// Add the traditional and frequency fields to the existing table.
				_db.execSQL("ALTER TABLE stats ADD COLUMN  stats_word_traditional text;");
				_db.execSQL("ALTER TABLE stats ADD COLUMN  stats_word_frequency integer;");
			}
			if (_oldVersion < 4) {
				_db.execSQL("ALTER TABLE stats ADD COLUMN  stats_word_rating integer;");
			}
			if (_oldVersion < 5) {
				_db.execSQL("ALTER TABLE stats ADD COLUMN  stats_timestamp_update DATETIME;");
			}
		}
	}

	/**
	 * Same table as StatsHelper, but the file is only ever created at version 5, so there is
	 * nothing to migrate.
	 */
	private static class CloudStatsHelper extends SQLiteOpenHelper {

		CloudStatsHelper(final Context context) {
			super(context, "stats_cloud", null, 5);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL("create table stats "
					+ "   ( stats_id integer primary key autoincrement, "
					+ "     stats_word_smplified text not null, "
					+ "    stats_hit_count integer not null, "
					+ "    stats_first_hit date not null, "
					+ "    stats_last_hit date not null, "
					+ "    stats_word_traditional text, "
					+ "    stats_word_frequency integer, "
					+ "    stats_word_rating integer, "
					+ "    stats_timestamp_update DATETIME);");
		}

		@Override
		public void onUpgrade(final SQLiteDatabase _db, final int _oldVersion,
				final int _newVersion) {
			// Nothing to do
		}
	}

	private final Context context;
	private SQLiteOpenHelper helper;
	/**
	 * Number of open() calls not yet balanced by close(); the handle is fetched only on the first
	 * call, and the helper is closed when the count drops below one.
	 */
	private int openCount;
	/**
	 * Set by open() or beginTransaction(); every query and write below uses it, so one of those
	 * must run first.
	 */
	private SQLiteDatabase database;
	/**
	 * Non-null only between openDictionary() and closeDictionary(); findWord reads it when the
	 * stats table has no match.
	 */
	DictionaryManager dictionary;

	public StatsDatabase(final Context _ctx) {
		cloud = false;
		context = _ctx;
		openCount = 0;
		initHelper();
	}

	/**
	 * Must run after cloud is set, since the flag picks which helper and which file are used.
	 */
	private void initHelper() {

		helper = cloud ? new CloudStatsHelper(context) : new StatsHelper(
				context);
	}

	/**
	 * openCount is not assigned here and keeps its default of 0.
	 */
	public StatsDatabase(final Context _ctx, final boolean _cloud) {
		cloud = _cloud;
		context = _ctx;
		initHelper();
	}

	/**
	 * Returns the row with this id, with columns in the order insertItem and updateItem read back
	 * by index: 0 id, 1 simplified, 2 traditional, 3 frequency, 4 hit count, 5 first hit, 6 last
	 * hit, 7 rating, 8 update timestamp.
	 */
	@Override
	public Cursor queryItem(final int rowId) {
		return database.query("stats", new String[] { "stats_id",
				"stats_word_smplified",
				"stats_word_traditional", "stats_word_frequency",
				"stats_hit_count", "stats_first_hit", "stats_last_hit",
				"stats_word_rating", "stats_timestamp_update" }, "stats_id" + "='" + rowId
				+ "'", null, null, null, "stats_id");

	}

	/**
	 * Matches the word as either its simplified or its traditional form; with several matches, the
	 * lowest stats_id wins. If the table has no match, it builds a WordStat from the first exact
	 * dictionary match, with stat id -1, hit count 0, rating 0 and the current time as last hit.
	 * It returns null when neither source has the word.
	 */
	public WordStat findWord(final String word) {
		WordStat stat = null;
		Cursor c = database.query("stats", new String[] {
				"stats_id", "stats_word_smplified",
				"stats_word_traditional", "stats_word_frequency",
				"stats_hit_count", "stats_last_hit", "stats_word_rating" },
				"stats_word_smplified=? OR stats_word_traditional=?",
				new String[] { word, word },
				null, null, "stats_id");

		if (c.getCount() > 0) {
			c.moveToFirst();
			stat = new WordStat();
			stat.setStatId(c.getLong(0));
			stat.setSimplified(c.getString(1));
			stat.setTraditional(c.getString(2));
			stat.setFrequency(c.getInt(3));
			stat.setHitCount(c.getInt(4));
			stat.setLastHit(c.getString(5));
			stat.setRating(c.getInt(6));
		} else {
			// The first cursor is closed here because c is reassigned; the close after the branch
			// covers whichever cursor is current.
			c.close();
			// Requires openDictionary() beforehand, as dictionary is otherwise null.
			c = dictionary.queryWords(word, DictionaryManager.MODE_SEARCH_EXACT);
			if (c.getCount() > 0) {
				c.moveToFirst();
				stat = new WordStat();				
				stat.setStatId(-1);
				stat.setSimplified(c.getString(1));
				stat.setTraditional(c.getString(2));
				stat.setFrequency(c.getInt(5));
				stat.setHitCount(0);
				stat.setRating(0);
				SimpleDateFormat fmt = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date d = new Date();
				String dstring = fmt.format(d);
				stat.setLastHit(dstring);
			}
		}
		c.close();

		return stat;
	}

	@Override
	public String getDatabaseName() {

		return cloud ? "stats_cloud" : "stats";
	}

	@Override
	public void insertItem(final int rowId, final SyncStore syncStore) {
		final Cursor cur = syncStore.queryItem(rowId);
		cur.moveToFirst();
		final ContentValues values = new ContentValues();
		values.put("stats_word_smplified", cur.getString(1));
		values.put("stats_word_traditional", cur.getString(2));
		values.put("stats_word_frequency", cur.getInt(3));
		values.put("stats_hit_count", cur.getInt(4));
		values.put("stats_first_hit", cur.getString(5));
		values.put("stats_last_hit", cur.getString(6));
		values.put("stats_word_rating", cur.getInt(7));
		// Read as a double, so the whole-second values written elsewhere as longs carry across
		// unchanged.
		values.put("stats_timestamp_update", cur.getDouble(8));
		cur.close();

		database.insert("stats", null, values);

	}

	public void updateWord(final int wordId, final String simplified,
			final String traditional, final int frequency) {

		final ContentValues args = new ContentValues();
		args.put("stats_word_smplified", simplified);
		args.put("stats_word_traditional", traditional);
		args.put("stats_word_frequency", frequency);
		// Seconds since the epoch, the unit every write in this class uses for the update
		// timestamp.
		args.put("stats_timestamp_update", System.currentTimeMillis() / 1000);

		// Zero rows changed means no stat has that id, and this is only logged.
		if (database.update("stats", args, "stats_id" + "=" + wordId, null) == 0) {
			Log.d("CTR_STATS_DB", "Stat not updated: " + wordId);
		}
	}

	
	/**
	 * Sets the rating of an existing stat. If the word is only in the dictionary, it inserts a new
	 * stat with hit count 1 and that rating; a word unknown to both sources is ignored.
	 */
	public void addOrUpdateRating(final String simplified, final int rating) {
		// Check if a stat with the specified word exists, update / insert into db if nec.
		openDictionary();
		WordStat stats = findWord(simplified);
		closeDictionary();
		
		if (stats == null) {
			// we got nothing, this means we don't have this word in our dic
			// so return without any add/update
			return;
		} else {
			// The dictionary fallback in findWord always has hit count 0, so this test separates
			// rows already in the table from words still to be added.
			if (stats.getHitCount() > 0) {
				// if hit count is > 0, then we have that word already
				final ContentValues values = new ContentValues();
				values.put("stats_word_rating", rating);
				values.put("stats_timestamp_update", System.currentTimeMillis() / 1000);

				database.update("stats", values, "stats_id" + "=" + stats.getStatId(), null);
				Log.d("CTR_STATS_DB", "Word Updated in the Stats.");

			} else {
				// we don't have this word in the stats, add this word
				Log.d("CTR_STATS_DB", "Add a word to the statistics: " + simplified);
				
				final ContentValues values = new ContentValues();
				values.put("stats_word_smplified", stats.getSimplified());
				values.put("stats_word_traditional", stats.getTraditional());
				values.put("stats_word_frequency", stats.getFrequency());
				values.put("stats_hit_count", 1);
				values.put("stats_word_rating", rating);

				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = new Date();
				String dstring = fmt.format(d);

				// SQLite column names are case-insensitive, so these upper-case keys fill
				// stats_first_hit and stats_last_hit.
				values.put("STATS_FIRST_HIT", dstring);
				values.put("STATS_LAST_HIT", dstring);
				values.put("stats_timestamp_update", System.currentTimeMillis() / 1000);

				database.insert("stats", null, values);
			}
		}
	}

	/**
	 * True when at least one row was removed; an id with no row gives false.
	 */
	public boolean deleteStat(final long rowIndex) {
		return database.delete("stats", "stats_id" + "=" + rowIndex, null) > 0;
	}

	/**
	 * Only id, traditional form and update timestamp, ordered by traditional form.
	 */
	@Override
	public Cursor queryAll() {
		return database.query("stats", new String[] {
				"stats_id", "stats_word_traditional",
				"stats_timestamp_update" }, null, null, null, null,
				"stats_word_traditional");
	}

	/**
	 * Takes a raw where clause, or null for all rows, and maps each row to a WordStat; the column
	 * order differs from queryItem, so frequency is index 6 here.
	 */
	public ArrayList<WordStat> queryWords(final String where) {
		final ArrayList<WordStat> result = new ArrayList<WordStat>();
		final Cursor c = database.query("stats", new String[] {
				"stats_id", "stats_word_smplified", "stats_word_traditional",
				"stats_hit_count", "stats_first_hit", "stats_last_hit",
				"stats_word_frequency", "stats_word_rating" }, where, null, null,
				null, where);
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			WordStat s = new WordStat();
			s.setStatId(c.getInt(0));
			s.setSimplified(c.getString(1));
			s.setTraditional(c.getString(2));

			// A row from a version 1 database has no frequency yet; getInt reads it as 0.
			s.setFrequency(c.getInt(6));

			// Hit count is read as text and parsed; the column is declared not null, so every row
			// has a value.
			s.setHitCount(Integer.parseInt(c.getString(3)));

			s.setFirstHit(c.getString(4));
			s.setLastHit(c.getString(5));
			s.setRating(c.getInt(7));
			// The loop count, not the result of moveToNext, bounds the walk over the cursor.
			c.moveToNext();
			result.add(s);
		}
		c.close();
		return result;
	}


	/**
	 * A removal from sync maps to deleteStat, and its boolean result is dropped.
	 */
	@Override
	public void removeItem(final int rowId) {
		deleteStat(rowId);
	}

	/**
	 * Overwrites every column except id and first hit with the other store's values. Every row
	 * whose traditional form matches is updated, and nothing changes if none matches.
	 */
	@Override
	public void updateItem(final int rowId, final SyncStore syncStore) {
		final Cursor cur = syncStore.queryItem(rowId);
		cur.moveToFirst();
		final ContentValues values = new ContentValues();
		values.put("stats_word_smplified", cur.getString(1));
		values.put("stats_word_traditional", cur.getString(2));
		values.put("stats_word_frequency", cur.getInt(3));
		values.put("stats_hit_count", cur.getInt(4));
		values.put("stats_last_hit", cur.getString(6));
		values.put("stats_word_rating", cur.getInt(7));
		values.put("stats_timestamp_update", cur.getDouble(8));
		// Matched by the traditional form, the name the sync compares, since the ids of two
		// stores differ.
		database.update("stats", values, "stats_word_traditional=?", new String[] { cur.getString(2) });
		cur.close();

	}

	/**
	 * Adds hits to an existing stat's count and refreshes its last hit time; for example, a count
	 * of 3 with hits 2 becomes 5. A word found only in the dictionary is inserted with hit count 1
	 * and rating 0, whatever hits is.
	 */
	public void addOrUpdateHitCount(final String word, final int hits) {
		// Check if a stat with the specified word exists, update / insert into db if nec.
		openDictionary();
		WordStat stats = findWord(word);
		closeDictionary();

		if (stats == null) {
			// the word is not in the dictionary, nothing to add or update
			return;
		} else {
			if (stats.getHitCount() > 0) {
				// the word is already in the stats, increase its hit count
				final ContentValues values = new ContentValues();
				values.put("stats_hit_count", stats.getHitCount() + hits);
				values.put("STATS_LAST_HIT", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
				values.put("stats_timestamp_update", System.currentTimeMillis() / 1000);

				database.update("stats", values, "stats_id" + "=" + stats.getStatId(), null);
				Log.d("CTR_STATS_DB", "Word Updated in the Stats.");

			} else {
				// we don't have this word in the stats, add this word
				Log.d("CTR_STATS_DB", "Add a word to the statistics: " + word);

				final ContentValues values = new ContentValues();
				values.put("stats_word_smplified", stats.getSimplified());
				values.put("stats_word_traditional", stats.getTraditional());
				values.put("stats_word_frequency", stats.getFrequency());
				values.put("stats_word_rating", 0);
				values.put("stats_hit_count", 1);

				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				Date d = new Date();

				values.put("stats_first_hit", fmt.format(d));
				values.put("stats_last_hit", fmt.format(d));
				values.put("stats_timestamp_update", System.currentTimeMillis() / 1000);

				database.insert("stats", null, values);
			}
		}
	}

	/**
	 * Fetches a writable handle without touching openCount; it does not call
	 * SQLiteDatabase.beginTransaction.
	 */
	@Override
	public void beginTransaction() {
		database = helper.getWritableDatabase();
	}

	/**
	 * True when at least one row with exactly this rating was removed.
	 */
	public boolean deleteByRating(final int rating) {
		return database.delete("stats", "stats_word_rating" + "=" + rating,
				null) > 0;
	}

	public boolean deleteBySimplified(final String simplified) {
		return database.delete("stats", "stats_word_smplified=?",
				new String[] { simplified }) > 0;
	}

	/**
	 * Only the first unbalanced call fetches the handle; later calls just increase the count.
	 */
	@Override
	public void open() {
		if (openCount < 1) {
			database = helper.getReadableDatabase();
		}
		openCount++;
	}

	/**
	 * Closing the helper also closes the handle it gave out, so no query may follow until the next
	 * open() or beginTransaction().
	 */
	@Override
	public void close() {
		openCount--;
		if (openCount < 1) {
			helper.close();
		}

	}

	/**
	 * Creates a new DictionaryManager on each call; pair it with closeDictionary(), which closes
	 * it and clears the field.
	 */
	public void openDictionary() {
		dictionary = new DictionaryManager(context);
		dictionary.open();

	}

	public void closeDictionary() {
		dictionary.close();
		dictionary = null;
	}
	

	public ArrayList<WordStat> queryAllWords() {
		
		return queryWords(null);
	}

	/**
	 * Picks one stat at random, with equal odds, among rows whose rating falls in the range set in
	 * preferences, scaled by 20. It fills the word's translation with the dictionary entries for
	 * its traditional form, and returns null when no row matches.
	 */
	public static WordStat pickRandomWord(final Context context) {
		
		// The bounds are widened by one and compared strictly, so preference values 2 and 4 select
		// ratings 40 through 80 inclusive.
		final int minRating = AppPreferences.getWotdFilterRatingMin(context) * 20 - 1;
		final int maxRating = AppPreferences.getWotdFilterRatingMax(context) * 20 + 1;

		final StatsDatabase statsDb = new StatsDatabase(context);
		statsDb.beginTransaction();
		Log.d("CTR_STATS_DB", "stats_word_rating<=" + maxRating + " AND stats_word_rating>=" + minRating);
		final String where = "stats_word_rating" + "<" + maxRating + " AND stats_word_rating" + ">" + minRating;
		ArrayList<WordStat> words = statsDb.queryWords(where);
		if (words.size() == 0) {
			statsDb.close();
			return null;
		} else {
			final Random rand = new Random();
			WordStat word = words.get(rand.nextInt(words.size()));
			// The stats database is closed before the dictionary is opened, so only one is held at
			// a time.
			statsDb.close();
			
			// also add examples for the newly selected word.....
			String examples = "";
			DictionaryManager dictionary = new DictionaryManager(context);
			dictionary.open();
			// Each exact match adds one line built from dictionary columns 3 and 4; with no match,
			// the translation stays an empty string.
			Cursor srcWords = dictionary.queryWords(word.getTraditional(), DictionaryManager.MODE_SEARCH_EXACT);
			// Add all examples to the details
			if (srcWords != null) {
				if (srcWords.getCount() > 0) {
					srcWords.moveToFirst();
					for (int i = 0; i < srcWords.getCount(); i++) {
						examples += "[" + srcWords.getString(3) + "] " + srcWords.getString(4) + "\n";
						srcWords.moveToNext();
					}
				}
				srcWords.close();
			}			
			dictionary.close();
			
			word.setTranslation(examples);
			
			return word;
		}
	}

}
