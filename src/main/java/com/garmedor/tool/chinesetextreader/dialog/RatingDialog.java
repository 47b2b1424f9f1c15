/*
 * Asks the user for a star rating and, on Delete, tells VocabStatsActivity to delete words at the
 * level derived from it. The message text is filled once the dialog is showing, because its views
 * exist only then.
 */
package com.garmedor.tool.chinesetextreader.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.VocabStatsActivity;

public class RatingDialog
{
    private VocabStatsActivity activity;
    private Dialog dialog;

    public RatingDialog(VocabStatsActivity activity)
    {
        this.activity = activity;
    }

    private void fillMessage()
    {
        TextView title = dialog.findViewById(R.id.rating_message);
        title.setText(activity.getString(R.string.MsgRatingDelete));
    }

    /**
     * The cast applies before the multiplication, so the star value is truncated first. For
     * example, 3.5 stars becomes 3 and then level 60; 5 stars gives 100 and 0 stars gives 0.
     */
    private void submitRating()
    {
        RatingBar rating = dialog.findViewById(R.id.rating_change);
        int level = (int) rating.getRating() * 20;

        activity.deleteLevel(level);
    }

    public void show()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.MsgRating));

        LayoutInflater li = activity.getLayoutInflater();
        builder.setView(li.inflate(R.layout.rating, null));
        builder.setNegativeButton(activity.getString(R.string.Cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(activity.getString(R.string.Delete), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The deletion runs before the dialog is dismissed, on the positive button only.
                submitRating();
                dialog.dismiss();
            }
        });

        dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                fillMessage();
            }
        });

        dialog.show();
    }
}
