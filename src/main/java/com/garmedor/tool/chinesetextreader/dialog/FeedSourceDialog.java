/*
 * Shows an add-or-edit dialog for an online feed source and stores the result through
 * FeedSourceDao. Construction without a feed puts it in add mode, while passing a feed switches to
 * edit mode with an extra Delete button. Fields are filled from the feed once the dialog is
 * showing. Saving and deleting report back through FeedSourceListener.
 */
package com.garmedor.tool.chinesetextreader.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceDao;
import com.garmedor.tool.chinesetextreader.fragment.FeedSourceFragment;

public class FeedSourceDialog
{
    private Activity activity;
    private Dialog dialog;
    private FeedSourceListener listener;
    /**
     * A null feed means add mode; otherwise its id selects the row to update or delete.
     */
    private FeedSourceFragment.FeedSource feed;

    /**
     * onFeedSaved receives the saved name and URL together with a type that is always 0 here.
     * onFeedRemoved is called with null from the Delete button.
     */
    public interface FeedSourceListener
    {
        public void onFeedSaved(String name, String url, int type);

        public void onFeedRemoved(String url);
    }

    public FeedSourceDialog(Activity activity, FeedSourceListener listener)
    {
        this.activity = activity;
        this.listener = listener;
    }

    public FeedSourceDialog(Activity activity, FeedSourceFragment.FeedSource feed, FeedSourceListener listener)
    {
        this.activity = activity;
        this.listener = listener;
        this.feed = feed;
    }

    /**
     * Runs from onShow, when the inflated text fields can be found; in add mode the fields keep
     * their layout defaults.
     */
    private void fillFields()
    {
        if (feed != null)
        {
            TextView title = dialog.findViewById(R.id.fm_feedname);
            title.setText(feed.name);

            TextView url = dialog.findViewById(R.id.fm_feedurl);
            url.setText(feed.url);
        }
    }

    /**
     * An empty name or URL returns without writing or calling the listener.
     */
    private void saveFeed()
    {
        TextView title = dialog.findViewById(R.id.fm_feedname);
        String sTitle = title.getText().toString();

        TextView url = dialog.findViewById(R.id.fm_feedurl);
        String sUrl = url.getText().toString();

        if ((sTitle.length() == 0) || (sUrl.length() == 0))
            return;

        if ((sUrl.indexOf("http://") != 0) && (sUrl.indexOf("https://") != 0))
            sUrl = "http://" + sUrl;

        FeedSourceDao dbFeedSource = new FeedSourceDao(this.activity);
        dbFeedSource.beginTransaction();
        // Inserts a new row in add mode or updates the row with feed.id in edit mode, always with
        // type 0.
        if (feed == null)
            dbFeedSource.insert(sTitle, sUrl, 0);
        else
            dbFeedSource.update(feed.id, sTitle, sUrl, 0);
        dbFeedSource.close();

        listener.onFeedSaved(sTitle, sUrl, 0);
        dialog.dismiss();
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.MsgDictionary));

        LayoutInflater li = activity.getLayoutInflater();
        builder.setView(li.inflate(R.layout.onlinefeedsourcesmanager, null));

        String buttonLabel;
        DialogInterface.OnClickListener clickListener;

        // Only edit mode adds the Delete button; both modes put saveFeed on the positive button,
        // labelled Add or Update.
        if (feed == null)
        {
            buttonLabel = activity.getString(R.string.Add);
            clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    saveFeed();
                }
            };
        }
        else
        {
            builder.setNegativeButton(activity.getString(R.string.Delete), new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    FeedSourceDao dbFeedSource = new FeedSourceDao(activity);
                    dbFeedSource.beginTransaction();
                    // The row is deleted by id, and the listener gets null instead of the URL.
                    dbFeedSource.deleteById(feed.id);
                    dbFeedSource.close();

                    listener.onFeedRemoved(null);
                    dialog.dismiss();
                }
            });

            buttonLabel = activity.getString(R.string.Update);
            clickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    saveFeed();
                }
            };
        }

        builder.setPositiveButton(buttonLabel, clickListener);

        builder.setNeutralButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener()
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
                fillFields();
            }
        });

        dialog.show();

        // The dismiss listener does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
            }
        });
    }
}
