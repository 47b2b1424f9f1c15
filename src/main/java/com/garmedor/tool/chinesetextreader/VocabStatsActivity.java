package com.garmedor.tool.chinesetextreader;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.app.base.BaseActivity;
import com.garmedor.tool.chinesetextreader.adapter.VocabAdapter;
import com.garmedor.tool.chinesetextreader.dialog.RatingDialog;
import com.garmedor.tool.chinesetextreader.dialog.WordDetailDialog;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

import java.util.ArrayList;

/**
 * The vocabulary statistics: every word with hits, sorted and filtered from the menu.
 */
public class VocabStatsActivity extends BaseActivity {
    private static final int[] SORT_ITEMS = {R.id.menuSortFirstHit, R.id.menuSortLastHit,
            R.id.menuSortFrequency, R.id.menuSortHitCount, R.id.menuSortRating};
    private static final int[] FILTER_ITEMS = {R.id.menuFilterOneChar, R.id.menuFilterMultiChar,
            R.id.menuFilterAll};

    private VocabAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.vocab;
    }

    @Override
    protected void setupViews() {
        adapter = new VocabAdapter(this);
        ListView list = findViewById(R.id.vocabList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isWordRow(view, position)) return;
                new WordDetailDialog(VocabStatsActivity.this, (WordStat) adapter.getItem(position),
                        new WordDetailDialog.WordDetailListener() {
                            @Override
                            public void onWordChanged(WordStat word) {
                                adapter.notifyDataSetChanged();
                            }
                        }).show();
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isWordRow(view, position)) return false;
                StatsDatabase stats = new StatsDatabase(VocabStatsActivity.this);
                stats.beginTransaction();
                stats.deleteBySimplified(((WordStat) adapter.getItem(position)).getSimplified());
                stats.close();
                adapter.removeAt(position);
                return true;
            }
        });

        StatsDatabase stats = new StatsDatabase(this);
        stats.open();
        ArrayList<WordStat> words = stats.queryAllWords();
        stats.close();
        for (WordStat word : words) {
            adapter.addEntry(word);
        }
        adapter.finishLoading();
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter gives a word's row its position as id; the loading or empty row, shown also when
     * the filter leaves no word, keeps its layout id and has no word behind it.
     */
    private static boolean isWordRow(View row, int position) {
        return row.getId() == position;
    }

    /** Deletes every word of the given rating (0 to 100) from the stats and from the list. */
    public void deleteLevel(int level) {
        StatsDatabase stats = new StatsDatabase(this);
        stats.beginTransaction();
        stats.deleteByRating(level);
        stats.close();
        adapter.removeByRating(level);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vocab, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        for (int i = 0; i < SORT_ITEMS.length; i++) {
            if (item.getItemId() == SORT_ITEMS[i]) adapter.setSortKey(i);
        }
        for (int i = 0; i < FILTER_ITEMS.length; i++) {
            if (item.getItemId() == FILTER_ITEMS[i]) adapter.setFilterMode(i);
        }
        if (item.getItemId() == R.id.menuDeleteRating) {
            new RatingDialog(this).show();
            return true;
        }
        adapter.applyFilter();
        adapter.notifyDataSetChanged();
        return true;
    }
}
