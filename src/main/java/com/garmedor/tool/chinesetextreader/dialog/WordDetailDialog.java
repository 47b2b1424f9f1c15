/*
 * Shows a single WordStat in a dialog by reusing the word detail layout and handing its views to
 * WordDetailPresenter. Edits made through the presenter are forwarded to the WordDetailListener,
 * which DictionaryDialog uses to refresh its results list. The dialog supplies its own Close
 * button, so the layout's close control is hidden.
 */
package com.garmedor.tool.chinesetextreader.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;
import com.garmedor.tool.chinesetextreader.helper.WordDetailPresenter;

public class WordDetailDialog {
    public interface WordDetailListener
    {
        public void onWordChanged(WordStat word);
    }

    private Dialog dialog;
    private Activity activity;
    private WordDetailListener listener;
    /**
     * The word shown and edited; it is passed as is to the presenter.
     */
    private WordStat word;

    public WordDetailDialog(Activity activity, WordStat word, WordDetailListener listener)
    {
        this.activity = activity;
        this.word = word;
        this.listener = listener;
    }

    /**
     * Runs from onShow, so the decor view already holds the inflated layout. The presenter is
     * given that view to find its controls and reports updates that are passed straight on to the
     * listener.
     */
    private void bindDetailView()
    {
        new WordDetailPresenter(
            activity, dialog.getWindow().getDecorView(), word,
            new WordDetailPresenter.WordUpdateListener() {
                @Override
                public void onWordUpdated(WordStat word) {
                    listener.onWordChanged(word);
                }
            });
        // Hidden because the dialog's negative Close button already dismisses it.
        dialog.findViewById(R.id.wd_close).setVisibility(View.GONE);
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.MsgRating));

        LayoutInflater li = activity.getLayoutInflater();
        builder.setView(li.inflate(R.layout.fragment_worddetail_content, null));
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
                bindDetailView();
            }
        });

        // Views are bound in onShow after this call, not before it.
        dialog.show();
    }
}
