package com.garmedor.tool.chinesetextreader.cloudsync;

import android.content.Context;
import android.util.Log;

import com.app.base.ResultCallback;
import com.c.a.drive.DriveHelper;
import com.c.a.zip.ZipCompressor;
import com.c.a.zip.ZipExtractor;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.Date;

/**
 * Syncs one DatabaseSync source with a single "<database>.zip" in the Drive app data folder. The
 * steps run as INIT, then FILE_SEEKED, then either DOWNLOADED, DOWNLOAD_APPLIED, CLOUD_DELETED and
 * UPLOADED (a failed download ends the round there, the cloud file kept), or CLOUD_DELETED and
 * UPLOADED when the cloud file holds nothing new, or straight to UPLOADED when there is none.
 */
public class CloudSyncTask {
    private DatabaseSync syncer;
    private DriveHelper driveClient;
    private long lastSync;
    private long cloudModified;
    private PublishSubject<Integer> status;
    private String zipPath;
    private String tmpDir;
    private String fileId;
    private Context context;
    private static String TAG = "CTR_CLOUD_SYNC_ITEM";

    public CloudSyncTask(DatabaseSync syncer, DriveHelper driveClient,Context context) {
        this.syncer = syncer;
        this.context = context;
        this.driveClient = driveClient;
        this.tmpDir = context.getFilesDir() + "/tmp/";
        if (!new File(tmpDir).exists()) new File(tmpDir).mkdirs();
        // The zip name is tied to the database: database "A" uses "<files>/tmp/A.zip". The same
        // title is searched for in the cloud.
        this.zipPath = new File(tmpDir + syncer.getDatabaseName() + ".zip").
                getPath();
    }

    private void checkCloud() {
        // lastSync and cutoff must reach the syncer before sync() merges, because its rules
        // compare item timestamps with both. The items' timestamps are in seconds, so both are
        // handed on in seconds.
        lastSync = CloudSyncPrefs.getLastSync(context, syncer.getDatabaseName());
        syncer.setLastSync(lastSync / 1000);
        driveClient.listChildren("appDataFolder", new DriveHelper.DriveListener() {
            @Override
            public void onComplete(int number) {
                status.onNext(STATUS_FILE_SEEKED);
            }

            @Override
            public void onFileFound(com.google.api.services.drive.model.File file, int i) {
                if (file.getTitle().equals(syncer.getDatabaseName() + ".zip")) {
                    fileId = file.getId();
                    // The created date is compared with lastSync to decide whether to download,
                    // and it also becomes the cutoff for local-only items.
                    cloudModified = file.getCreatedDate().getValue();
                    syncer.setCutoff(cloudModified / 1000);
                }
            }
        });
    }

    private void download() {
        // The old zip is removed first so a stale file from an earlier round is not left in place.
        if (new File(zipPath).exists()) new File(zipPath).delete();
        driveClient.downloadFile(fileId, zipPath, new DriveHelper.StatusListener() {
            @Override
            public void onStatus(int i) {
                if (i == 0) status.onNext(STATUS_DOWNLOADED);
                else status.onComplete();
            }
        });
    }

    private void upload() {
        String path = syncer.getLocalDbFile().getAbsolutePath();
        if (new File(zipPath).exists()) new File(zipPath).delete();
        new ZipCompressor(new String[]{path}, zipPath).
                compress();
        driveClient.uploadFile(zipPath, "appDataFolder", new DriveHelper.StatusListener() {
            @Override
            public void onStatus(int i) {
                // STATUS_UPLOADED follows either outcome; only a successful upload writes the
                // last-sync time, the device clock at upload completion.
                Log.d(TAG, i == 0 ? "Upload successful" : "Upload failed");
                if (i == 0) CloudSyncPrefs.setLastSync(context, syncer.getDatabaseName(),
                        new Date().getTime());
                status.onNext(STATUS_UPLOADED);
            }
        });
    }

    private void deleteCloudFile() {
        driveClient.deleteFile(fileId, new DriveHelper.StatusListener() {
            @Override
            public void onStatus(int i) {
                status.onNext(STATUS_CLOUD_DELETED);
            }
        });
    }

    private void applyDownload() {
        new ZipExtractor(zipPath, tmpDir).extract();
        // The zip holds the local DB file, which extracts under the database name. Renaming it to
        // the cloud DB path is what lets the cloud store open it for the merge.
        new File(tmpDir + syncer.getDatabaseName()).renameTo(syncer.getCloudDbFile());
        syncer.sync(new ResultCallback() {
            @Override
            public void onResult(int i) {
                status.onNext(STATUS_DOWNLOAD_APPLIED);
            }
        });
    }

    private static int STATUS_INIT = 0;
    private static int STATUS_FILE_SEEKED = 1;
    private static int STATUS_DOWNLOADED = 2;
    private static int STATUS_DOWNLOAD_APPLIED = 3;
    private static int STATUS_CLOUD_DELETED = 4;
    private static int STATUS_UPLOADED = 5;

    /**
     * Builds the step chain once. Later calls return the same object without restarting the steps.
     */
    public PublishSubject<Integer> sync() {
        if (status == null) {
            status = PublishSubject.create();
            status.subscribe(new DisposableObserver<Integer>() {
                @Override
                public void onNext(Integer status) {
                    Log.d(TAG, "Status (" + syncer.getDatabaseName() + "): " + status);
                    if (status == STATUS_INIT) checkCloud();
                    else if (status == STATUS_FILE_SEEKED) {
                        if (fileId == null) Log.d(TAG, "No file found in cloud");
                        else if (cloudModified > lastSync) {
                            Log.d(TAG, "Cloud file contains new items");
                            download();
                            // The return skips the upload here; it happens later, after the cloud
                            // file is deleted.
                            return;
                        } else Log.d(TAG, "Cloud file does not " +
                                "contain new items");
                        // An older cloud file goes first, so that one file per title stays; the
                        // upload follows its deletion.
                        if (fileId != null) {
                            deleteCloudFile();
                            return;
                        }
                        upload();
                    } else if (status == STATUS_DOWNLOADED) applyDownload();
                    else if (status == STATUS_DOWNLOAD_APPLIED)
                        deleteCloudFile();
                    else if (status == STATUS_CLOUD_DELETED) upload();
                    else if (status == STATUS_UPLOADED) {
                        CloudSyncTask.this.status.onComplete();
                    }
                }

                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable e) {

                }
            });
            status.onNext(STATUS_INIT);
        }
        return status;
    }
}
