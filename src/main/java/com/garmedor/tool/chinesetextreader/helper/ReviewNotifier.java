/*
 * Posts a notification showing one word picked at random from the stats database for review. The
 * title is the word's characters in the display mode from the preferences, the text is its
 * translation, and a tap opens the main reader activity. Nothing is posted when no word is picked.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;

import com.garmedor.tool.chinesetextreader.ChineseTextReaderActivity;
import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.dictionary.StatsDatabase;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

public class ReviewNotifier {
    private Context context;

    public ReviewNotifier(Context ctx) {
        this.context = ctx;
    }

    public void showReviewNotification() {
        WordStat word = StatsDatabase.pickRandomWord(this.context);
        if (word != null) {
            String contextTextColor = this.context.getString(R.string.HTMLColorTextContext);
            int characterDisplayMode = AppPreferences.getCharDisplayMode(this.context);
            // With request code 0 and flags 0, repeated calls reuse one PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this.context, 0, new Intent(this.context, ChineseTextReaderActivity.class), 0);
            NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
            // The translation is shown raw here, without the reformatting that formatWordLine applies.
            bigStyle.bigText(word.getTranslation());
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.context).setSmallIcon(R.drawable.icon).setContentTitle(Html.fromHtml(WordHtmlFormatter.formatWordSummary(characterDisplayMode, contextTextColor, word))).setContentText(word.getTranslation()).setContentIntent(contentIntent).setStyle(bigStyle);
            // Because the id is always 1, each new notification replaces the previous one instead
            // of stacking.
            NotificationManagerCompat.from(this.context).notify(1, mBuilder.build());
        }
    }
}
