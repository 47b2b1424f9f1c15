/*
 * Covers the library list, paging in the reader, background page preparation, tones, deleting,
 * sharing and re-importing a text, and the ads purchase offer. Tests start the activity through
 * TestSupport, add texts and then either read the library ListView or wait for the reader's page
 * to contain a given marker. Reader actions are triggered by named JavaScript calls, and the main
 * looper is idled after each UI step so that dialogs and views are up to date before assertions.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.dictionary.TextListDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The library, the reader, delete, share and import, the purchase. */
@RunWith(RobolectricTestRunner.class)
public class LibraryReaderTest {
    /**
     * 180 copies of a 7-character sentence give 1260 characters, which is long enough to span
     * several pages.
     */
    static final String LONG_TEXT = repeat("我们学习中文。", 180);

    private static String repeat(String s, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(s);
        return b.toString();
    }

    private static String row(ListView list, int position) {
        View v = list.getAdapter().getView(position, null, list);
        // Rows are read through the adapter rather than the visible children, so rows off screen
        // can be checked too.
        return ((TextView) v.findViewById(R.id.TextTitle)).getText().toString();
    }

    private static void back(ChineseTextReaderActivity a) {
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addedTextsAreListedNewestFirst() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, "第一个文本\n你好");
        back(a);
        TestSupport.addText(a, "第二个文本\n谢谢");
        back(a);
        ListView list = TestSupport.library(a);
        // The two texts are followed by the fixed add-text row, which is always last.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("第二个文本", row(list, 0));
        assertEquals("第一个文本", row(list, 1));
        assertEquals(a.getString(R.string.MsgTextAdd), row(list, 2));
    }

    @Test
    public void pagesTurnAndTheReadPageIsReopened() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, LONG_TEXT);
        // On the first page character 490 is shown but 520 is not; the next page shows 520 and
        // drops 490.
        TestSupport.waitForPage(a, "id=\"490\"");
        assertFalse(TestSupport.page(a).contains("id=\"520\""));
        TestSupport.js(a, "actionPageNext");
        TestSupport.waitForPage(a, "id=\"520\"");
        assertFalse(TestSupport.page(a).contains("id=\"490\""));
        TestSupport.js(a, "actionPagePrevious");
        TestSupport.waitForPage(a, "id=\"490\"");
        TestSupport.js(a, "actionPageNext");
        TestSupport.waitForPage(a, "id=\"520\"");

        back(a);
        TestSupport.click(TestSupport.library(a), 0);
        // Reopening the text from the library returns to the last page read, which also offers a
        // link back to the previous page.
        TestSupport.waitForPage(a, "id=\"520\"");
        assertTrue(TestSupport.page(a).contains(a.getString(R.string.PreviousPage)));
    }

    @Test
    public void closingTheAppWhileAPageIsPreparedCrashesNothing() throws Exception {
        List<Throwable> crashes = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads are collected here instead of ending the run, so the
        // assertion below can see them.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        CountDownLatch beforeImport = new CountDownLatch(1), beforePage = new CountDownLatch(1);
        try {
            ActivityController<ChineseTextReaderActivity> c = TestSupport.start();
            ChineseTextReaderActivity a = c.get();
            // Other background work runs before the import, and after it, so the page waits for
            // its text to be prepared.
            busyUntil(beforeImport);
            TestSupport.typeText(a, LONG_TEXT);
            shadowOf(Looper.getMainLooper()).idle();
            // The second blocker is queued after the import is requested, so whatever the import
            // queues next waits behind it.
            busyUntil(beforePage);
            // Releasing the first blocker lets the import run, while page preparation stays held
            // and the reader shows its not-started message.
            beforeImport.countDown();
            TestSupport.waitForPage(a, a.getString(R.string.MsgPageGenerationNotStarted));
            // The activity is destroyed while page preparation is still queued, and only then is
            // that work released to run.
            c.pause().stop().destroy();
            beforePage.countDown();
            // The two-second sleep gives the released work time to finish and report any crash.
            Thread.sleep(2000);
            assertEquals(List.of(), crashes);
        } finally {
            // Both latches are released again here, so tasks left on the shared serial queue never
            // block later work if an assertion fails.
            beforeImport.countDown();
            beforePage.countDown();
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** Background work that keeps the app's queue of background tasks busy until released. */
    private static void busyUntil(CountDownLatch release) {
        // The serial executor runs one task at a time in submission order, so a blocked task holds
        // back everything queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try { release.await(); } catch (InterruptedException e) { }
        });
    }

    @Test
    public void tonesSwitchOnAndOff() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, "我们学习中文");
        // Position 5 is the last character of the six-character text, so its presence means the
        // whole page is rendered.
        TestSupport.waitForPage(a, "id=\"5\"");
        assertFalse(TestSupport.page(a).contains("c_tone\">"));
        TestSupport.js(a, "actionSwitchTones");
        // With tones on, each syllable gets a tone-number subscript, and the action offers the
        // label for switching them off.
        TestSupport.waitForPage(a, "<sub class=\"c_tone\">2</sub>");
        assertTrue(TestSupport.page(a).contains(a.getString(R.string.VersionNoTones)));
        TestSupport.js(a, "actionSwitchTones");
        TestSupport.waitFor(() -> !TestSupport.page(a).contains("<sub class=\"c_tone\">"));
    }

    @Test
    public void theLastPageDeletesTheTextOnceConfirmed() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, "要删除的文本");
        // A short text fits on one page, so that page also offers the delete action.
        TestSupport.waitForPage(a, a.getString(R.string.DeleteText));
        TestSupport.js(a, "actionDeleteText");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, TestSupport.library(a).getVisibility());
        // Only the add-text row is left after the deletion.
        assertEquals(1, TestSupport.library(a).getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.menuShare);
        // With no text open, sharing starts no activity.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void anEmptyAddOpensNothing() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.click(TestSupport.library(a), 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.settle(300);
        assertEquals(View.VISIBLE, TestSupport.library(a).getVisibility());
        assertEquals(1, TestSupport.library(a).getAdapter().getCount());
    }

    @Test
    public void aSharedTextImportsBackWithItsHitsAndVocabulary() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, "我们学习中文100%");
        TestSupport.waitForPage(a, "id=\"2\"");
        // Tapping position 2 records it in the hit list; opening the first translation and rating
        // it puts 学习 into the vocabulary.
        TestSupport.js(a, "wordClicked", "2");
        TestSupport.settle(300);
        TestSupport.click(a.findViewById(R.id.listTranslations), 0);
        TestSupport.settle(300);
        ((RatingBar) a.findViewById(R.id.wd_rating)).setRating(3);
        shadowOf(a).clickMenuItem(R.id.menuShare);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String exported = send.getStringExtra(Intent.EXTRA_TEXT);
        // The export is the plain text, a blank line, the hit list in hits tags, another blank
        // line, then the vocabulary in vocabulary tags.
        assertEquals("我们学习中文100%\n\n<hits>;2;</hits>\n\n<vocabulary>;学习;</vocabulary>", exported);

        back(a);
        back(a);
        TestSupport.addText(a, exported);
        TextListDao dao = new TextListDao(a);
        dao.open();
        Cursor c = dao.listRecent();
        c.moveToFirst();
        String id = c.getString(0);
        // There are two rows, the original text and the import, and the first row is the newest,
        // which is the import.
        assertEquals(2, c.getCount());
        // Importing splits the tagged sections back out, so the stored plain text no longer
        // contains them.
        assertEquals("我们学习中文100%", dao.queryField(id, "text_plain"));
        assertEquals(";2;", dao.queryField(id, "text_hit_list"));
        assertEquals(";学习;", dao.queryField(id, "text_vocabulary"));
        c.close();
        dao.close();
    }

    @Test
    public void theAdsCloseButtonOffersThePurchaseWhichTheStoreRefuses() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        View close = a.findViewById(R.id.bAdsClose);
        assertEquals(View.GONE, close.getVisibility());
        // This advances the main looper clock by 16 seconds, after which the close button must be
        // shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        AlertDialog purchase = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(a.getString(R.string.MsgGoBuyInApp), shadowOf(purchase).getMessage().toString());
        purchase.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.MsgFeedbackPurchaseError), ShadowToast.getTextOfLatestToast());
        // A refused purchase shows the error toast and leaves the user without premium.
        assertFalse(a.getPremiumManager().isPremium());
    }
}
