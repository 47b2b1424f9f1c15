/*
 * Covers the launcher's first start and the database setup it runs. The tests check the progress
 * dialog of the update, the library holding only its add row, recovery after the dictionary could
 * not be written, and the upgrade of a version one stats database. They start the launcher through
 * TestSupport or Robolectric's buildActivity, then open the dictionary or stats databases directly
 * to check their content. The first test also draws the window into target/screens/start.png,
 * which relies on the native graphics mode declared on the class.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher opens as Android starts it, shows the database update on the first
 * start, then the library with its add row. Writes target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    @Test
    public void firstStartShowsTheUpdateThenTheLibrary() throws Exception {
        TestSupport.resetProcess();
        // Built directly rather than through TestSupport.launch, which would wait for the dialog
        // to close; here the update dialog must still be showing when checked.
        ChineseTextReaderActivity a = org.robolectric.Robolectric
                .buildActivity(ChineseTextReaderActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        // waitFor idles the looper until the update dialog is hidden.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        ListView list = TestSupport.library(a);
        // With no text added yet, the adapter holds only the add row, titled MsgTextAdd.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(a.getString(R.string.MsgTextAdd),
                ((TextView) row.findViewById(R.id.TextTitle)).getText().toString());

        View decor = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; native graphics mode makes draw produce
        // real pixels.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screens/start.png");
        // mkdirs creates target/screens when absent; compress returning false fails the test.
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }

    /** The frequency that the Mandarin dictionary gives a word, or -1 if it can't be read. */
    private static int dictionaryFrequency(Context c, String word) {
        DictionaryManager dictionary = new DictionaryManager(c).open();
        // Exact-mode query; the frequency is taken from column 5 of the first row, an empty cursor
        // gives -1, and both the cursor and the database are closed before returning.
        Cursor words = dictionary.queryWords(word, DictionaryManager.MODE_SEARCH_EXACT);
        int frequency = words.moveToFirst() ? words.getInt(5) : -1;
        words.close();
        dictionary.close();
        return frequency;
    }

    @Test
    public void aDictionaryThatCouldNotBeMadeIsMadeAtTheNextStart() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The first start makes the dictionary before the test disturbs it.
        TestSupport.start();
        // A new dictionary version, and a storage error while it is copied.
        app.getSharedPreferences("general_pref", 0).edit().putInt("DB_DICTIONARY_VERSION_MANDARIN", 9).commit();
        // The database is deleted and its path taken by a directory holding a file, so the next
        // start cannot write the dictionary there.
        File blocked = app.getDatabasePath("dictionary_mandarin");
        app.deleteDatabase("dictionary_mandarin");
        File inTheWay = new File(blocked, "in-the-way");
        assertTrue(inTheWay.getParentFile().mkdirs() && inTheWay.createNewFile());
        TestSupport.start();
        // The blocker is removed before the third start; that start must then make the dictionary,
        // giving 学习 a frequency above 0.
        assertTrue(inTheWay.delete() && blocked.delete());
        TestSupport.start();
        assertTrue(dictionaryFrequency(app, "学习") > 0);
    }

    @Test
    public void theUpgradeOfAVersionOneStatsDatabaseFillsTheFrequencies() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The databases folder may not exist before any start, so it is made before the file is
        // created.
        app.getDatabasePath("stats").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("stats"), null);
        // Builds the version one layout by hand: no stats_word_frequency column, and one row for
        // 学习 with two hits.
        db.execSQL("create table stats (stats_id integer primary key autoincrement, stats_word_smplified text not null,"
                + " stats_hit_count integer not null, stats_first_hit date not null, stats_last_hit date not null)");
        db.execSQL("insert into stats (stats_word_smplified, stats_hit_count, stats_first_hit, stats_last_hit)"
                + " values (?, ?, ?, ?)", new Object[]{"学习", 2, "2020-01-01 10:00:00", "2020-01-02 10:00:00"});
        // The user version is set to 1 so the app's start finds a version one database.
        db.setVersion(1);
        db.close();
        ChineseTextReaderActivity a = TestSupport.start().get();
        // Reopened read-only after the start: stats_word_frequency must now exist and equal the
        // dictionary's frequency for 学习.
        db = SQLiteDatabase.openDatabase(a.getDatabasePath("stats").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("select stats_word_frequency from stats", null);
        assertTrue(c.moveToFirst());
        assertEquals(dictionaryFrequency(a, "学习"), c.getInt(0));
        c.close();
        db.close();
    }
}
