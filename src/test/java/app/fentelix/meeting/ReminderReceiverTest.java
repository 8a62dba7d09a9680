/*
 * Checks ReminderReceiver against the reminder list kept as a JSON array in shared preferences,
 * where each reminder's id is also its trigger time in milliseconds. Firing a daily reminder moves
 * its id forward by whole calendar days, schedules an alarm for that time and posts a notification
 * under the old id. Firing a one-time reminder removes it and posts default text.
 * MainActivity.removeReminder then drops the entry and cancels its alarm.
 */
package app.fentelix.meeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderReceiverTest {

    private static final long DAY = 24L * 3600 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();

    private JSONArray list() throws Exception {
        // Reads the stored list straight from preferences, with [] when nothing is stored.
        return new JSONArray(app.getSharedPreferences("meeting_settings", 0).getString("fs_reminders", "[]"));
    }

    private void fire(long id, String text, String repeat) {
        new ReminderReceiver().onReceive(app, new Intent(ReminderReceiver.ACTION)
            .putExtra(ReminderReceiver.EXTRA_ID, id).putExtra(ReminderReceiver.EXTRA_TEXT, text)
            .putExtra(ReminderReceiver.EXTRA_REPEAT, repeat));
    }

    private String posted(long id) {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Notifications are looked up by the reminder id cast to int.
        return shadowOf(nm).getNotification((int) id).extras.getString("android.text");
    }

    @Test
    public void dailyReminderIsSetACalendarDayOnAndOneTimeOneIsRemoved() throws Exception {
        long daily = System.currentTimeMillis() - 2 * DAY - 60000, once = System.currentTimeMillis() - 1000;
        app.getSharedPreferences("meeting_settings", 0).edit().putString("fs_reminders", new JSONArray()
            .put(new JSONObject().put("id", daily).put("text", "Stand up").put("repeat", "daily"))
            .put(new JSONObject().put("id", once).put("text", "Call").put("repeat", "")).toString()).commit();

        fire(daily, "Stand up", "daily");
        // daily is now − 2 days − 60 s; stepping whole days gives now − 1 day − 60 s, then now −
        // 60 s, then now + 1 day − 60 s, the first time ahead of now, which is daily + 3 days.
        long next = daily + 3 * DAY;
        assertEquals(next, list().getJSONObject(0).getLong("id"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(next, alarm.getTriggerAtMs());
        Intent sent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(ReminderReceiver.ACTION, sent.getAction());
        assertEquals(next, sent.getLongExtra(ReminderReceiver.EXTRA_ID, 0));
        assertEquals("daily", sent.getStringExtra(ReminderReceiver.EXTRA_REPEAT));
        // The notification is posted under the id that fired, not the rescheduled one.
        assertEquals("Stand up", posted(daily));

        fire(once, null, null);
        // The one-time reminder is removed, leaving only the rescheduled daily entry; with no text
        // extra, the fixed default text is posted.
        assertEquals(1, list().length());
        assertEquals("你设置的提醒时间到了", posted(once));

        MainActivity.removeReminder(app, next);
        assertEquals(0, list().length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TimeZone zone = TimeZone.getDefault();
        ZoneId berlin = ZoneId.of("Europe/Berlin");
        // The default zone is process-wide, so it is switched to Berlin only inside try and
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone(berlin));
        try {
            ZonedDateTime eve = ZonedDateTime.of(2099, 3, 28, 8, 0, 0, 0, berlin);
            fire(eve.toInstant().toEpochMilli(), "Stand up", "daily");
            // The chosen morning falls just before Berlin's spring clock change, so the next 08:00
            // is only 23 hours on; the step follows local calendar days. A reminder whose time is
            // still ahead also moves one day on.
            assertEquals(eve.plusDays(1).toInstant().toEpochMilli(), list().getJSONObject(0).getLong("id"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
