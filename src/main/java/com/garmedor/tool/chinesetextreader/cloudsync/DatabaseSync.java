/*
 * Merges the rows of a downloaded cloud copy of a database into the local copy. sync reads both
 * stores' rows as id, name and timestamp, then walks the two lists together by name, inserting,
 * updating or removing local rows through the SyncStore calls. compareItems picks each action from
 * the names, the timestamps, lastSync and cutoff. setLastSync and setCutoff must be called before
 * sync, since both thresholds feed those rules.
 */
package com.garmedor.tool.chinesetextreader.cloudsync;

import android.database.Cursor;
import android.util.Log;

import com.app.base.ResultCallback;

import java.io.File;
import java.util.ArrayList;

public class DatabaseSync {
    private SyncStore localStore;
    private SyncStore cloudStore;
    /**
     * Both thresholds are compared with item timestamps, so they must be in the same unit;
     * CloudSyncTask passes seconds.
     */
    private long lastSync;
    private long cutoff;
    private String log;
    private String dbDir;

    public DatabaseSync(SyncStore localStore, SyncStore cloudStore,
                        long lastSync, String dbDir) {
        this.localStore = localStore;
        this.cloudStore = cloudStore;
        this.dbDir = dbDir;
        this.lastSync = lastSync;
    }

    private class SyncItem {
        public double timestamp;
        public int id;
        public String name;

        public SyncItem(int id, String name, double timestamp) {
            this.timestamp = timestamp;
            this.id = id;
            this.name = name;
        }
    }

    // 0/2: same name (2 = cloud item is newer); 1/-2: item only in cloud
    // (1 = changed after last sync); 3/-1: item only local (3 = not older than the cloud file)
    private int compareItems(SyncItem localItem, SyncItem cloudItem) {
        if (localItem.name.equals(cloudItem.name)) {
            if (localItem.timestamp >= cloudItem.timestamp) return 0;
            else if (localItem.timestamp < cloudItem.timestamp) return 2;
            return 0;
        } else if (cloudItem.name.compareTo(localItem.name) < 0) {
            if (cloudItem.timestamp > lastSync) return 1;
            return -2;
        } else {
            // A local name that sorts first has no cloud match; it is kept when it is at least as
            // new as the cloud file (cutoff) and removed otherwise.
            if (localItem.timestamp >= cutoff) return 3;
            return -1;
        }
    }

    private ArrayList<SyncItem> readItems(Cursor cursorAll) {
        ArrayList<SyncItem> items = new ArrayList<>();
        // Columns are read by position as id, name, timestamp, so queryAll must return them in
        // that order.
        cursorAll.moveToFirst();

        for (int i = 0; i < cursorAll.getCount(); i++) {
            items.add(new SyncItem(cursorAll.getInt(0), cursorAll.getString(1),
                    cursorAll.getDouble(2)));
            cursorAll.moveToNext();
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursorAll.close();
        return items;
    }

    public void sync(ResultCallback callback) {
        log = "";
        ArrayList<SyncItem> localItems;
        ArrayList<SyncItem> cloudItems;

        // Both lists are read in full before any write, so writes made during the merge do not
        // change what is compared.
        localStore.open();
        localItems = readItems(localStore.queryAll());
        localStore.close();

        cloudStore.open();
        cloudItems = readItems(cloudStore.queryAll());
        cloudStore.close();

        int localEnd = localItems.size();
        int cloudEnd = cloudItems.size();
        log += "Summary (" + getDatabaseName() + "): local=" + localEnd +
                "; cloud=" + cloudEnd + "\n";

        int localIndex = 0;
        int cloudIndex = 0;

        localStore.beginTransaction();
        cloudStore.open();

        // The walk needs both lists sorted by name in ascending order; otherwise matching names
        // would not meet.
        while (localIndex < localEnd && cloudIndex < cloudEnd) {
            switch (compareItems(localItems.get(localIndex),
                    cloudItems.get(cloudIndex))) {
                case 1:
                    localStore.insertItem(cloudItems.get(cloudIndex).id, cloudStore);
                    cloudIndex++;
                    break;
                // Case 0 falls through to advance both indexes and keeps the local row; case -1
                // falls through to step past the removed row.
                case 0:
                    localIndex++;
                case -2:
                    cloudIndex++;
                    break;
                case -1:
                    localStore.removeItem(localItems.get(localIndex).id);
                case 3:
                    localIndex++;
                    break;
                case 2:
                    localStore.updateItem(cloudItems.get(cloudIndex).id, cloudStore);
                    localIndex++;
                    cloudIndex++;
                    break;
            }
        }
        // Local rows left after the cloud list ends are removed only when older than lastSync:
        // with lastSync 100, a row at 90 is removed and one at 120 is kept.
        while (localIndex < localEnd) {
            if (lastSync > localItems.get(localIndex).timestamp) {
                localStore.removeItem(localItems.get(localIndex).id);
            }
            localIndex++;
        }
        // Cloud rows left after the local list ends are inserted only when they changed after
        // lastSync.
        while (cloudIndex < cloudEnd) {
            if (lastSync < cloudItems.get(cloudIndex).timestamp) {
                localStore.insertItem(cloudItems.get(cloudIndex).id,
                        cloudStore);
            }
            cloudIndex++;
        }
        localStore.close();
        cloudStore.close();

        Log.d("CTR_CLOUD_SYNC_LOG_DB", log);

        // The result is 0 whenever the merge reaches its end.
        callback.onResult(0);
    }

    public String getDatabaseName() {
        return localStore.getDatabaseName();
    }

    public File getLocalDbFile() {
        String path = dbDir + localStore.getDatabaseName();
        return new File(path);
    }

    /**
     * CloudSyncTask renames the extracted download to this path before sync opens the cloud store.
     */
    public File getCloudDbFile() {
        String path = dbDir + cloudStore.getDatabaseName();
        return new File(path);
    }

    public void setCutoff(long cutoff) {
        this.cutoff = cutoff;
    }

    public void setLastSync(long lastSync) {
        this.lastSync = lastSync;
    }

    public interface SyncStore {
        String getDatabaseName();

        Cursor queryAll();

        Cursor queryItem(int id);

        void beginTransaction();

        void updateItem(int id, SyncStore localStore);

        void removeItem(int id);

        void insertItem(int id, SyncStore localStore);

        void open();

        void close();
    }
}
