/*
 * Shows an array of text lines as list rows, and in add mode appends one extra final row holding
 * an add prompt. setLines must be called before the list asks for rows, because getCount and
 * getView read the array directly.
 */
package com.garmedor.tool.chinesetextreader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;

public class TextAdapter extends BaseAdapter
{
	private Context context;
	private String lines[];
	private boolean addMode;

	public TextAdapter(Context c)
	{
		context = c;
		addMode = false;
	}
	
	public void setAddMode(boolean b)
	{
		addMode = b;
	}
	
	public void setLines(String l[])
	{
		lines = l;
	}
	
	@Override
	public int getCount() 
	{
		// Example: with 3 lines in add mode the count is 4, and getView treats position 3 (equal
		// to lines.length) as the add row.
		if(addMode)
			return lines.length + 1 ;
		else
			return lines.length;
	}

	@Override
	public Object getItem(int position) 
	{
		// No object is exposed per row, so callers identify rows by position only.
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
		// Init view.
		View v = convertView;
		if (v == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = inflater.inflate(R.layout.text_row, null);
		}
			
		// Setup marker for 'Add New Vocab Entry' (at the end of the list).
		if(addMode && lines.length == position)
			((TextView)v.findViewById(R.id.TextTitle)).setText(context.getString(R.string.MsgTextAdd));
		else
			((TextView)v.findViewById(R.id.TextTitle)).setText(lines[position]);
		
		// Return view.
        return v;
	}
}
