/*
 * Looks up a word in the dictionary and lists its exact matches. A tapped entry is passed to a
 * listener; a long-pressed entry has its word copied to the clipboard and gets a hit in the
 * statistics. onActivityCreated opens a DictionaryManager and builds the adapter, and onDestroy
 * closes the dictionary, so lookupTranslations, clearAdapter and refresh only work between those
 * two. lookupTranslations appends rows to the adapter and posts the list refresh through
 * runOnUiThread.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.adapter.TranslationAdapter;
import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

public class TranslationsFragment extends Fragment {

    //**********************************************************************************************
    // Attributes definition
    //**********************************************************************************************
    private ListView listView;
    private TranslationAdapter adapter;
    private TranslationListener listener;
    private DictionaryManager dictionary;

    public interface TranslationListener{
        public void onTranslationSelected(WordStat entry);
    }

    //**********************************************************************************************
    // Class Functions
    //**********************************************************************************************

    public int lookupTranslations(String word){
        Log.d("CTR_READWORDTRANSL_FRAG", "Getting Translations for " + word);
        // Exact-match query. Each row fills one adapter entry from columns 1 to 4 read as strings
        // and column 5 read as an int.
        Cursor rs = dictionary.queryWords(word, DictionaryManager.MODE_SEARCH_EXACT);
        // A null cursor or zero rows returns 0 without touching the adapter.
        if (rs!=null && rs.getCount()>0){
            rs.moveToFirst();

            // Rows are appended to whatever the adapter already holds; clearAdapter empties it.
            for (int i=0; i<rs.getCount(); i++){
                adapter.addEntry(rs.getString(1), rs.getString(2), rs.getString(3),
                                 rs.getString(4), rs.getInt(5));
                rs.moveToNext();
            }
            // The count is read before the cursor is closed.
            int count = rs.getCount();
            rs.close();

            // With the fragment detached, the rows stay in the adapter, but no refresh is posted
            // and 0 is returned.
            if(getActivity()==null) return 0;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("CTR_READWORDTRANSL_FRAG", "Updating Translation");
                    adapter.notifyDataSetChanged();
                }
            });

            return count;
        }else{
            if (rs != null) rs.close();
            return 0;
        }
    }

    public void clearAdapter(){
        adapter.clear();
    }

    public void setListener(TranslationListener listener){
        this.listener = listener;
    }

    public void onDataCleared(){

    }

    public void refresh(){
        adapter.notifyDataSetChanged();
    }

    //**********************************************************************************************
    // Android Functions
    //**********************************************************************************************

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dictionary stays open for the fragment's lifetime and is closed in onDestroy.
        dictionary = new DictionaryManager(getActivity());
        dictionary.open();

        listView = getView().findViewById(R.id.listTranslations);
        adapter = new TranslationAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // The word shown at the pressed position is copied through the android.text
                // ClipboardManager, whose setText replaces the clipboard text.
                String text = adapter.getDisplayWord(position);

                // Copy to Clipboard
                ClipboardManager cm = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(text);

                // Show Alert
                Toast.makeText(TranslationsFragment.this.getActivity(),
                        TranslationsFragment.this.getString(R.string.MsgItemCopiedToClipboardStats),
                        Toast.LENGTH_SHORT).show();

                // Increase Hit for statistics
                StatsDatabase stats = new StatsDatabase(TranslationsFragment.this.getActivity());
                // Each long press adds one to the word's hit count in StatsDatabase; the database
                // is closed right after.
                stats.beginTransaction();
                stats.addOrUpdateHitCount(adapter.getDisplayWord(position), 1);
                stats.close();

                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items are cast to WordStat, and the listener must be set before any tap.
                listener.onTranslationSelected((WordStat) adapter.getItem(position));
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_translations, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the dictionary that onActivityCreated opened.
        if (dictionary != null) dictionary.close();
    }
}
