package com.garmedor.tool.chinesetextreader.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.dictionary.DictionaryManager;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;
import com.garmedor.tool.chinesetextreader.helper.WordHtmlFormatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter for personal vocab list.
 *
 */
public class VocabAdapter extends BaseAdapter
{	
	private static String LOG_TAG = "CTR_VOCAB_ADAPTER";
	
	private Context context;
	private ArrayList<VocabEntry> entries;
	/**
	 * The filtered and sorted view of entries. With filterMode 2 it is the same list object as
	 * entries.
	 */
	private ArrayList<VocabEntry> visibleEntries;
	/**
	 * Collects rows while loading. finishLoading sets it to null, so addEntry works only before
	 * that call.
	 */
	private ArrayList<VocabEntry> newEntries;
	
	private String colorTag;
	private int selectedPosition; 
	private int sortKey;
	private int displayMode;
	
	/*
	  Filter for single or multiple-char entries.
	  0: one character entries.
	  1: two or more character entries.
	  2: all entries.
	 */
	private int filterMode;
	/**
	 * The filterMode that visibleEntries was last built with. Setting it to -1 forces the next
	 * applyFilter to rebuild the list.
	 */
	private int sortedMode;
	
	private boolean loaded;
	private boolean hideSortText;
	
	// Holder for screen widgets.
	static class VocabHolder 
	{
		TextView wordView;
		TextView hitsView;
		ImageView ratingView;
		LinearLayout container;
	}
	
	public VocabAdapter(Context c)
	{
		context = c;
		entries = new ArrayList<VocabEntry>();
		visibleEntries = new ArrayList<VocabEntry>();
		newEntries = new ArrayList<VocabEntry>();
		selectedPosition = -1;
		colorTag = context.getString(R.string.HTMLColorTextContext);
		
		displayMode = AppPreferences.getCharDisplayMode(c);
		filterMode = 1;
		// No list is built yet, so the first applyFilter must build it.
		sortedMode = -1;
		// Each VocabEntry receives sortKey, but compareTo reads the adapter's current value, so a
		// new key takes effect at the next sort.
		sortKey = 2;
		loaded = false;
		hideSortText = false;
	}
	
	// Create a string for displaying VocabEntry item.
	private String formatWord(VocabEntry ve)
	{
		StringBuilder sb = new StringBuilder();
		
		if(displayMode == 0)
			sb.append(WordHtmlFormatter.wrapColor(ve.getSimplified(), colorTag)+" [" + WordHtmlFormatter.wrapColor(ve.getTraditional(), colorTag) + "]");
		else if(displayMode == 1)
			sb.append(WordHtmlFormatter.wrapColor(ve.getTraditional(), colorTag)+" [" + WordHtmlFormatter.wrapColor(ve.getSimplified(), colorTag) + "]");
		else if(displayMode == 2)
			sb.append(WordHtmlFormatter.wrapColor(ve.getSimplified(), colorTag));
		else 
			sb.append(WordHtmlFormatter.wrapColor(ve.getTraditional(), colorTag));
		
		return sb.toString();
	}
	
	// Set/reset items from new list.
	public void finishLoading()
	{
		entries = newEntries;
		newEntries = null;
		this.applyFilter();
		loaded = true;
	}
	
	// Set filter, 1-char, multi-char, or all.
	public void setFilterMode(int f)
	{
		filterMode = f;
	}
	
	// Add entry.
	public void addEntry(WordStat ws)
	{
		newEntries.add(new VocabEntry(ws, sortKey));
	}
	
	public void setHideSortText(boolean hst)
	{
		hideSortText = hst;
	}
	
	// Filter through list.
	public void applyFilter()
	{
		// Filter only if the modes about to be run don't match the one previously run.
		if(sortedMode != filterMode)
		{
			// In mode 2 the lists are shared, so the sort below also reorders entries.
			if(filterMode == 2)
			{
				visibleEntries = entries;
			}
			else
			{
				visibleEntries = new ArrayList<VocabEntry>();
				
				for(int i = 0; i < entries.size(); i++)
				{
					// && binds tighter than ||: mode 0 keeps single-char entries and mode 1 keeps
					// multi-char ones, judged by the simplified form's length.
					if(entries.get(i).getSimplified().length() == 1 && filterMode == 0 || entries.get(i).getSimplified().length() > 1 && filterMode == 1)
						visibleEntries.add(entries.get(i));
				}
			}
			
			sortedMode = filterMode;
		}

		// Sort the filtered list.
		Collections.sort(visibleEntries);
	}
	
	public void setSortKey(int d)
	{
		sortKey = d;	
	}
	
	public ArrayList<VocabEntry> getEntries()
	{
		return entries;
	}
	
	public void removeByRating(int rating)
	{
		for(int i = 0; i < entries.size(); i++)
		{
			if(entries.get(i).getRating() == rating)
			{
				entries.remove(i);
				// Steps back so the element shifted into index i is checked as well.
				i--;
			}
		}
		
		// Now re-apply filter.
		// Force re-filter by resetting the previously run mode.
		sortedMode = -1;
		this.applyFilter();
		
		notifyDataSetChanged();
	}
	
	// Remove entry from list if its traditional forms match.
	public void removeAt(int pos)
	{
		// pos indexes the visible list, not entries; the match against entries is by traditional
		// form.
		VocabEntry ve = visibleEntries.get(pos);
		for(int i = 0; i < entries.size(); i++)
		{
			if(entries.get(i).getTraditional().equals(ve.getTraditional()))
			{
				entries.remove(i);
				// Ends the loop after the first match, so only one entry with that traditional
				// form is removed.
				i = entries.size() + 1;
			}
		}
		
		// Now re-apply filter.
		// Force re-filter by resetting the previously run mode.
		sortedMode = -1;
		this.applyFilter();
		
		notifyDataSetChanged();
	}
	
	/**
	 * Class for vocab item.
	 *
	 */
	public class VocabEntry extends WordStat implements Comparable
	{
		int order;
		String frequencyText;
		String hitsText;
		
		// New entry based on WordStat.
		public VocabEntry(WordStat ws, int order)
		{
			super();
			simplified = ws.getSimplified();
			traditional = ws.getTraditional();
			
			// Frequency.
			frequencyText = DictionaryManager.getFrequencyLabel(ws.getFrequency(), context);
			
			// Count + " hits".
			hitsText = ws.getHitCount() + " " + context.getString(R.string.Hits_lc);
			
			lastHit = ws.getLastHit();
			firstHit = ws.getFirstHit();
			
			// Integer for ordering.
			this.order = order;
			frequency = ws.getFrequency();
			hitCount = ws.getHitCount();
			rating = ws.getRating();
		}
		
		// Getters.
		public String getFrequencyText() { return frequencyText; }
		public String getHitsText() { return hitsText; }
		/**
		 * lastHit needs at least 10 characters; a leading YYYY-MM-DD part becomes YYYY/MM/DD.
		 */
		public String getLastDate() { return lastHit.substring(0, 10).replace("-", "/"); }
		public String getFirstDate() { return firstHit.substring(0, 10).replace("-", "/"); }
		
		// Comparison for sorting.
		@Override
		public int compareTo(Object item)
		{
			VocabEntry obj = (VocabEntry)item;
			
			// Keys 0 and 1 compare hit times as strings, which orders them by time only while all
			// values share one zero-padded format.
			switch(sortKey)
			{
			// Sort by first hit.
			case 0:
				return firstHit.compareTo(obj.getFirstHit());
			// Sort by frequency level.
			case 2:
				int freq = obj.getFrequency();
				
				if(frequency < freq)
					return -1;
				else if(frequency == freq)
					return 0;
				else 
					return 1;
			// Sort by hit count (most first).
			case 3:
				int hits = obj.getHitCount();
				
				if(hitCount < hits)
					return 1;
				else if(hitCount == obj.getHitCount())
					return 0;
				else
					return  -1;	
			case 4:	
			// Sort by rating (highest first).
				int rating = obj.getRating();
				
				if(this.rating < rating)
					return 1;
				else if(this.rating == rating)
					return 0;
				else 
					return -1;
				
			// Sort by last hit (most recent first).
			case 1:
			default:
				return obj.getLastHit().compareTo(lastHit);
			}
		}
	}
	
	// ------------------- Adapter methods ----------------------
	@Override
	public int getCount() 
	{
		// An empty visible list still reports one row, which shows the loading or empty message.
		if(visibleEntries.size() == 0)
			return 1;
		else
			return visibleEntries.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return visibleEntries.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Reference to the root (LinearLayout) of each item.
        View row = convertView;
        VocabHolder wrapper;
    
        // Set data.
        if(row == null)
        {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.vocab_row, null);
	        wrapper = new VocabHolder();
        	wrapper.wordView = row.findViewById(R.id.StatsChar);
        	wrapper.hitsView = row.findViewById(R.id.StatsSortText);
        	wrapper.ratingView = row.findViewById(R.id.StatsRating);
        	wrapper.container = row.findViewById(R.id.StatsItemContainer);
        	
        	// Adjust top and bottom padding here.
	        wrapper.wordView.setPadding(10, 15, 10, 15);
	        // Padding and gravity are set only when the row is created; recycled rows keep them.
	        wrapper.hitsView.setPadding(10, 15, 10, 15);
	        
	        wrapper.wordView.setGravity(Gravity.CENTER_VERTICAL);
	        wrapper.hitsView.setGravity(Gravity.CENTER_VERTICAL);
        	
        	row.setTag(wrapper);
        }
        else
            wrapper = (VocabHolder)row.getTag();
        
        // Setup marker for still-empty list.
		if(visibleEntries.size() == 0)
		{
			wrapper.hitsView.setText(context.getString(R.string.Empty));
			if(loaded)
				wrapper.wordView.setText(context.getString(R.string.MsgStatsAdd));
			else
				wrapper.wordView.setText(context.getString(R.string.MsgStatsLoading));
			Drawable star = context.getResources().getDrawable(R.drawable.star_null);
			wrapper.ratingView.setImageDrawable(star);
			// A recycled word row keeps its position as id; the empty row has none.
			row.setId(View.NO_ID);
			return row;
		}
        
		// Tag for ordered text.
        wrapper.wordView.setId(position);
        wrapper.hitsView.setId(position);
        wrapper.ratingView.setId(position);
    	row.setId(position);
    	
    	// Show data.
		VocabEntry ve = visibleEntries.get(position);
		wrapper.wordView.setText(Html.fromHtml(this.formatWord(ve)));

		// The side text follows the sort key: the frequency label for keys 2 and 4, the hit count
		// for 3, and a date otherwise.
		switch(sortKey)
		{
		case 2:
		case 4:
			wrapper.hitsView.setText(ve.getFrequencyText());
			break;
		case 3:
			wrapper.hitsView.setText(ve.getHitsText());
			break;
		case 0:
			if(hideSortText)
				wrapper.hitsView.setText("");
			else
				wrapper.hitsView.setText(ve.getFirstDate());
			break;
		case 1:
		default:
			if(hideSortText)
				wrapper.hitsView.setText("");
			else
				wrapper.hitsView.setText(ve.getLastDate());
			break;

		}
		
    	// Show rating as star.
    	int rating = ve.getRating();
    	int resID = R.drawable.star0;
    	if(rating == 20)
    		resID = R.drawable.star1;
    	else if(rating == 40)
    		resID = R.drawable.star2;
    	else if(rating == 60)
    		resID = R.drawable.star3;
    	else if(rating == 80)
    		resID = R.drawable.star4;
    	else if(rating == 100)
    		resID = R.drawable.star5;
    	
    	Drawable star = context.getResources().getDrawable(resID);
        wrapper.ratingView.setImageDrawable(star);
        
        // Change color of selected row.
        if(position == selectedPosition)
        {
        	LinearLayout container = row.findViewById(R.id.StatsItemContainer);
        	container.setBackgroundColor(context.getResources().getColor(R.color.ColorBackgroundListItemSelected));
        }
    	
    	// Return view.
        return row;
	}
}
