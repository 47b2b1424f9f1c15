/*
 * Checks the merge of DatabaseSync with two in-memory stores that log the insert, update and
 * remove calls made on the local side, and the row copies of TextListDao and StatsDatabase against
 * Robolectric's SQLite. The merge tests feed rows in name order, set the last sync time and the
 * cutoff, run one sync and compare the local log with the expected calls. The copy tests fill a
 * cloud store, have the local store insert or update from it, and compare rows column by column
 * past the first.
 */
package com.garmedor.tool.chinesetextreader.cloudsync;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.TextListDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** DatabaseSync's merge rules, and the stores' copies of a row from the other store. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncTest {

    /** A store of (id, name, timestamp) rows, sorted by name, that records what the merge does. */
    private static class Store implements DatabaseSync.SyncStore {
        /**
         * Rows are served in the order row() adds them, so tests must add them by name to keep the
         * order the class comment promises.
         */
        final MatrixCursor rows = new MatrixCursor(new String[]{"id", "name", "ts"});
        final List<String> done = new ArrayList<>();

        Store row(int id, String name, long ts) {
            rows.addRow(new Object[]{id, name, ts});
            return this;
        }

        public String getDatabaseName() { return "store"; }
        /**
         * Rewinds before returning, so every queryAll call reads from the first row even though
         * the same cursor object is handed out each time.
         */
        public Cursor queryAll() { rows.moveToPosition(-1); return rows; }
        public Cursor queryItem(int id) { return null; }
        public void beginTransaction() { }
        /**
         * Records the id it is given, so an update of local from cloud logs the cloud row's id (11
         * in the first test).
         */
        public void updateItem(int id, DatabaseSync.SyncStore from) { done.add("update " + id); }
        public void removeItem(int id) { done.add("remove " + id); }
        public void insertItem(int id, DatabaseSync.SyncStore from) { done.add("insert " + id); }
        public void open() { }
        public void close() { }
    }

    /**
     * Only the local store's log is returned, so each test checks what the sync writes to the
     * local side and nothing of the cloud side's log.
     */
    private static List<String> merge(Store local, Store cloud, long lastSync, long cutoff) {
        DatabaseSync sync = new DatabaseSync(local, cloud, 0, "/unused/");
        sync.setLastSync(lastSync);
        sync.setCutoff(cutoff);
        // The callback is empty and the log is read as soon as sync returns, so these tests rely
        // on the merge having run by then.
        sync.sync(result -> { });
        return local.done;
    }

    @Test
    public void aNameInBothStoresTakesTheNewerCopy() {
        Store local = new Store().row(1, "a", 100).row(2, "b", 300).row(3, "c", 200);
        Store cloud = new Store().row(11, "a", 150).row(12, "b", 250).row(13, "c", 200);
        // a: cloud 150 beats local 100, so local takes cloud row 11; b: local 300 is newer, so
        // local is left alone; c: both 200, nothing changes.
        assertEquals(List.of("update 11"), merge(local, cloud, 50, 500));
    }

    @Test
    public void aCloudOnlyItemIsAddedWhenChangedSinceTheLastSync() {
        Store local = new Store().row(1, "m", 100);
        Store cloud = new Store().row(11, "a", 150).row(12, "b", 90).row(13, "m", 100).row(14, "x", 120).row(15, "y", 80);
        // With last sync 100, a at 150 and x at 120 are inserted, b at 90 and y at 80 are not, and
        // m, in both stores with equal times, is untouched.
        assertEquals(List.of("insert 11", "insert 14"), merge(local, cloud, 100, 500));
    }

    @Test
    public void aLocalOnlyItemStaysWhenNewerThanTheCloudFileOrTheLastSync() {
        Store local = new Store().row(1, "a", 400).row(2, "b", 300).row(3, "m", 10).row(4, "x", 20).row(5, "y", 200);
        Store cloud = new Store().row(13, "m", 10);
        // Expected: b at 300 and x at 20 go; a at 400, past the cutoff of 350, stays, as do m,
        // held by both, and y at 200.
        assertEquals(List.of("remove 2", "remove 4"), merge(local, cloud, 100, 350));
    }

    /**
     * Every column gets a value tied to the title, so a whole-row comparison notices any column
     * the copy leaves out or keeps stale.
     */
    private static ContentValues text(String title, String publicId, long ts) {
        ContentValues v = new ContentValues();
        v.put("text_title", title);
        v.put("text_plain", title + " plain");
        v.put("text_html", "<a>" + title + "</a>");
        v.put("text_html_with_tone", "<a>" + title + "</a><sub>1</sub>");
        v.put("text_html_version", 6);
        v.put("text_hit_list", ";3;");
        v.put("text_html_last_computed", 7);
        v.put("text_tone_last_computed", 5);
        v.put("text_finished", 501);
        v.put("text_vocabulary", ";书;");
        v.put("text_id_public", publicId);
        v.put("text_timestamp_update", ts);
        return v;
    }

    private static List<String> all(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            // Starts at column 1, so two rows that differ only in the first column compare equal;
            // a null column reads as "null".
            for (int i = 1; i < c.getColumnCount(); i++) b.append(c.getString(i)).append('|');
            rows.add(b.toString());
        }
        // Closes the cursor, so each cursor can be passed in only once.
        c.close();
        return rows;
    }

    @Test
    public void aTextIsCopiedWholeAndUpdatedByItsPublicId() {
        Context ctx = RuntimeEnvironment.getApplication();
        android.database.sqlite.SQLiteDatabase cloudDb = ctx.openOrCreateDatabase("textlist_cloud", 0, null);
        cloudDb.close();
        TextListDao cloud = new TextListDao(ctx, true);
        TextListDao local = new TextListDao(ctx);
        cloud.beginTransaction();
        local.beginTransaction();
        // Taking local id 1 here puts the copy at id 2, which the later getText("2") and
        // queryField("1") depend on.
        local.insertText("other", "other", "", "");
        int cloudId = (int) ctx.openOrCreateDatabase("textlist_cloud", 0, null).insert("textlist", null, text("t", "pub", 900));

        local.insertItem(cloudId, cloud);
        List<String> copied = all(local.getText("2"));
        assertEquals(all(cloud.getText(String.valueOf(cloudId))), copied);

        // The null where clause rewrites every cloud row; the title changes but the public id
        // stays "pub", so updateItem has to find the local copy by that id.
        ctx.openOrCreateDatabase("textlist_cloud", 0, null).update("textlist", text("t2", "pub", 950), null, null);
        local.updateItem(cloudId, cloud);
        assertEquals(all(cloud.getText(String.valueOf(cloudId))), all(local.getText("2")));
        // Row 1 keeps its title, so the update touched only the copy.
        assertEquals("other", local.queryField("1", "text_title"));
        local.close();
        cloud.close();
    }

    @Test
    public void aWordIsCopiedWithItsDatesAndRatingAndUpdatedByItsName() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        new DictionaryManager(ctx).createDictionary(DictionaryManager.TYPE_MANDARIN);
        StatsDatabase cloud = new StatsDatabase(ctx, true);
        StatsDatabase local = new StatsDatabase(ctx);
        cloud.beginTransaction();
        local.beginTransaction();
        local.addOrUpdateRating("我", 20);
        local.addOrUpdateRating("中文", 80);
        cloud.addOrUpdateRating("學習", 60);
        cloud.addOrUpdateRating("我", 40);

        // Cloud row 1 is 學習, added first; its copy becomes local row 3, after 我 and 中文.
        local.insertItem(1, cloud);
        assertEquals(all(cloud.queryItem(1)), all(local.queryItem(3)));
        // Cloud row 2 is 我 at 40; local 我 is row 1, so it is matched by the word, not the id, and
        // takes the rating.
        local.updateItem(2, cloud);
        assertEquals(40, local.findWord("我").getRating());
        assertEquals(80, local.findWord("中文").getRating());
        // Still three words: the update added no second 我.
        assertEquals(3, local.queryAllWords().size());
        local.close();
        cloud.close();
    }
}
