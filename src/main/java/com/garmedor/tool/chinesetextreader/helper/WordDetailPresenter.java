/*
 * Fills a word detail view with the word's characters in the preferred display mode, a speak
 * button, a star rating saved to the stats database, and dictionary lines for the word. The
 * constructor does all the setup and then starts RelatedWordsLoader. Its background step only
 * posts work to the UI thread. There the exact matches are added first; about 300 ms later come
 * entries that start with the word, most frequent first, under a related-words heading. Each
 * rating change is reported to the listener with the updated WordStat.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.base.speech.TextSpeaker;
import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

public class WordDetailPresenter {
    private Activity activity;
    private String contextLabel;
    private int contextMode;
    private RatingBar ratingBar;
    private LinearLayout relatedContainer;
    private StatsDatabase ratingStore;
    private View rootView;
    private WordUpdateListener listener;
    /**
     * The queries and view inserts run in runnables on the UI thread, so doInBackground returns at
     * once, having done no database work itself.
     */
    private class RelatedWordsLoader extends AsyncTask<WordStat, Void, Void> {
    	/**
    	 * The posted runnables read this when they run, not when they are posted; since the
    	 * constructor passes one word per execute, they see that word.
    	 */
    	WordStat currentWord;
        private void addRelatedLine(WordStat relatedWord) {
            String line = WordHtmlFormatter.formatWordLine(contextMode, contextLabel, relatedWord);
            // Each line is its own inflated TextView holding HTML from formatWordLine, added in
            // call order.
            TextView tvItem = (TextView) activity.getLayoutInflater().inflate(R.layout.fragment_worddetail_relatedline, null);
            tvItem.setText(Html.fromHtml(line));
            relatedContainer.addView(tvItem);
        }

        protected Void loadRelated(WordStat... params) {
            for (WordStat item : params) {
                currentWord = item; 
            	activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DictionaryManager manager = new DictionaryManager(activity);
                        manager.open();
                        Cursor exactMatch = manager.queryWords(currentWord.getTraditional(), DictionaryManager.MODE_SEARCH_EXACT);
                        if (exactMatch != null && exactMatch.getCount() > 0) {
                            exactMatch.moveToFirst();
                            for (int i = 0; i < exactMatch.getCount(); i++) {
                                WordStat relatedWord = new WordStat();
                                // Cursor columns 1 to 4 are read as simplified, traditional,
                                // pinyin and translation.
                                relatedWord.setSimplified(exactMatch.getString(1));
                                relatedWord.setTraditional(exactMatch.getString(2));
                                relatedWord.setPinyin(exactMatch.getString(3));
                                relatedWord.setTranslation(exactMatch.getString(4));
                                addRelatedLine(relatedWord);
                                exactMatch.moveToNext();
                            }
                        }
                        exactMatch.close();
                        manager.close();
                        // The 300 ms delay lets the exact matches show first; the Handler is
                        // created on the UI thread, so this runnable also runs there.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                DictionaryManager manager = new DictionaryManager(activity);
                                manager.open();
                                Cursor probRelated = manager.queryWordsOrdered(currentWord.getTraditional(), DictionaryManager.MODE_SEARCH_START, "frequency");
                                boolean first = true;
                                if (probRelated != null && probRelated.getCount() > 0) {
                                    probRelated.moveToFirst();
                                    for (int i = 0; i < probRelated.getCount(); i++) {
                                        WordStat relatedWord = new WordStat();
                                        relatedWord.setSimplified(probRelated.getString(1));
                                        relatedWord.setTraditional(probRelated.getString(2));
                                        relatedWord.setPinyin(probRelated.getString(3));
                                        relatedWord.setTranslation(probRelated.getString(4));
                                        // Entries whose traditional form equals the word are
                                        // skipped, because the exact pass already listed them. The
                                        // heading goes in just before the first remaining line, so
                                        // no heading appears if no lines remain.
                                        if (!relatedWord.getTraditional().equals(currentWord.getTraditional())) {
                                            if (first) {
                                                TextView tvTitle = 
                                                		(TextView) activity.getLayoutInflater().inflate(R.layout.fragment_worddetail_relatedline, null);
                                                tvTitle.setText(activity.getString(R.string.RelatedWords));
                                                relatedContainer.addView(tvTitle);
                                                first = false;
                                            }
                                            addRelatedLine(relatedWord);
                                        }
                                        probRelated.moveToNext();
                                        // Setting i to the count ends the loop after index 31, so
                                        // at most 32 entries are read, minus any that are skipped.
                                        if (i > 30) {
                                            i = probRelated.getCount();
                                        }
                                    }
                                }
                                probRelated.close();
                                manager.close();
                            }
                        }, 300);
                    }
                });
            }
            return null;
        }

        @Override
        protected Void doInBackground(WordStat... params) {
            return loadRelated(params);
        }
    }

    public interface WordUpdateListener {
        void onWordUpdated(WordStat wordStat);
    }

    public WordDetailPresenter( Activity activity, View rootView, final WordStat stat,  WordUpdateListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.rootView = rootView;
        this.contextLabel = activity.getString(R.string.HTMLColorTextContext);
        this.contextMode = AppPreferences.getCharDisplayMode(activity);
        ((TextView) rootView.findViewById(R.id.wd_word)).setText(Html.fromHtml(WordHtmlFormatter.formatWordSummary(this.contextMode, this.contextLabel, stat)));
        rootView.findViewById(R.id.wd_tts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always speaks the traditional form, whatever the display mode.
                new TextSpeaker(activity).speak(stat.getTraditional());
            }
        });

        this.ratingBar = rootView.findViewById(R.id.wd_rating);
        // The stars shown are the stored rating divided by 20, so a stored 60 shows 3 stars.
        this.ratingBar.setRating((float) (stat.getRating() / 20));
        this.ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The int cast drops a half star, so 3.5 stars is stored as 60. The value is saved
                // under the traditional form and then passed to the listener.
                stat.setRating(((int) rating) * 20);
                ratingStore = new StatsDatabase(activity);
                ratingStore.open();
                ratingStore.addOrUpdateRating(stat.getTraditional(), stat.getRating());
                ratingStore.close();
                listener.onWordUpdated(stat);
            }
        });
        this.relatedContainer = rootView.findViewById(R.id.wd_listRelated);
        new RelatedWordsLoader().execute(stat);
    }
}
