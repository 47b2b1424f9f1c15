/*
 * Shared helpers that start the launcher under Robolectric and act on its views as a user would.
 * start resets process-wide state, namely CloudSyncService's static instance and test purchases,
 * before launch. launch builds the activity and waits until no dialog shows, so the first-start
 * database update has ended. waitFor and settle both idle the main looper repeatedly between short
 * sleeps, letting background threads progress while posted main-thread work runs. addText types
 * into the library's last row and its add dialog, then waits for the reader layout; page and js
 * read and drive the reader's WebView through its shadow.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.garmedor.tool.chinesetextreader.cloudsync.CloudSyncService;
import com.iab.store.billing.util.BillingHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/** Starts the app as Android would and drives it like a user, in Robolectric. */
public class TestSupport {

    /**
     * A condition polled by waitFor; any exception it throws ends the wait and fails the test.
     */
    public interface Check {
        boolean holds() throws Exception;
    }

    /** Runs the main looper until the check holds (background work goes on meanwhile). */
    public static void waitFor(Check check) throws Exception {
        // At most 400 rounds with a 25 ms sleep each, about ten seconds plus idle time; after the
        // loop the check runs once more inside assertTrue, so a timeout fails with a message.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.holds()) return;
            Thread.sleep(25);
        }
        assertTrue("condition not reached in time", check.holds());
    }

    /**
     * Unlike waitFor, settle has no condition: it idles for the whole span, then once more so work
     * posted during the last sleep also runs.
     */
    public static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fresh process: no singleton left from an earlier test, no purchase. */
    public static void resetProcess() throws Exception {
        // Reflection clears the private static instance so the next activity creates the service
        // again; the field name must match the one in CloudSyncService.
        Field instance = CloudSyncService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BillingHelper.clearPurchasesForTest();
    }

    /** Starts the launcher and waits until the first-start database update is over. */
    public static ActivityController<ChineseTextReaderActivity> start() throws Exception {
        resetProcess();
        return launch();
    }

    /** Starts the launcher in the process as it is. */
    public static ActivityController<ChineseTextReaderActivity> launch() throws Exception {
        ActivityController<ChineseTextReaderActivity> c =
                Robolectric.buildActivity(ChineseTextReaderActivity.class).setup();
        // A null latest dialog means none was ever shown; otherwise the wait lasts until it is
        // hidden.
        waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        return c;
    }

    public static ListView library(ChineseTextReaderActivity a) {
        return a.findViewById(R.id.textList);
    }

    public static void click(AdapterView<?> list, int position) {
        // populateItems fills the list's children from its adapter before the click; the row view
        // passed is made fresh, and the position doubles as the id.
        shadowOf(list).populateItems();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Adds a text through the library's add row and waits until the reader shows it. */
    public static void addText(ChineseTextReaderActivity a, String text) throws Exception {
        typeText(a, text);
        waitFor(() -> a.findViewById(R.id.readerLayout).getVisibility() == View.VISIBLE);
    }

    /** Types a text into the library's add row and presses Add. */
    public static void typeText(ChineseTextReaderActivity a, String text) {
        ListView list = library(a);
        // The add row is the last adapter position, count - 1, e.g. position 0 in an empty
        // library.
        click(list, list.getAdapter().getCount() - 1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The first EditText found in the dialog's window is taken as the input field.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Depth-first search in child order; returns null when the tree holds no EditText.
     */
    static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    public static android.webkit.WebView webView(ChineseTextReaderActivity a) {
        return a.findViewById(R.id.textReview);
    }

    /** The HTML last loaded into the reader's WebView, or "" before any. */
    public static String page(ChineseTextReaderActivity a) {
        android.webkit.WebView w = webView(a);
        // Returns "" when the view is missing or nothing was loaded, so waitForPage's contains
        // test simply fails until a page arrives.
        if (w == null || shadowOf(w).getLastLoadDataWithBaseURL() == null) return "";
        return shadowOf(w).getLastLoadDataWithBaseURL().data;
    }

    /** Calls the reader's JavaScript bridge as the page's script does. */
    public static void js(ChineseTextReaderActivity a, String method, String... args) throws Exception {
        // The bridge is the object registered under "chinesetextreader"; the method is looked up
        // by name with one String parameter per argument, so only all-String signatures can be
        // called.
        Object bridge = shadowOf(webView(a)).getJavascriptInterface("chinesetextreader");
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    /** Waits until the reader shows a rendered page that holds the given text. */
    public static void waitForPage(ChineseTextReaderActivity a, String part) throws Exception {
        waitFor(() -> page(a).contains(part));
    }
}
