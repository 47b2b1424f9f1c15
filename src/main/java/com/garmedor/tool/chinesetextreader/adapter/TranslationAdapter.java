package com.garmedor.tool.chinesetextreader.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dialog.WordDetailDialog;
import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;
import com.garmedor.tool.chinesetextreader.helper.WordHtmlFormatter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds dictionary search results sorted ascending by score, or a single message row when a
 * message is set. Ratings are filled in afterwards by background database lookups.
 */
public class TranslationAdapter extends BaseAdapter
{
	private Context context;
	private int pendingTasks;
	/**
	 * Rating tasks are counted from when they start in the background until they post. Entries
	 * added past this limit get a rating only from reload().
	 */
	private int maxTasks = 10;
	
	private ArrayList<TranslationEntry> entries;
	
	private int searchMode;
	private String query;
	
	// Holder for screen widgets.
	static class TranslationHolder 
	{
		TextView wordView;
		ImageView ratingView;
		LinearLayout container;
	}
	
	// Message shown instead of the list.
	private String message;
	
	// Character display mode.
	private int displayMode;
	private String colorTag;
	
	public TranslationAdapter(Context context)
	{
		this.context = context;
		entries = new ArrayList<TranslationEntry>();
		
		colorTag = this.context.getString(R.string.HTMLColorTextContext);
		message = "";
		// Scores are fixed in each entry's constructor from searchMode and query, so set both
		// before adding entries.
		searchMode = 4;
		
		displayMode = AppPreferences.getCharDisplayMode(context);
		pendingTasks = 0;
	}
	
	// Create a string for displaying Translation entry item.
	private String formatEntry(int index)
	{
		StringBuilder sb = new StringBuilder();
		
		// Modes 0 and 1 show both forms with the other in brackets; mode 2 shows simplified only;
		// any other value shows traditional only.
		if(displayMode == 0)
			sb.append(WordHtmlFormatter.wrapColor(entries.get(index).getSimplified(), colorTag)+ " [" + WordHtmlFormatter.wrapColor(entries.get(index).getTraditional(), colorTag) + "] (");
		else if(displayMode == 1)
			sb.append(WordHtmlFormatter.wrapColor(entries.get(index).getTraditional(), colorTag)+ " [" + WordHtmlFormatter.wrapColor(entries.get(index).getSimplified(), colorTag) + "] (");
		else if(displayMode == 2)
			sb.append(WordHtmlFormatter.wrapColor(entries.get(index).getSimplified(), colorTag)+ " (");
		else 
			sb.append(WordHtmlFormatter.wrapColor(entries.get(index).getTraditional(), colorTag)+ " (");
		
		// pinyin holds the third addEntry argument with a space after each digit 1 to 5.
		sb.append(entries.get(index).getPinyin() + "): ");
		sb.append(entries.get(index).getTranslation());
		return sb.toString();
	}
	
	// Get a tapped-on word based on display mode.
	public String getDisplayWord(int index)
	{
		// Must stay in step with formatEntry: modes 0 and 2 lead with the simplified form.
		if(displayMode == 0 || displayMode == 2)
			return entries.get(index).getSimplified();
		else 
			return entries.get(index).getTraditional();
	}
	
	// Reload the vocab statistics ratings.
	public void reload()
	{
		// Resets the counter so that addEntry can start rating tasks again.
		pendingTasks = 0;
		new ReloadTask().execute();
	}
	
	/**
	 * Set message to show instead of list.
	 * @param m String, message.
	 */
	public void setMessage(String m)
	{
		message = m;
	}
	
	/**
	 * Add an entry; entries with a negative score are ignored.
	 */
	public void addEntry(String s, String t, String p, String e, int sc)
	{
		TranslationEntry te = new TranslationEntry(s, t, p, e, sc);

		// Ignore entry with negative score.
		if(te.getScore() < 0)
			return;
		
		entries.add(te);
		message = "";
		// A full sort on every add keeps entries in ascending score order.
		Collections.sort(entries);
		
		// Limit the number of pending rating tasks.
		if(pendingTasks < maxTasks)
			new RatingTask().execute(te);
	}
	
	/**
	 * Clear existing entries.
	 */
	public void clear()
	{
		entries = new ArrayList<TranslationEntry>();
		message = "";
		notifyDataSetChanged();
	}
	
	/**
	 * Set search mode.
	 * @param m int, mode.
	 */
	public void setSearchMode(int m)
	{
		searchMode = m;
	}
	
	/**
	 * Set search query.
	 * @param q String, query.
	 */
	public void setSearchQuery(String q)
	{
		// q must not be null. It is lower-cased here to match the lower-cased definition text
		// searched in the entry constructor.
		query = q.toLowerCase().trim();
	}
	
	/**
	 * Class for translation item.
	 *
	 */
	public class TranslationEntry extends WordStat implements Comparable
	{
		private int score;
		
		// New item.
		TranslationEntry(String s, String t, String p, String e, int sc)
		{
			super();
			
			simplified = s;
			traditional = t;
			pinyin = p;
			// Example: "ni3hao3" becomes "ni3 hao3" after the trim.
			pinyin = pinyin.replaceAll("1", "1 ");
			pinyin = pinyin.replaceAll("2", "2 ");
			pinyin = pinyin.replaceAll("3", "3 ");
			pinyin = pinyin.replaceAll("4", "4 ");
			pinyin = pinyin.replaceAll("5", "5 ");
			pinyin = pinyin.trim();
			score = sc;
		
			// Change score for ranking of definition match searches.
			// Search match on definition.
			if(searchMode == 0)
			{
				// e must have at least two characters, with a delimiter at each end such as
				// "/a/b/". The substring below strips those ends and throws on shorter input.
				String defLC = e.toLowerCase();
				
				// Look for the query at a word start, treating separators, and the query's spaces,
				// as slashes.
				if(defLC.replaceAll(" ", "/").replaceAll("\\(", "/").replaceAll("\\[", "/").replaceAll("\\=", "/").replaceAll("\\{", "/").indexOf("/" + query.replaceAll(" ", "/")) < 0)
				{
					// Not found at a word start: drop the entry.
					score = -1;
				}
				else
				{
					// On exact match, rank by word length.
					if((defLC.contains("/" + query + "/"))||(defLC.contains("/to " + query + "/")))
						score = simplified.length();			
					else
						score = sc;
				}
				
				// Finish by processing def strings.
				translation = e.substring(1, e.length()-1);
				// Example: "/a/b/" becomes "a/b" and then "a, b".
				translation = translation.replaceAll("/", ", ");
			}
			// Other search modes.
			else
			{
				translation = e.substring(1, e.length()-1);
				translation = translation.replaceAll("/", ", ");
				// Shorter words score higher: a 2-char word with sc 5 scores 4805 and a 3-char
				// word 4705. With the ascending sort, the 3-char word comes first.
				score = ((50 - simplified.length()) * 100) + sc;
			}
		}
		
		// Getters.
		public int getScore() { return score; }
		
		// Comparison for sorting.
		@Override
		public int compareTo(Object obj)
		{
			// Ascending by score; equal scores compare as 0.
			if(this.getScore()< ((TranslationEntry)obj).getScore())
				return -1;
			else if(this.getScore() > ((TranslationEntry)obj).getScore())
				return 1;
			else
				return 0;
		}
	}
	
	// Start of adapter methods.
	@Override
	public int getCount() 
	{
		// Show message?
		if(message.length() > 0)
			return 1;
		else
			return entries.size();
	}

	@Override
	public Object getItem(int position) 
	{
		return entries.get(position);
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
        TranslationHolder wrapper;
    
        // Set data.
        if(row == null)
        {
	        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.fragment_translation_row, null);
	        wrapper = new TranslationHolder();
        	wrapper.wordView = row.findViewById(R.id.TranslationText);
        	wrapper.ratingView = row.findViewById(R.id.TranslationRating);
        	wrapper.container = row.findViewById(R.id.TranslationItemContainer);
        	row.setTag(wrapper);
        }
        else
            wrapper = (TranslationHolder)row.getTag();
        
        // Set content.
    	if(message.length() > 0)
    		wrapper.wordView.setText(message);
    	else
    		wrapper.wordView.setText(Html.fromHtml(this.formatEntry(position)));
    	
    	// Padding, text size and gravity are set again on every bind, including recycled rows.
    	wrapper.wordView.setPadding(10, 10, 10, 10);
    	wrapper.wordView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.TextSizeUI));
    	
        // Tag for item to use on listener.
    	wrapper.wordView.setId(position);
    	
    	wrapper.wordView.setGravity(Gravity.CENTER_VERTICAL);
    	
    	// Show rating as star. The message row has no entry, so it shows star0.
    	int rating = message.length() > 0 ? 0 : entries.get(position).getRating();
    	// Ratings map to stars in steps of 20, from 20 to 100. Any other value, including an unset
    	// rating, shows star0.
    	int resID = 0;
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
    	else
    		resID = R.drawable.star0;
    	Drawable star = context.getResources().getDrawable(resID);
        wrapper.ratingView.setImageDrawable(star);
        
        // Tag for item click.
        wrapper.ratingView.setId(position);
        row.setId(position);
    	
    	// Return view.
        return row;
	}
	
	/**
	 * Background task to rank the translation items.
	 * Should be run on a single translation item, after it is added.
	 */
	private class RatingTask extends AsyncTask<TranslationEntry, Void, Void>
	{
		// Compute ratings here.
		@Override
		protected Void doInBackground(TranslationEntry... items)
		{
			// Counted here on the background thread and released in onPostExecute on the UI
			// thread.
			pendingTasks += 1;
			
			// Init db.
			StatsDatabase db = new StatsDatabase(context);
			db.open();
			// Each task opens the stats database and the dictionary, and closes both before it
			// returns.
			db.openDictionary();
			
			// Compute.	
			for(TranslationEntry item: items)
			{
				// Ratings are looked up by the traditional form only.
				WordStat result = db.findWord(item.getTraditional());
				item.setRating(result.getRating());
			}
			
			// Close db.
			db.close();
			db.closeDictionary();
			return null;
		}
	
		// Update the listview after ratings done.
		@Override
		protected void onPostExecute(Void args)
		{
			notifyDataSetChanged();
			pendingTasks -= 1;
		}
	}
	
	/**
	 * Recomputes the rating of every current entry in one background pass, then refreshes the
	 * list.
	 */
	private class ReloadTask extends AsyncTask<Void, Void, Void>
	{
		// Compute ratings here.
		@Override
		protected Void doInBackground(Void... args)
		{
			// Init db.
			StatsDatabase db = new StatsDatabase(context);
			db.open();
			db.openDictionary();
			
			// Compute.
			for(int i = 0; i < entries.size(); i++)
			{
				TranslationEntry item = entries.get(i);
				WordStat result = db.findWord(item.getTraditional());
				item.setRating(result.getRating());
			}
			
			// Close db.
			db.close();
			db.closeDictionary();
			return null;
		}
	
		// Update the listview after ratings done.
		@Override
		protected void onPostExecute(Void args)
		{
			notifyDataSetChanged();
		}
	}

	/**
	 * Refreshes the bound adapter's rows when a word changes in the detail dialog. The adapter field
	 * must be set before the listener is called.
	 */
	static class WordChangeRefresher implements WordDetailDialog.WordDetailListener {
		TranslationAdapter adapter;

		@Override
		public void onWordChanged(WordStat wordStat) {
			this.adapter.notifyDataSetChanged();
		}
	}
}
