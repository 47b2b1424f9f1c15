/*
 * Tests word lookup in the reader and in the dictionary dialog: the translations for a tapped
 * character, the word detail with speech and rating, copying by long press, and dictionary search
 * modes and languages. Texts are opened through readerOn, taps are sent as the page's wordClicked
 * JavaScript call, and results are read from adapter rows. Word ratings and hit counts are checked
 * against StatsDatabase after each action.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Tapped characters, word detail, copy, the dictionary dialog. */
@RunWith(RobolectricTestRunner.class)
public class LookupTest {

    private static ChineseTextReaderActivity readerOn(String text) throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.addText(a, text);
        // The last character's id is length minus one; for the six-character 我们学习中文 that is
        // id="5".
        TestSupport.waitForPage(a, "id=\"" + (text.length() - 1) + "\"");
        return a;
    }

    private static ListView translations(ChineseTextReaderActivity a) {
        return a.findViewById(R.id.listTranslations);
    }

    /** The text of a row; the adapters give the row's views the position as their id. */
    static String rowText(ListView list, int position) {
        return first(list.getAdapter().getView(position, null, list), TextView.class).getText().toString();
    }

    static <T extends View> T first(View v, Class<T> type) {
        // Searches depth-first in pre-order and returns the first match, or null when nothing in
        // the subtree is of the type.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static void tap(ChineseTextReaderActivity a, int position) throws Exception {
        TestSupport.js(a, "wordClicked", String.valueOf(position));
        TestSupport.settle(300);
    }

    private static WordStat stat(Context c, String word) {
        StatsDatabase stats = new StatsDatabase(c);
        // Both the stats database and the dictionary are opened before findWord and closed
        // afterwards in reverse order.
        stats.open();
        stats.openDictionary();
        WordStat s = stats.findWord(word);
        stats.closeDictionary();
        stats.close();
        return s;
    }

    @Test
    public void aTappedCharacterListsItsWordsAndHighlightsTheLongest() throws Exception {
        ChineseTextReaderActivity a = readerOn("我们学习中文");
        // Position 2 is 学, which starts the two-character word 学习.
        tap(a, 2);
        ListView list = translations(a);
        // Both words containing the character are listed, the longer one first.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(rowText(list, 0).startsWith("学习 [學習] (xuéxí): to learn, to study"));
        assertTrue(rowText(list, 1).startsWith("学 [學] (xué): to learn"));
        assertEquals("javascript:highlightContext(0,1)", shadowOf(TestSupport.webView(a)).getLastLoadedUrl());
    }

    @Test
    public void theHitListMarksTappedCharactersWhenThePageIsShownAgain() throws Exception {
        ChineseTextReaderActivity a = readerOn("我们学习中文");
        // Position 4 is 中; reopening the text from the library must mark it as tapped again.
        tap(a, 4);
        a.onBackPressed();
        TestSupport.click(TestSupport.library(a), 0);
        TestSupport.waitFor(() -> "javascript:markClicked(4)".equals(shadowOf(TestSupport.webView(a)).getLastLoadedUrl()));
    }

    @Test
    public void aTappedTranslationShowsItsDetailSpeaksAndStoresItsRating() throws Exception {
        ChineseTextReaderActivity a = readerOn("我们学习中文");
        tap(a, 2);
        ListView list = translations(a);
        TestSupport.click(list, 0);
        TestSupport.settle(600);
        View detail = a.findViewById(R.id.detailContainer);
        assertTrue(((TextView) detail.findViewById(R.id.wd_word)).getText().toString().contains("学习"));
        ViewGroup related = detail.findViewById(R.id.wd_listRelated);
        assertTrue(((TextView) related.getChildAt(0)).getText().toString().contains("(xuéxí): to learn, to study"));

        detail.findViewById(R.id.wd_tts).performClick();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test finishes the speech engine's initialisation by hand, and the spoken text is the
        // traditional form of the word.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("學習", shadowOf(tts).getLastSpokenText());

        ((RatingBar) detail.findViewById(R.id.wd_rating)).setRating(3);
        // Ratings are stored as 20 per star, so 3 stars give 60 and 2 stars give 40.
        assertEquals(60, stat(a, "学习").getRating());
        detail.findViewById(R.id.wd_close).performClick();
        TestSupport.settle(300);
        ImageView star = first(list.getAdapter().getView(0, null, list), ImageView.class);
        // Closing the detail updates the row's star image to match the new rating.
        assertEquals(R.drawable.star3, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLongPressedTranslationIsCopiedAndCounted() throws Exception {
        ChineseTextReaderActivity a = readerOn("我们学习中文");
        tap(a, 2);
        ListView list = translations(a);
        // Each long press copies the word and increases its hit count, so the count reads 1 and
        // then 2.
        for (int hits = 1; hits <= 2; hits++) {
            list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
            ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            assertEquals("学习", cm.getPrimaryClip().getItemAt(0).getText().toString());
            assertEquals(hits, stat(a, "学习").getHitCount());
        }
    }

    private static AlertDialog openDictionary(ChineseTextReaderActivity a) {
        shadowOf(a).clickMenuItem(R.id.menuDictionary);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static ListView search(AlertDialog d, String query) throws Exception {
        ((EditText) d.findViewById(R.id.etSearch)).setText(query);
        d.findViewById(R.id.bSearch).performClick();
        TestSupport.settle(200);
        return d.findViewById(R.id.listTranslationsDico);
    }

    @Test
    public void theDictionaryFindsCharactersPinyinAndEnglish() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        AlertDialog d = openDictionary(a);
        assertTrue(rowText(search(d, "图书馆"), 0).startsWith("图书馆 [圖書館] (túshūguǎn): library"));
        // Toneless pinyin is matched as well as characters and English.
        assertTrue(rowText(search(d, "xuexi"), 0).startsWith("学习 [學習]"));
        assertTrue(rowText(search(d, "library"), 0).startsWith("图书馆"));
        assertTrue(rowText(search(d, "thank you"), 0).startsWith("谢谢"));
        assertTrue(rowText(search(d, "to eat"), 0).startsWith("吃"));
        ListView none = search(d, "火车");
        // A word missing from the dictionary gives a single no-definition row.
        assertEquals(1, none.getAdapter().getCount());
        assertEquals(a.getString(R.string.MsgNoDefinition), rowText(none, 0));
        ListView empty = search(d, "  ");
        // A query of only spaces does not search and shows the searching message.
        assertEquals(a.getString(R.string.MsgSearching), rowText(empty, 0));

        Button mode = d.findViewById(R.id.bSearchType);
        String[] labels = {a.getString(R.string.SymbolChinese), a.getString(R.string.SymbolEnglish),
                a.getString(R.string.SymbolAuto)};
        // Three clicks step through Chinese, English and auto, returning to the starting mode.
        for (String label : labels) {
            mode.performClick();
            assertEquals(label, mode.getText().toString());
        }
        // One more click selects Chinese only, so the English word library finds nothing.
        mode.performClick();
        assertEquals(1, search(d, "library").getAdapter().getCount());
        assertEquals(a.getString(R.string.MsgNoDefinition), rowText(search(d, "library"), 0));

        mode.performClick();
        // Two clicks go from Chinese through English back to auto, so library matches again.
        mode.performClick();
        ListView list = search(d, "library");
        TestSupport.click(list, 0);
        TestSupport.settle(300);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) detail.findViewById(R.id.wd_word)).getText().toString().contains("图书馆"));
        ((RatingBar) detail.findViewById(R.id.wd_rating)).setRating(2);
        assertEquals(40, stat(a, "图书馆").getRating());
    }

    @Test
    public void aLongPressedResultGoesIntoTheTextBeingWritten() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        TestSupport.click(TestSupport.library(a), 0);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText field = TestSupport.findEditText(add.getWindow().getDecorView());
        field.setText("我想去");
        // The add dialog's neutral button opens the dictionary while the text being written is
        // kept.
        add.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = search(d, "library");
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // The long-pressed word is appended to what was already typed, and its hit count is
        // raised.
        assertEquals("我想去图书馆", field.getText().toString());
        assertEquals(1, stat(a, "图书馆").getHitCount());
    }

    @Test
    public void theCantoneseSettingLooksUpTheCantoneseData() throws Exception {
        TestSupport.resetProcess();
        // The language preference is written after the reset and before the start, so the activity
        // reads it at launch.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("general_pref", 0)
                .edit().putString("PrefLanguage", "1").commit();
        ChineseTextReaderActivity a = TestSupport.start().get();
        // The Cantonese data gives a different reading for the same word than the Mandarin pinyin.
        assertTrue(rowText(search(openDictionary(a), "学习"), 0).startsWith("学习 [學習] (hok6zaap6): to learn"));
    }
}
