/*
 * Runs a dictionary lookup dialog built on AlertDialog. The constructor opens the dictionary
 * database if needed, and show() inflates the layout, wiring the views only once the dialog is
 * showing. search() runs Chinese then English queries according to searchMode and fills a
 * TranslationAdapter row by row. A long press copies a result into the target EditText, or to the
 * clipboard when none is set, and adds a hit in StatsDatabase. After the first search, tapping a
 * result opens a WordDetailDialog that refreshes the list when the word changes.
 */
package com.garmedor.tool.chinesetextreader.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.adapter.TranslationAdapter;
import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

public class DictionaryDialog
{
    private Activity activity;
    private EditText targetEditText;
    private DictionaryManager dbHelper;
    private ListView resultsList;
    private TranslationAdapter resultsAdapter;
    /**
     * Last trimmed query, set only when search() reads the input.
     */
    private String searchText;
    /**
     * Selects which queries search() runs: 4 tries Chinese then English, 3 only Chinese, 0 only
     * English. toggleSearchType cycles through them.
     */
    private int searchMode;
    /**
     * Null until show() runs; bindViews, search and toggleSearchType all look up views through it.
     */
    private Dialog dialog;
    /**
     * True when the DictionaryManager was already open at construction. The dismiss listener
     * closes only a connection this dialog opened itself with open().
     */
    private boolean databaseReady = false;

    public DictionaryDialog(Activity activity)
    {
        this.activity = activity;
        dbHelper = new DictionaryManager(this.activity);
        if (dbHelper.isOpen())
            databaseReady = true;
        else
            dbHelper.open();
        // Starts in mode 4, matching the first step of the toggle cycle.
        this.searchMode = 4;
    }

    /**
     * Appends every row the query returns to the adapter without clearing it, so consecutive calls
     * accumulate. It returns the row count so search() can decide whether to fall back to the next
     * query.
     */
    private int queryTranslations(String word, int mode)
    {
        Log.d("CTR_DICTIONARY_DIALOG", "Getting Translations of " + word + " in LANG==" + mode);
        Cursor mCursor = dbHelper.queryWords(word, mode);
        mCursor.moveToFirst();

        // Columns 1 to 5 feed addEntry, and column 0 is not read.
        for (int i = 0; i < mCursor.getCount(); i++)
        {
            resultsAdapter.addEntry(
                    mCursor.getString(1),
                    mCursor.getString(2),
                    mCursor.getString(3),
                    mCursor.getString(4),
                    mCursor.getInt(5));
            mCursor.moveToNext();
        }
        // Reload runs once after all rows are added rather than per row.
        resultsAdapter.reload();
        int count = mCursor.getCount();
        mCursor.close();
        return count;
    }

    /**
     * Tapping a result before any search reaches this empty handler; search() replaces the click
     * listener with one that opens word details.
     */
    private void onResultSelected(final int position)
    {

    }

    /**
     * Called from onShow because the dialog's inflated views can be looked up only once the dialog
     * has been shown.
     */
    private void bindViews()
    {
        resultsList = dialog.findViewById(R.id.listTranslationsDico);

        Button bSearchType = dialog.findViewById(R.id.bSearchType);
        bSearchType.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleSearchType();
            }
        });

        Button searchButton = dialog.findViewById(R.id.bSearch);
        searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                search();
            }
        });


        EditText et = dialog.findViewById(R.id.etSearch);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    search();
                // Returning false leaves the editor free to run its own handling of the action
                // after the search.
                return false;
            }
        });

        resultsAdapter = new TranslationAdapter(activity);
        resultsList.setAdapter(resultsAdapter);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                onResultSelected(position);
            }
        });

        // longClick on an item will add the item to the reading text
        // or to the clipboard
        resultsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                copyItem(position);
                return true;
            }
        });
    }

    /**
     * Copies the displayed word at position either into targetEditText or to the clipboard, then
     * records one hit for that word in the stats database.
     */
    private void copyItem(int position)
    {
        if (targetEditText != null)
        {
            String str = resultsAdapter.getDisplayWord(position);
            targetEditText.append(str);

            Toast.makeText(activity, activity.getString(R.string.MsgItemCopiedToText), Toast.LENGTH_SHORT).show();
        }
        else
        {
            String content = resultsAdapter.getDisplayWord(position);
            ClipboardManager clipboard = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
            Toast.makeText(activity, activity.getString(R.string.MsgItemCopiedToClipboardStats), Toast.LENGTH_SHORT).show();
        }

        StatsDatabase statDb = new StatsDatabase(activity);
        statDb.beginTransaction();
        statDb.addOrUpdateHitCount(resultsAdapter.getDisplayWord(position), 1);
        statDb.close();
    }

    /**
     * The adapter is cleared and given a searching message before the empty check. An empty or
     * whitespace-only query therefore returns with an empty list showing that message.
     */
    private void search()
    {
        EditText et = dialog.findViewById(R.id.etSearch);
        Log.d("CTR_DICTIONARY_DIALOG", "Translate: " + et.getText().toString());

        resultsAdapter.clear();
        resultsAdapter.setMessage(activity.getString(R.string.MsgSearching));

        searchText = et.getText().toString().trim();
        if (searchText.equals(""))
            return;

        // A second clear drops the searching message before real results are added.
        resultsAdapter.clear();
        resultsAdapter.setSearchQuery(searchText);
        int numResults = 0;

        // first search Chinese
        if ((this.searchMode == 3) || (this.searchMode == 4))
        {
            resultsAdapter.setSearchMode(3);
            numResults = queryTranslations(searchText, DictionaryManager.MODE_SEARCH_EXACT);
            if (numResults == 0)
                numResults = queryTranslations(searchText, DictionaryManager.MODE_SEARCH_PRONUN);
        }

        // then search English
        if ((this.searchMode == 0) || (this.searchMode == 4))
        {
            // In mode 4 the English query runs only when both Chinese queries found nothing; in
            // mode 0 numResults is still 0, so it always runs.
            if (numResults == 0)
            {
                resultsAdapter.setSearchMode(0);
                numResults = queryTranslations(searchText, DictionaryManager.MODE_SEARCH_ALL);
            }
        }

        // If no findings, show message
        if (numResults == 0)
            resultsAdapter.setMessage(activity.getString(R.string.MsgNoDefinition));

        // Scrolls back to the first row so a new result list starts at its top.
        resultsList.setSelectionFromTop(0,0);

        // override OnItemClickListener
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                WordDetailDialog detailDialog = new WordDetailDialog(activity, (WordStat) resultsAdapter.getItem(position),
                        new WordDetailDialog.WordDetailListener() {
                            @Override
                            public void onWordChanged(WordStat word) {
                                resultsAdapter.notifyDataSetChanged();
                            }
                        });
                detailDialog.show();
            }
        });
    }

    /**
     * Cycles 4 to 3 to 0 and back to 4, and relabels the button with the symbol for the new mode.
     * Any other value is left unchanged.
     */
    private void toggleSearchType()
    {
        Button bSearchType = dialog.findViewById(R.id.bSearchType);
        if (this.searchMode == 4)
        {
            this.searchMode = 3;
            bSearchType.setText(activity.getString(R.string.SymbolChinese));
        }
        else if (this.searchMode == 3)
        {
            this.searchMode = 0;
            bSearchType.setText(activity.getString(R.string.SymbolEnglish));
        }
        else if (this.searchMode == 0)
        {
            this.searchMode = 4;
            bSearchType.setText(activity.getString(R.string.SymbolAuto));
        }
    }

    /**
     * Builds a fresh AlertDialog each call and keeps it in the dialog field.
     */
    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.MsgDictionary));

        LayoutInflater li = activity.getLayoutInflater();
        builder.setView(li.inflate(R.layout.dictionary, null));
        builder.setNegativeButton(activity.getString(R.string.Close), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                bindViews();
            }
        });

        dialog.show();

        // The dictionary connection is closed on dismiss only when this instance opened it; a
        // connection that was already open is left to whoever opened it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (!databaseReady)
                    dbHelper.close();
            }
        });
    }

    /**
     * Set before the user long-presses a result; leaving it null sends copies to the clipboard
     * instead.
     */
    public void setTargetEditText(EditText editText)
    {
        targetEditText = editText;
    }
}
