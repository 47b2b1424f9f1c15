/*
 * Downloads a feed URL off the main thread with OkHttp, then parses the text on the main thread in
 * onPostExecute. The parser is an Observable with this loader registered as its observer, so
 * parsed articles arrive through update and go to the listener, while a missing body or a parse
 * failure goes to onError. setListener must be called before execute, since both paths dereference
 * the listener.
 */
package com.galrotec.feed;

import android.os.AsyncTask;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class FeedLoader extends AsyncTask implements Observer {
    private FeedListener listener;
    private RssParser parser;
    /**
     * Static, so the latest list replaces any earlier one across all loaders.
     */
    private static ArrayList<Article> articles = new ArrayList<>();


    public FeedLoader() {
        super();
        parser = new RssParser();
        parser.addObserver(this);
    }

    /**
     * Only params[0], the URL, is used; a non-success status or an IOException yields null instead
     * of a body.
     */
    protected String fetchFeed(String... params) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(params[0]).build();

        try {
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                return response.body().string();
            }
            response.close();
        } catch (IOException e) {
            // The null result reports the error once, from onPostExecute.
            e.printStackTrace();
        }
        return null;
    }

    public void setListener(FeedListener listener) {
        this.listener = listener;
    }

    /**
     * Success returns without notifying the listener here; the articles reach it through update.
     */
    protected void parseFeed(String output) {
        if (output != null) {
            try {
                parser.parse(output);
                Log.i("RSS Parser ", "RSS parsed correctly!");
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        listener.onError();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // The first execute argument must be the URL string.
        return fetchFeed((String) objects[0]);
    }

    @Override
    protected void onPostExecute(Object obj) {
        parseFeed((String) obj);
    }

    @Override
    public void update(Observable o, Object arg) {
        articles = (ArrayList<Article>) arg;
        listener.onFeedLoaded(articles);
    }

    public interface FeedListener {
        void onError();
        void onFeedLoaded(ArrayList<Article> feed);

    }
}
