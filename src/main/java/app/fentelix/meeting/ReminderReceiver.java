/*
 * Handles the reminder broadcast: it reads the id, text and repeat extras, then sends daily or
 * weekly reminders to MainActivity.rescheduleRepeat and any other repeat value to
 * MainActivity.removeReminder. After that it posts a high-importance notification that opens
 * MainActivity when tapped. The id is also used as the PendingIntent request code and the
 * notification id, so a later alarm with the same id replaces the earlier banner.
 */
package app.fentelix.meeting;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * 接收定时提醒广播 → 发通知横幅。
 * for repeat=daily/weekly 链式重排下一次（一次性只 rm）。
 */
public class ReminderReceiver extends BroadcastReceiver {
    public static final String ACTION = "app.fentelix.meeting.REMINDER";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_REPEAT = "repeat";
    private static final String CHANNEL = "fentelix_reminder";

    @Override
    public void onReceive(Context ctx, Intent i) {
        String text = i.getStringExtra(EXTRA_TEXT);
        // -1 marks a missing id. Both bookkeeping calls below run only for positive ids, but the
        // notification is still posted.
        long id = i.getLongExtra(EXTRA_ID, -1);
        String repeat = i.getStringExtra(EXTRA_REPEAT);
        if (text == null || text.isEmpty()) text = "你设置的提醒时间到了";

        // repeat=daily/weekly → 重排下一次, 否则移除该提醒
        if ("daily".equals(repeat) || "weekly".equals(repeat)) {
            if (id > 0) MainActivity.rescheduleRepeat(ctx, id, id, text, repeat);
        } else {
            if (id > 0) MainActivity.removeReminder(ctx, id);
        }

        NotificationManager nm = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Android 8.0+ 必须有 channel
        if (Build.VERSION.SDK_INT >= 26) {
            // Creating the channel on every alarm is harmless, because an existing channel with
            // this id keeps its importance setting.
            NotificationChannel ch = new NotificationChannel(
                CHANNEL, "AI 提醒", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("语音助手设置的定时提醒");
            nm.createNotificationChannel(ch);
        }
        // 点击通知 → 打开 MainActivity
        Intent open = new Intent(ctx, MainActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The cast keeps only the low 32 bits of the id. FLAG_UPDATE_CURRENT refreshes an existing
        // PendingIntent with the same request code instead of adding another one.
        PendingIntent pi = PendingIntent.getActivity(
            ctx, (int) id, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(ctx, CHANNEL);
        } else {
            b = new Notification.Builder(ctx);
        }
        b.setSmallIcon(android.R.drawable.ic_dialog_info)
         .setContentTitle("Fentelix 提醒 ⏰")
         .setContentText(text)
         .setContentIntent(pi)
         .setAutoCancel(true);
        // A failure in notify is swallowed so that the receiver returns normally; the reschedule
        // or removal above has already run.
        try {
            nm.notify((int) id, b.build());
        } catch (Throwable ignored) {}
    }
}
