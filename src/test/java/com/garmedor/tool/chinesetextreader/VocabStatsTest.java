/*
 * Checks the vocabulary statistics screen on stats recorded through the app's own dictionary
 * dialog rather than written to the database. use long-presses a dictionary result to count hits
 * and rates it in the word dialog. withWords builds a fixed set of four words (中文 with 3 hits
 * unrated, 学习 with 2 hits and three stars, 我 with 1 hit and three stars, 图书馆 with 1 hit and one
 * star) and opens the screen from the launcher's menu. rows turns each row into "word|side text"
 * so whole lists can be compared. Some tests reopen StatsDatabase to confirm a change reached the
 * stored stats.
 */
package com.garmedor.tool.chinesetextreader;

import static com.garmedor.tool.chinesetextreader.LookupTest.first;
import static com.garmedor.tool.chinesetextreader.LookupTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The vocabulary statistics, on stats made through the app's dictionary. */
@RunWith(RobolectricTestRunner.class)
public class VocabStatsTest {

    /** Long-presses a word in the dictionary dialog `hits` times, then rates it (stars, 0 = none). */
    static void use(ChineseTextReaderActivity a, String word, int hits, int stars) throws Exception {
        shadowOf(a).clickMenuItem(R.id.menuDictionary);
        // Idling lets the dictionary dialog show before it is read as the latest AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etSearch)).setText(word);
        d.findViewById(R.id.bSearch).performClick();
        ListView list = d.findViewById(R.id.listTranslationsDico);
        // Each long press on row 0, the first search result, counts one hit.
        for (int i = 0; i < hits; i++) list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        if (stars > 0) {
            // Clicking row 0 opens the word dialog; the rating set on its bar is expected to be
            // kept once the dialog is dismissed.
            TestSupport.click(list, 0);
            shadowOf(Looper.getMainLooper()).idle();
            ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.wd_rating)).setRating(stars);
            ShadowDialog.getLatestDialog().dismiss();
        }
        d.dismiss();
        // The pause of just over a second gives words used one after another different hit times
        // even at one-second resolution, which the first-hit and last-hit order checks depend on.
        TestSupport.settle(1100);
    }

    private static VocabStatsActivity openVocabulary(ChineseTextReaderActivity a) {
        shadowOf(a).clickMenuItem(R.id.menuVocabulary);
        // As in openSettings, the recorded Intent must be built into the activity by hand.
        return Robolectric.buildActivity(VocabStatsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    private static VocabStatsActivity withWords() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        use(a, "中文", 3, 0);
        use(a, "学习", 2, 3);
        use(a, "我", 1, 3);
        use(a, "图书馆", 1, 1);
        return openVocabulary(a);
    }

    private static ListView list(VocabStatsActivity v) {
        return v.findViewById(R.id.vocabList);
    }

    /** Each row as "word|side text". */
    private static List<String> rows(VocabStatsActivity v) {
        List<String> rows = new ArrayList<>();
        ListView list = list(v);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is made fresh from the adapter, not taken from the laid-out list.
            View row = list.getAdapter().getView(i, null, list);
            TextView word = first(row, TextView.class);
            TextView side = (TextView) ((android.view.ViewGroup) row).getChildAt(2);
            // Anything from " [" onward is cut from the word; child 2 of the row is taken as the
            // side text, so this depends on that layout order.
            rows.add(word.getText().toString().replaceAll(" \\[.*", "") + "|" + side.getText());
        }
        return rows;
    }

    private static void menu(VocabStatsActivity v, int item) {
        shadowOf(v).clickMenuItem(item);
    }

    @Test
    public void theWordsAreListedWithTheirSideTextAndStars() throws Exception {
        VocabStatsActivity v = withWords();
        // The default list holds three rows, without 我; row 1, 学习 with three stars, must show the
        // star3 drawable.
        assertEquals(List.of("中文|Essential", "学习|Frequent", "图书馆|Specific"), rows(v));
        ImageView star = first(list(v).getAdapter().getView(1, null, list(v)), ImageView.class);
        assertEquals(R.drawable.star3, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachSortKeyAndFilterGivesItsOrderAndRows() throws Exception {
        VocabStatsActivity v = withWords();
        menu(v, R.id.menuSortHitCount);
        // Hit count sorts 3, 2, 1; rating puts 学习 (3) before 图书馆 (1) and the unrated 中文 last.
        assertEquals(List.of("中文|3 hits", "学习|2 hits", "图书馆|1 hits"), rows(v));
        menu(v, R.id.menuSortRating);
        assertEquals(List.of("学习|Frequent", "图书馆|Specific", "中文|Essential"), rows(v));
        menu(v, R.id.menuSortFirstHit);
        // 中文 was used first and 图书馆 last, so first-hit and last-hit sorts put them at opposite
        // ends.
        assertEquals("中文", rows(v).get(0).split("\\|")[0]);
        assertEquals("图书馆", rows(v).get(2).split("\\|")[0]);
        menu(v, R.id.menuSortLastHit);
        assertEquals("图书馆", rows(v).get(0).split("\\|")[0]);
        assertEquals("中文", rows(v).get(2).split("\\|")[0]);
        // Frequency sort is chosen before the filters, so the one-character and all-words lists
        // that follow are in that order.
        menu(v, R.id.menuSortFrequency);
        menu(v, R.id.menuFilterOneChar);
        assertEquals(List.of("我|Essential"), rows(v));
        menu(v, R.id.menuFilterAll);
        assertEquals(List.of("我|Essential", "中文|Essential", "学习|Frequent", "图书馆|Specific"), rows(v));
    }

    @Test
    public void aRatingChangedInTheDetailShowsInTheList() throws Exception {
        VocabStatsActivity v = withWords();
        // Row 2 is 图书馆; setting five stars in its dialog must change that row's icon to star5
        // without reopening the screen.
        TestSupport.click(list(v), 2);
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.wd_rating)).setRating(5);
        ImageView star = first(list(v).getAdapter().getView(2, null, list(v)), ImageView.class);
        assertEquals(R.drawable.star5, shadowOf(star.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aLongPressedWordLeavesTheListAndTheStats() throws Exception {
        VocabStatsActivity v = withWords();
        // A long press on row 1, 学习, removes it from the list, and the stats database then holds
        // three of the four words.
        list(v).getOnItemLongClickListener().onItemLongClick(list(v), list(v).getAdapter().getView(1, null, list(v)), 1, 1);
        assertEquals(List.of("中文|Essential", "图书馆|Specific"), rows(v));
        StatsDatabase stats = new StatsDatabase(v);
        stats.open();
        assertEquals(3, stats.queryAllWords().size());
        stats.close();
    }

    @Test
    public void theEmptyRowThatAFilterLeavesIsNoWord() throws Exception {
        VocabStatsActivity v = withWords();
        // The one-character filter leaves only 我; once it is long-pressed away, the placeholder
        // row takes its place and is built reusing the old row.
        menu(v, R.id.menuFilterOneChar);
        View row = list(v).getAdapter().getView(0, null, list(v));
        list(v).getOnItemLongClickListener().onItemLongClick(list(v), row, 0, 0);
        View empty = list(v).getAdapter().getView(0, row, list(v));
        list(v).getOnItemClickListener().onItemClick(list(v), empty, 0, 0);
        // Clicking the placeholder does nothing, and long-pressing it returns false.
        assertFalse(list(v).getOnItemLongClickListener().onItemLongClick(list(v), empty, 0, 0));
        assertEquals(v.getString(R.string.MsgStatsAdd) + "|" + v.getString(R.string.Empty), rows(v).get(0));
    }

    @Test
    public void deletingTheThreeStarLevelRemovesExactlyTheWordsRated60() throws Exception {
        VocabStatsActivity v = withWords();
        // Confirming the delete dialog with its rating_change bar at 3 removes both three-star
        // words, 学习 and 我, leaving two rows.
        menu(v, R.id.menuDeleteRating);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((RatingBar) d.findViewById(R.id.rating_change)).setRating(3);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu(v, R.id.menuFilterAll);
        assertEquals(List.of("中文|Essential", "图书馆|Specific"), rows(v));
        StatsDatabase stats = new StatsDatabase(v);
        // The stats database is opened with beginTransaction and the dictionary attached before
        // findWord; a word no longer in the stats gives a stat id of -1.
        stats.beginTransaction();
        stats.openDictionary();
        assertEquals(-1, stats.findWord("学习").getStatId());
        assertEquals(-1, stats.findWord("我").getStatId());
        assertEquals(2, stats.queryAllWords().size());
        stats.closeDictionary();
        stats.close();
    }

    @Test
    public void withNoWordTheEmptyRowShows() throws Exception {
        // A fresh start with no recorded word shows a single placeholder row.
        VocabStatsActivity v = openVocabulary(TestSupport.start().get());
        assertEquals(1, list(v).getAdapter().getCount());
        assertEquals(v.getString(R.string.MsgStatsAdd) + "|" + v.getString(R.string.Empty), rows(v).get(0));
    }
}
