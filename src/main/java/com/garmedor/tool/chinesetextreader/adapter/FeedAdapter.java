/*
 * Backs a list of feed sources that collapses to one status row while a download runs or after it
 * fails. setDownloading, setFailed and addFeed each set at most one of the two flags. addFeed
 * clears both, so the first added feed ends the status row and the list shows every stored feed.
 * getCount, getItem and getView read the same flags, so they agree on whether a position indexes
 * feeds.
 */
package com.garmedor.tool.chinesetextreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceRecord;

import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<FeedSourceRecord> feeds;
	
	boolean failed;
	boolean downloading;
	
	public FeedAdapter(Context c)
	{
		context = c;
		feeds= new ArrayList<FeedSourceRecord>();
		failed = false;
		downloading = false;
	}
	
	public void setFailed()
	{
		failed = true;
		downloading = false;
	}
	
	public void addFeed(FeedSourceRecord f)
	{
		feeds.add(f);
		failed = false;
		downloading = false;
	}
	
	public void setDownloading()
	{
		failed = false;
		downloading = true;
	}
	
	@Override
	public int getCount() 
	{
		// A single status row while downloading or after a failure.
		if(!downloading && !failed)
			return feeds.size();
		else 
			return 1;
	}

	@Override
	public Object getItem(int position) 
	{
		// While the status row is shown, there is no record behind position 0, so callers get
		// null.
		if(!downloading && !failed)
			return feeds.get(position);
		else 
			return null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView.
        View v = inflater.inflate(R.layout.fragment_feedreader_row, null);
        TextView tFeedTitle = v.findViewById(R.id.tFeedTitle);
        
        // Data for listview.
        if(downloading)
        	tFeedTitle.setText(context.getString(R.string.MsgOnlineFeedDownloading));
        else if(failed)
        	tFeedTitle.setText(context.getString(R.string.MsgOnlineFeedDownloadFailed));
        else
        	tFeedTitle.setText(feeds.get(position).getTitle());
        
        // Return view.
        return v;
	}
}
