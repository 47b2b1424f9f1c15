package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.cloudsync.CloudSyncPrefs;
import com.garmedor.tool.chinesetextreader.cloudsync.CloudSyncService;
import com.iab.store.billing.util.BillingHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import drivereplacement.DriveReplacementServer;

/** Cloud sync through the replacement Drive server, from the app's own dialog. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    private static final String ACCOUNT = "reader@example.com";
    private static final String[] DATABASES = {"textlist", "stats", "feedsources"};

    private DriveReplacementServer drive;
    private final List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startDrive() throws Exception {
        drive = new DriveReplacementServer().start();
        System.setProperty("drive.rootUrl", drive.getRootUrl());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
    }

    @After
    public void stopDrive() {
        System.clearProperty("drive.rootUrl");
        drive.stop();
    }

    /** Starts the app as a premium user and follows the sync service's status. */
    private ActivityController<ChineseTextReaderActivity> launchPremium() throws Exception {
        TestSupport.resetProcess();
        BillingHelper.recordPurchaseForTest("ctr_advanced_key");
        statuses.clear();
        CloudSyncService.getInstance().getStatusSubject().subscribe(statuses::add);
        return TestSupport.launch();
    }

    private static TextView dialogText(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void openSyncDialog(ChineseTextReaderActivity a) {
        shadowOf(a).clickMenuItem(R.id.menuCloudSync);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForSyncDone() throws Exception {
        TestSupport.waitFor(() -> statuses.contains(6) && CloudSyncService.getInstance().getStatus() == 6);
    }

    private static android.content.ComponentName chooser() {
        return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null,
                null, null, null).getComponent();
    }

    /** Connect from the dialog: the permission, then the account chooser, then the first sync. */
    private void connect(ChineseTextReaderActivity a, String account) throws Exception {
        openSyncDialog(a);
        dialogText(R.id.bCloudSyncConnectDisconnect).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.GET_ACCOUNTS, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(chooser(), chooser.getComponent());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
        waitForSyncDone();
    }

    /** The rows of one table of a database that the server holds, as "column=value" strings. */
    private List<String> cloudRows(String database, String sql) throws Exception {
        byte[] zip = drive.liveFiles().get(database + ".zip");
        File out = File.createTempFile(database, ".db");
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals(database, entry.getName());
            Files.write(out.toPath(), in.readAllBytes());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(out.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> rows = rows(db.rawQuery(sql, null));
        db.close();
        return rows;
    }

    private static List<String> localRows(Context c, String database, String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath(database).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> rows = rows(db.rawQuery(sql, null));
        db.close();
        return rows;
    }

    private static List<String> rows(Cursor c) {
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? "" : "|").append(c.getString(i));
            rows.add(b.toString());
        }
        c.close();
        Collections.sort(rows);
        return rows;
    }

    private static final String TEXTS = "select text_plain, text_hit_list, text_finished from textlist";
    private static final String WORDS = "select stats_word_smplified, stats_hit_count, stats_word_rating from stats";
    private static final String FEEDS = "select feedsources_title, feedsources_url from feedsources";

    /** One device's data: its database files and its settings. */
    private static class Device {
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, ?> prefs;

        Device(Context c) throws Exception {
            for (String name : DATABASES) files.put(name, Files.readAllBytes(c.getDatabasePath(name).toPath()));
            prefs = new HashMap<>(c.getSharedPreferences("general_pref", 0).getAll());
        }

        void restore(Context c) throws Exception {
            wipe(c);
            for (String name : DATABASES) Files.write(c.getDatabasePath(name).toPath(), files.get(name));
            SharedPreferences.Editor e = c.getSharedPreferences("general_pref", 0).edit();
            for (Map.Entry<String, ?> p : prefs.entrySet()) {
                if (p.getValue() instanceof Integer) e.putInt(p.getKey(), (Integer) p.getValue());
                else if (p.getValue() instanceof Long) e.putLong(p.getKey(), (Long) p.getValue());
                else e.putString(p.getKey(), (String) p.getValue());
            }
            e.commit();
        }
    }

    /** A fresh install: no database, no setting. */
    private static void wipe(Context c) {
        for (String name : DATABASES) {
            c.deleteDatabase(name);
            c.deleteDatabase(name + "_cloud");
        }
        c.getSharedPreferences("general_pref", 0).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    private static void readAndRate(ChineseTextReaderActivity a, String text, int tap, String word) throws Exception {
        TestSupport.addText(a, text);
        TestSupport.waitForPage(a, "id=\"" + (text.length() - 1) + "\"");
        TestSupport.js(a, "wordClicked", String.valueOf(tap));
        TestSupport.settle(300);
        VocabStatsTest.use(a, word, 1, 3);
        a.onBackPressed();
        TestSupport.settle(1100);
    }

    @Test
    public void connectAsksThePermissionOpensTheChooserAndSyncsTheThreeDatabases() throws Exception {
        ActivityController<ChineseTextReaderActivity> c = launchPremium();
        ChineseTextReaderActivity a = c.get();
        readAndRate(a, "我们学习中文", 2, "学习");
        connect(a, ACCOUNT);
        assertEquals(ACCOUNT, CloudSyncPrefs.getAccount(a));
        // 3 (signed in) is handed on before 2 has reached the later observers, and shows nothing;
        // 4 and 5 come from two threads, in either order.
        statuses.removeIf(s -> s == 3);
        assertEquals(List.of(2, 4, 5, 6), statuses.stream().sorted().toList());
        openSyncDialog(a);
        assertEquals("Sync Done", dialogText(R.id.CloudSyncStatus).getText().toString());

        assertEquals(List.of("我们学习中文|;2;|1"), cloudRows("textlist", TEXTS));
        assertEquals(List.of("学习|1|60"), cloudRows("stats", WORDS));
        assertEquals(List.of("NYT China|http://cn.nytimes.com/rss.html"), cloudRows("feedsources", FEEDS));

        // A round with nothing new in the cloud replaces each file: one per database stays.
        syncNow(a);
        assertEquals(3, drive.liveCount());
        assertEquals(List.of("我们学习中文|;2;|1"), cloudRows("textlist", TEXTS));
    }

    /** The dialog's "sync now", and the wait for that round's end. */
    private void syncNow(ChineseTextReaderActivity a) throws Exception {
        statuses.clear();
        openSyncDialog(a);
        dialogText(R.id.bCloudSync).performClick();
        TestSupport.waitFor(() -> statuses.contains(5) && CloudSyncService.getInstance().getStatus() == 6);
    }

    /** Device A reads and rates a text and syncs it; then the app is wiped as for a fresh device. */
    private Device syncedFirstDevice() throws Exception {
        ActivityController<ChineseTextReaderActivity> c = launchPremium();
        ChineseTextReaderActivity a = c.get();
        readAndRate(a, "我们学习中文", 2, "学习");
        connect(a, ACCOUNT);
        c.pause().stop().destroy();
        TestSupport.settle(1200);
        Device first = new Device(a);
        wipe(a);
        return first;
    }

    private static final List<String> BOTH_TEXTS = List.of("图书馆|;0;|1", "我们学习中文|;2;|1");

    /** After syncedFirstDevice: the second device starts and reads and rates a text of its own. */
    private ActivityController<ChineseTextReaderActivity> secondDeviceWithItsOwnText() throws Exception {
        ActivityController<ChineseTextReaderActivity> c = launchPremium();
        readAndRate(c.get(), "图书馆", 0, "图书馆");
        return c;
    }

    @Test
    public void twoDevicesShareTheirDataAndADeletedTextLeavesBoth() throws Exception {
        Device first = syncedFirstDevice();
        ActivityController<ChineseTextReaderActivity> c = secondDeviceWithItsOwnText();
        ChineseTextReaderActivity b = c.get();
        connect(b, ACCOUNT);
        ChineseTextReaderActivity shown = b;
        TestSupport.waitFor(() -> TestSupport.library(shown).getAdapter().getCount() == 3);
        assertEquals(BOTH_TEXTS, localRows(b, "textlist", TEXTS));
        assertEquals(List.of("图书馆|1|60", "学习|1|60"), localRows(b, "stats", WORDS));
        assertEquals(1, localRows(b, "feedsources", FEEDS).size());

        c.pause().stop().destroy();
        c = launchPremium();
        b = c.get();
        waitForSyncDone();
        assertEquals("我们学习中文", LookupTest.rowText(TestSupport.library(b), 0));
        TestSupport.click(TestSupport.library(b), 0);
        TestSupport.waitForPage(b, b.getString(R.string.DeleteText));
        TestSupport.js(b, "actionDeleteText");
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.settle(1100);
        syncNow(b);
        assertEquals(List.of("图书馆|;0;|1"), cloudRows("textlist", TEXTS));
        c.pause().stop().destroy();
        TestSupport.settle(1200);

        first.restore(b);
        ChineseTextReaderActivity again = launchPremium().get();
        waitForSyncDone();
        assertEquals(List.of("图书馆|;0;|1"), localRows(again, "textlist", TEXTS));
        TestSupport.waitFor(() -> TestSupport.library(again).getAdapter().getCount() == 2);
        assertEquals(List.of("图书馆|1|60", "学习|1|60"), localRows(again, "stats", WORDS));
    }

    @Test
    public void aRoundThatCouldNotUploadIsNoSyncAndTheNextKeepsBothDevicesTexts() throws Exception {
        Device first = syncedFirstDevice();
        ActivityController<ChineseTextReaderActivity> c = secondDeviceWithItsOwnText();
        ChineseTextReaderActivity b = c.get();
        System.setProperty("drive.rootUrl", "http://127.0.0.1:9/");
        connect(b, ACCOUNT);
        assertEquals(0, CloudSyncPrefs.getLastSync(b, "textlist"));
        System.setProperty("drive.rootUrl", drive.getRootUrl());
        c.pause().stop().destroy();
        b = launchPremium().get();
        waitForSyncDone();
        assertEquals(BOTH_TEXTS, localRows(b, "textlist", TEXTS));
        TestSupport.settle(1200);

        first.restore(b);
        ChineseTextReaderActivity again = launchPremium().get();
        waitForSyncDone();
        assertEquals(BOTH_TEXTS, localRows(again, "textlist", TEXTS));
    }

    @Test
    public void aDownloadThatFailsKeepsTheCloudFileForTheNextRound() throws Exception {
        syncedFirstDevice();
        ChineseTextReaderActivity b = secondDeviceWithItsOwnText().get();
        drive.failDownloads(true);
        connect(b, ACCOUNT);
        assertEquals(List.of("我们学习中文|;2;|1"), cloudRows("textlist", TEXTS));
        drive.failDownloads(false);
        syncNow(b);
        assertEquals(BOTH_TEXTS, localRows(b, "textlist", TEXTS));
        assertEquals(BOTH_TEXTS, cloudRows("textlist", TEXTS));
    }

    @Test
    public void aSecondAccountGetsNoneOfTheFirstAccountsTexts() throws Exception {
        syncedFirstDevice();
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account("second@example.com", "com.google"));
        ChineseTextReaderActivity b = launchPremium().get();
        connect(b, "second@example.com");
        assertEquals(List.of(), localRows(b, "textlist", TEXTS));
    }

    @Test
    public void disconnectClearsTheAccount() throws Exception {
        ChineseTextReaderActivity a = launchPremium().get();
        connect(a, ACCOUNT);
        openSyncDialog(a);
        Button button = (Button) dialogText(R.id.bCloudSyncConnectDisconnect);
        assertEquals(a.getString(R.string.CloudSyncDisconnect), button.getText().toString());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", CloudSyncPrefs.getAccount(a));
        openSyncDialog(a);
        assertEquals("Not Connected", dialogText(R.id.CloudSyncStatus).getText().toString());
        assertEquals(a.getString(R.string.CloudSyncConnect), dialogText(R.id.bCloudSyncConnectDisconnect).getText().toString());
        statuses.clear();
        dialogText(R.id.bCloudSync).performClick();
        TestSupport.settle(500);
        assertEquals(List.of(), statuses);
        dialogText(R.id.bCloudSyncConnectDisconnect).performClick();
        assertEquals(chooser(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent());
    }

    @Test
    public void connectShowsThePurchaseDialogToAFreeUser() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        openSyncDialog(a);
        dialogText(R.id.bCloudSyncConnectDisconnect).performClick();
        AlertDialog purchase = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.MsgGoBuyInApp), shadowOf(purchase).getMessage().toString());
        assertTrue(shadowOf(a).getLastRequestedPermission() == null);
    }
}
