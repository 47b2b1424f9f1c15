/*
 * Syncs the app's three databases with the cloud through one shared instance, whose status subject
 * works as a state machine. attach supplies the Activity and builds the sources, and then
 * restoreSession or signIn emits STATUS_SIGN_IN. Each Drive callback emits the next status, so
 * sign-in leads to Drive setup, then the app folder check, then a timer that runs a round. A round
 * starts one CloudSyncTask per source and emits STATUS_AFTER_SYNC once all of them have completed,
 * and resumeSync starts another round from that state. The status field and pendingCount are
 * shared by the subject, the timer thread and the callbacks.
 */
package com.garmedor.tool.chinesetextreader.cloudsync;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.c.a.drive.DriveHelper;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.TextListDao;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceDao;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CloudSyncService {
    private Activity activity;
    private DriveHelper driveClient;
    private int status;
    private Timer timer;
    private ArrayList<DatabaseSync> syncSources;
    /**
     * Counts the tasks of the current round that have not completed yet; runSync starts a round
     * only while it is 0, and the last completion emits STATUS_AFTER_SYNC.
     */
    private int pendingCount = 0;
    private PublishSubject<Integer> statusSubject;
    /**
     * Decremented after each timer run; the timer is cancelled once it drops below 1.
     */
    private int timerRuns = 0;
    private boolean started = false;
    private String log = "";

    private static String TAG = "CTR_CLOUD_SYNC_SRV";

    /**
     * Status values rise in the order they are reached; restoreSession treats anything below
     * STATUS_SIGN_IN as signed out, and 0 is the value before any emission or after clearAccount.
     */
    private static final int STATUS_SIGN_IN = 2;
    private static final int STATUS_SIGN_IN_SUCCESS = 3;
    private static final int STATUS_AUTH = 4;
    private static final int STATUS_SYNC = 5;
    public static final int STATUS_AFTER_SYNC = 6;

    private static CloudSyncService instance;

    public synchronized static CloudSyncService getInstance() {
        if (instance == null) instance = new CloudSyncService();
        return instance;
    }

    private void appendLog(String log) {
        // Each entry is prefixed with the pending task count, for example "0-Start Sync" at the
        // start of a round.
        this.log += pendingCount + "-" + log + "\n";
    }

    private ArrayList<DatabaseSync> createSources(Activity activity) {
        ArrayList<DatabaseSync> sources = new ArrayList<>();
        // The other databases are taken to live in the directory that holds "textlist", so each
        // source's local and cloud files resolve under this one dbDir.
        String dbDir = activity.getDatabasePath("textlist").getParent() + "/";
        // Each source pairs a store with a second instance built with true, which DatabaseSync
        // receives as its cloud store.
        sources.add(new DatabaseSync(new TextListDao(activity),
                new TextListDao(activity, true), 0, dbDir));
        sources.add(new DatabaseSync(new StatsDatabase(activity),
                new StatsDatabase(activity, true), 0, dbDir));
        sources.add(new DatabaseSync(new FeedSourceDao(activity),
                new FeedSourceDao(activity, true), 0, dbDir));
        return sources;
    }

    private CloudSyncService() {
        driveClient = new DriveHelper();
        statusSubject = PublishSubject.create();
        // The subscriber records every status before acting on it, so getStatus reflects the
        // latest emission; SIGN_IN, SIGN_IN_SUCCESS and AUTH each start the next step, and other
        // values only update the field.
        statusSubject.subscribe(new DisposableObserver<Integer>() {
            @Override
            public void onNext(Integer _status) {
                Log.d(TAG, "Status: " + _status);
                status = _status;
                if (status == STATUS_SIGN_IN) connectDrive();
                else if (status == STATUS_SIGN_IN_SUCCESS) {
                    startDriveAuth();
                } else if (status == STATUS_AUTH) startTimer();
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onError(Throwable e) {

            }
        });
    }

    private void connectDrive() {
        driveClient.setAppName("chinesetextreader");
        driveClient.useAppDataScope();
        // The saved account is read through the attached activity, so attach must run before a
        // sign-in status is emitted.
        String account = CloudSyncPrefs.getAccount(activity);
        driveClient.setAccountName(account);
        driveClient.initDrive(new DriveHelper.StatusListener() {
            @Override
            public void onStatus(int status) {
                statusSubject.onNext(STATUS_SIGN_IN_SUCCESS);
            }
        });
    }

    private void startTimer() {
        // The first run is immediate, then one runs every 300000 ms (five minutes); timerRuns
        // starts at 0 and is not raised in this class, so the first run brings it to -1 and
        // cancels the timer.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runSync();
                timerRuns--;
                if (timerRuns < 1) {
                    timer.cancel();
                }
            }
        }, 0, 300000);
    }

    private void runSync() {
        // Returns early while a round is running; otherwise the status becomes STATUS_SYNC even
        // when pendingCount is not 0 and no new round starts.
        if (status == STATUS_SYNC) return;
        statusSubject.onNext(STATUS_SYNC);
        if (pendingCount == 0) {
            appendLog("Start Sync");
            // Set to the full count before any task starts, so the round ends only after every
            // source's task has completed.
            pendingCount = syncSources.size();
            for (int i = 0; i < syncSources.size(); i++) {
                CloudSyncTask task = new CloudSyncTask(syncSources.get(i),
                        driveClient, activity);
                PublishSubject<Integer> subject = task.sync();
                // Only completion is counted; progress values and errors are ignored.
                subject.subscribe(new DisposableObserver<Integer>() {

                    @Override
                    public void onComplete() {
                        pendingCount--;
                        if (pendingCount == 0)
                            statusSubject.onNext(STATUS_AFTER_SYNC);
                    }

                    @Override
                    public void onNext(Integer integer) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }
                });
            }
        }
    }

    private void startDriveAuth() {
        // checkAppFolder runs on a new thread, and its callback emits STATUS_AUTH whatever status
        // it reports.
        new Thread(new Runnable() {
            @Override
            public void run() {
                driveClient.checkAppFolder(new DriveHelper.StatusListener() {
                    @Override
                    public void onStatus(int status) {
                        statusSubject.onNext(STATUS_AUTH);
                    }
                });
            }
        }).start();
    }

    public CloudSyncService attach(Activity _activity) {
        // Attaching the same activity again does nothing; a new one replaces the sources and
        // retries the saved session.
        if (_activity == activity) return this;
        activity = _activity;
        driveClient.setActivity(activity);
        syncSources = createSources(activity);
        restoreSession();
        return this;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data
    ) {
        driveClient.onActivityResult(requestCode, resultCode, data);
    }

    public int getStatus() {
        return status;
    }

    public void signIn(Activity activity) {
        driveClient.useAppDataScope();
        driveClient.connect(new DriveHelper.StatusListener() {
            @Override
            public void onStatus(int status) {
                // The account is saved through the activity from attach, not the argument, so
                // restoreSession can reconnect on a later attach.
                CloudSyncPrefs.setAccount(CloudSyncService.this.activity,
                        driveClient.getAccountName());
                statusSubject.onNext(STATUS_SIGN_IN);
            }
        });
    }

    public void restoreSession() {
        // Acts only when signed out, so attaching again while signed in or syncing does not
        // restart sign-in.
        if (status < STATUS_SIGN_IN) {
            String account = CloudSyncPrefs.getAccount(activity);
            if (account != null && !account.equals("")) {
                statusSubject.
                        onNext(STATUS_SIGN_IN);
            }
        }
    }

    public String getDefaultName() {
        return "";
    }

    /** Signs out: no round runs until the user connects again, which opens the chooser. */
    public void clearAccount() {
        CloudSyncPrefs.setAccount(activity, "");
        driveClient.setAccountName("");
        // The field is set directly without emitting, so subscribers are not told, but
        // restoreSession's status check passes again.
        status = 0;
    }

    public PublishSubject<Integer> getStatusSubject() {
        return statusSubject;
    }

    public void resumeSync() {
        // Starts a round only from STATUS_AFTER_SYNC, on a new thread; in any other status the
        // call does nothing.
        if (status == STATUS_AFTER_SYNC) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    runSync();
                }
            }).start();
        }
    }
}
