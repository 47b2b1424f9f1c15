package com.garmedor.tool.chinesetextreader.adapter;

import com.garmedor.tool.chinesetextreader.dialog.WordDetailDialog;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

/**
 * Refreshes the bound adapter's rows when a word changes in the detail dialog. The adapter field
 * must be set before the listener is called.
 */
class TranslationAdapter$1 implements WordDetailDialog.WordDetailListener {
    TranslationAdapter adapter;

    @Override
    public void onWordChanged(WordStat wordStat) {
        this.adapter.notifyDataSetChanged();
    }
}
