/*
 * Drives the settings screen under Robolectric and checks four things: chosen list values reach
 * AppPreferences, they change how the reader renders text, they schedule or cancel a repeating
 * alarm, and that alarm posts a notification. Every test starts the launcher through TestSupport
 * and opens SettingsActivity from its settings menu item. Values are set with choose, which writes
 * them straight into the ListPreference. The reminder tests share remindWithin, which first
 * records a rated word through VocabStatsTest.use so the alarm has a word to pick, then sends the
 * scheduled PendingIntent and idles the main looper before the notification is read.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.helper.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** The settings screen and the review reminder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReminderTest {

    private static SettingsActivity openSettings(ChineseTextReaderActivity a) {
        // The menu click only records the started Intent on the shadow; building SettingsActivity
        // from that Intent and calling setup is what runs its create, start and resume steps.
        shadowOf(a).clickMenuItem(R.id.menuSettings);
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    /** Chooses a value of a list preference as its dialog does. */
    @SuppressWarnings("deprecation")
    private static void choose(SettingsActivity s, String key, String value) {
        // setValue stores the value without the dialog, so the change listener that the dialog
        // would consult is not called; whatever the tests observe must follow from the stored
        // value.
        ListPreference p = (ListPreference) s.findPreference(key);
        p.setValue(value);
    }

    /**
     * Rates 学习 three stars, chooses the review range and a reminder every 6 hours, then fires the
     * scheduled alarm as the platform does: its PendingIntent is sent.
     */
    private static NotificationManager remindWithin(String min, String max) throws Exception {
        // The word gets three stars, so a range of 3 to 3 includes it and 4 to 5 excludes it.
        ChineseTextReaderActivity a = TestSupport.start().get();
        // One long-press hit on 学习, then a three-star rating.
        VocabStatsTest.use(a, "学习", 1, 3);
        SettingsActivity s = openSettings(a);
        choose(s, "PrefWOTDFilterRatingMin", min);
        choose(s, "PrefWOTDFilterRatingMax", max);
        // A frequency of 6 is what makes the app schedule the alarm fired below.
        choose(s, "PrefNotificationFrequency", "6");
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // send() delivers the saved broadcast as the platform would when the alarm goes off.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // Idling lets the receiver run and post its notification before the caller reads
        // NotificationManager.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachChosenSettingIsWhatAppPreferencesReads() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        SettingsActivity s = openSettings(a);
        choose(s, "PrefCharDisplayMode", "2");
        choose(s, "PrefLanguage", "1");
        choose(s, "PrefFontSize", "2");
        choose(s, "PrefDisplayTonesAuto", "Y");
        choose(s, "PrefWOTDFilterRatingMin", "2");
        choose(s, "PrefWOTDFilterRatingMax", "4");
        choose(s, "PrefNotificationFrequency", "12");
        assertEquals(2, AppPreferences.getCharDisplayMode(a));
        assertEquals(1, AppPreferences.getLanguage(a));
        assertEquals(2, AppPreferences.getFontSize(a));
        assertEquals("Y", AppPreferences.getDisplayTonesAuto(a));
        assertEquals(2, AppPreferences.getWotdFilterRatingMin(a));
        assertEquals(4, AppPreferences.getWotdFilterRatingMax(a));
        assertEquals(12, AppPreferences.getNotificationFrequency(a));
    }

    @Test
    public void theAppFollowsDisplayModeFontSizeAndTones() throws Exception {
        // Settings are changed first; launch, not start, then opens a second launcher in the same
        // process, so no singleton is reset and the new activity reads the stored values.
        SettingsActivity s = openSettings(TestSupport.start().get());
        choose(s, "PrefCharDisplayMode", "3");
        choose(s, "PrefFontSize", "1");
        choose(s, "PrefDisplayTonesAuto", "Y");
        ChineseTextReaderActivity a = TestSupport.launch().get();
        TestSupport.addText(a, LibraryReaderTest.LONG_TEXT);
        // Waiting for a tone subscript shows that the page was rendered with tones on; font size 1
        // appears as x-large.
        TestSupport.waitForPage(a, "<sub class=\"c_tone\">");
        String page = TestSupport.page(a);
        assertTrue(page.contains("font-size:x-large"));
        // Under the chosen display mode, the page must hold an element with id 290 and none with
        // id 310.
        assertTrue(page.contains("id=\"290\""));
        assertTrue(!page.contains("id=\"310\""));
        // Calls wordClicked through the JavaScript bridge with "2", then settles so the
        // translation list fills; its first row must start with the traditional form 學習 and its
        // pinyin.
        TestSupport.js(a, "wordClicked", "2");
        TestSupport.settle(300);
        ListView translations = a.findViewById(R.id.listTranslations);
        assertTrue(LookupTest.rowText(translations, 0).startsWith("學習 (xuéxí)"));
        // A long press on the first translation records the word in the stats, so the vocabulary
        // screen lists it, also in the traditional form.
        translations.getOnItemLongClickListener().onItemLongClick(translations, null, 0, 0);
        shadowOf(a).clickMenuItem(R.id.menuVocabulary);
        VocabStatsActivity v = Robolectric.buildActivity(VocabStatsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("學習", LookupTest.rowText(v.findViewById(R.id.vocabList), 0));
    }

    @Test
    public void theFrequencySetsOrRemovesTheRepeatingReminder() throws Exception {
        ChineseTextReaderActivity a = TestSupport.start().get();
        AlarmManager alarms = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        // Before any frequency is chosen, no alarm exists.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        SettingsActivity s = openSettings(a);
        choose(s, "PrefNotificationFrequency", "6");
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // Frequency 6 becomes an interval of 6 * 3600 * 1000 = 21,600,000 ms, as an
        // elapsed-realtime wake-up alarm whose PendingIntent targets AlarmReceiver.
        assertEquals(6 * 3600 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(AlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Frequency 0 removes the alarm, so the next scheduled one is null again.
        choose(s, "PrefNotificationFrequency", "0");
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void theAlarmPostsAWordOfTheChosenRangeAndItsTapOpensTheApp() throws Exception {
        // A range of 3 to 3 holds the three-star 学习, so notification id 1 names it in the title
        // and carries its reading and definitions as the text.
        NotificationManager nm = remindWithin("3", "3");
        Notification n = shadowOf(nm).getNotification(1);
        assertTrue(shadowOf(n).getContentTitle().toString().contains("学习"));
        assertEquals("[xuéxí] /to learn/to study/\n", shadowOf(n).getContentText().toString());

        // The content intent starts an activity from the application context, so the started
        // Intent is read from the Application shadow rather than from an activity.
        n.contentIntent.send();
        Application app = RuntimeEnvironment.getApplication();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ChineseTextReaderActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void noWordInTheRangePostsNothing() throws Exception {
        // A range of 4 to 5 excludes the only rated word, which has three stars, so firing the
        // alarm posts no notification.
        assertEquals(0, shadowOf(remindWithin("4", "5")).size());
    }
}
