/*
 * Shows one WordStat in the word detail layout and hands the view to WordDetailPresenter, which
 * fills it and reports updates. The close button is wired to the listener unless setCloseHidden
 * hid it. The word, listener and close flag are set through chainable setters before the activity
 * is created; without a word nothing is wired.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;
import com.garmedor.tool.chinesetextreader.helper.WordDetailPresenter;

public class WordDetailFragment extends Fragment{

    private WordStat word;
    private WordDetailListener listener;
    private boolean closeHidden;

    public WordDetailFragment setListener(WordDetailListener listener){
        this.listener = listener;
        return this;
    }

    public WordDetailFragment setCloseHidden(boolean closeHidden){
        this.closeHidden = closeHidden;
        return this;
    }

    public interface WordDetailListener{
        void onClose();
        void onWordSaved(WordStat word);
    }

    public WordDetailFragment setWord(WordStat word){
        this.word = word;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a word the layout stays unfilled and the close button gets no handler.
        if (this.word == null) return;

        if (closeHidden){
            getView().findViewById(R.id.wd_close).setVisibility(View.GONE);
        }else{
            getView().findViewById(R.id.wd_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClose();
                }
            });
        }

        // The presenter gets the activity, the root view and the word, and is not kept in a field.
        new WordDetailPresenter(getActivity(), getView(), word,
        new WordDetailPresenter.WordUpdateListener(){

            @Override
            public void onWordUpdated(WordStat word) {
                // Passes the word this fragment was given, not the presenter's argument, to
                // onWordSaved.
                listener.onWordSaved(WordDetailFragment.this.word);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_worddetail, null);
    }
}
