/*
 * Shows the articles of one feed in a grid and passes a tapped article to a listener. The listener
 * and feed URL must be set through the chainable setters before the activity is created.
 * onActivityCreated then builds the adapter, starts a FeedLoader on the URL and marks the adapter
 * as downloading. Loaded articles become FeedSourceRecord entries added to the adapter, and the
 * list refresh is posted to the UI thread; a load error marks the adapter failed instead.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.adapter.FeedAdapter;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceRecord;
import com.galrotec.feed.Article;
import com.galrotec.feed.FeedLoader;

import java.util.ArrayList;

public class FeedContentFragment extends Fragment{

    private FeedItemListener listener;
    private String feedUrl;
    private FeedAdapter adapter;

    public interface FeedItemListener{
        void onFeedItemSelected(FeedSourceRecord feedRecord);
    }

    public FeedContentFragment setListener(FeedItemListener listener){
        this.listener = listener;
        return this;
    }

    public FeedContentFragment setFeedUrl(String url){
        this.feedUrl = url;
        return this;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a listener no adapter or loader is created, so the grid stays empty and no feed
        // is fetched.
        if (listener==null) return;

        adapter  = new FeedAdapter(getActivity());

        final GridView resultList = getView().findViewById(R.id.feedContentList);
        resultList.setAdapter(adapter);
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The tapped item is cast to FeedSourceRecord, the type onFeedLoaded adds, and
                // passed on unchanged.
                listener.onFeedItemSelected((FeedSourceRecord) adapter.getItem(position));
            }
        });

        FeedLoader fl = new FeedLoader();
        fl.execute(feedUrl);
        fl.setListener(new FeedLoader.FeedListener() {
            @Override
            public void onFeedLoaded(ArrayList<Article> result) {
                // A load that ends after this fragment left the screen changes nothing.
                if (getActivity() == null) return;
                // An empty result adds nothing but still refreshes the grid, which clears the
                // downloading state only if the adapter does so on refresh.
                for (int i=0;i<result.size();i++){
                    FeedSourceRecord fr = new FeedSourceRecord();
                    // The article description is stored in the record's url field and its link in
                    // the note field, so a listener reading the record sees them under those
                    // names.
                    fr.setUrl(result.get(i).getDescription());
                    fr.setTitle(result.get(i).getTitle());
                    fr.setNote(result.get(i).getLink());
                    adapter.addFeed(fr);
                }

                // The refresh is posted through runOnUiThread because adapter views are refreshed
                // on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError() {
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.setFailed();
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        // Marks the adapter as downloading after the loader has started; onError later replaces
        // this with setFailed.
        this.adapter.setDownloading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so its root layout parameters are not applied
        // from the container.
        return inflater.inflate(R.layout.fragment_feedreader, null);
    }

}
