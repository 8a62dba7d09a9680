/*
 * Builds a screen of a record button over a scrollable note and turns taps into START or STOP
 * commands for AssistantService, asking for the microphone permission first (and, from API 33, the
 * notification permission). Notes reach the view in three ways. While a round runs, the service
 * calls dispatchAssistantNote on the static instance. An ASSIST_STOPPED broadcast, received only
 * between onResume and onPause, makes showFinalNote read the final title and text from prefs. An
 * intent carrying view_asst loads that file on create or on a new intent. The static reminder
 * helpers keep a JSON list under fs_reminders and pair each entry with an exact alarm whose
 * request code comes from the entry's id.
 */
package app.fentelix.meeting;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;

/**
 * 启动页：一个录音按钮 + 一段笔记文本。助理的实时文本、终稿与通知里 view 的笔记都显示在这里。
 * 定时提醒（prefs 里的 JSON 列表 + 精确闹钟）也由这里重排与移除。
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "FentelixMain";
    /**
     * The same prefs file holds the reminder list and the final title and text that showFinalNote
     * reads.
     */
    private static final String PREFS = "meeting_settings";

    /** Set in onCreate and cleared in onDestroy; AssistantService reads it from its worker threads. */
    private static volatile MainActivity instance;

    private Button recButton;
    private TextView noteView;
    /**
     * Registered only while resumed, so a round that ends while this screen is paused does not
     * change the note; onResume resets only the button, from sRunning.
     */
    private final BroadcastReceiver stoppedReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { showFinalNote(); }
    };

    public static MainActivity getInstance() { return instance; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        recButton = new Button(this);
        recButton.setOnClickListener(v -> onRecordClick());
        noteView = new TextView(this);
        noteView.setMovementMethod(new ScrollingMovementMethod());
        root.addView(recButton);
        root.addView(noteView);
        setContentView(root);
        // Handles a fresh launch by the notification's view action; onNewIntent handles an
        // activity that is already running.
        showViewedNote(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the latest intent, so later reads see this one and not the
        // launch intent.
        setIntent(intent);
        showViewedNote(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken from the service's flag on each resume, since a round may have started or stopped
        // while this screen was away.
        recButton.setText(AssistantService.sRunning ? R.string.rec_stop : R.string.rec_start);
        // ASSIST_STOPPED is sent to this package only, after a round's final write.
        IntentFilter f = new IntentFilter("app.fentelix.meeting.ASSIST_STOPPED");
        // From API 33 a receiver registered at run time must say whether it is exported;
        // NOT_EXPORTED limits delivery to this app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stoppedReceiver, f, RECEIVER_NOT_EXPORTED);
        else registerReceiver(stoppedReceiver, f);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; unregistering a receiver that is not registered
        // throws.
        unregisterReceiver(stoppedReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points here, so a newer activity created before this one is
        // destroyed keeps its registration.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    /** 助理线程调用：在 UI 线程显示本轮实时笔记。 */
    public void dispatchAssistantNote(String sessionStamp, String text) {
        // Each call replaces the whole view text with the stamp header and the given text.
        runOnUiThread(() -> noteView.setText("Assistant " + sessionStamp + "\n\n" + text));
    }

    private void onRecordClick() {
        // While a round runs, the same button stops it, and stopping needs no permission check.
        if (AssistantService.sRunning) { sendToAssistant(AssistantService.ACTION_STOP); return; }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so earlier versions ask for
        // the microphone alone.
        String[] perms = Build.VERSION.SDK_INT >= 33
            ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}
            : new String[]{Manifest.permission.RECORD_AUDIO};
        for (String p : perms) {
            // One missing permission is enough to request the whole set; the start then happens in
            // onRequestPermissionsResult instead.
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) { requestPermissions(perms, 1); return; }
        }
        sendToAssistant(AssistantService.ACTION_START);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // 只看麦克风：通知权限被拒也照样录音
        for (int k = 0; k < results.length; k++) {
            // Results are matched by name, because the arrays follow the requested order, which
            // depends on the API level. If the dialog is dismissed, the arrays can be empty and
            // nothing happens.
            if (!Manifest.permission.RECORD_AUDIO.equals(permissions[k])) continue;
            if (results[k] == PackageManager.PERMISSION_GRANTED) sendToAssistant(AssistantService.ACTION_START);
            else noteView.setText(R.string.permission_not_granted);
        }
    }

    private void sendToAssistant(String action) {
        Intent i = new Intent(this, AssistantService.class).setAction(action);
        try {
            // The service enters the foreground on every command, so each may start it that way.
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
        } catch (Throwable t) { Log.e(TAG, "assistant " + action + ": " + t.getMessage()); }
        // For STOP the label changes back later, in showFinalNote, when the broadcast arrives.
        if (AssistantService.ACTION_START.equals(action)) recButton.setText(R.string.rec_stop);
    }

    /** 一轮结束：显示服务留在 prefs 里的终稿，按钮回到开始。 */
    private void showFinalNote() {
        SharedPreferences p = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Missing keys give an empty title and text, so the view then shows "# " followed by blank
        // lines.
        noteView.setText("# " + p.getString("fs_pending_assistant_title", "") + "\n\n"
            + p.getString("fs_pending_assistant_text", ""));
        recButton.setText(R.string.rec_start);
    }

    /** 通知的 view：显示笔记目录里的 view_asst 文件，读不到则显示 view_asst_text。 */
    private void showViewedNote(Intent intent) {
        String name = intent == null ? null : intent.getStringExtra("view_asst");
        // An intent without view_asst, such as a plain launcher start, leaves the note view
        // unchanged.
        if (name == null) return;
        String text = intent.getStringExtra("view_asst_text");
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        // Looks in the external Documents directory, or in internal files when that directory is
        // unavailable; the name is joined as given.
        File f = new File(dir != null ? dir : getFilesDir(), name);
        try {
            // If the file is missing or unreadable, text stays the view_asst_text extra, which may
            // be null.
            if (f.isFile()) text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (Throwable t) { Log.e(TAG, "view note: " + t.getMessage()); }
        noteView.setText(text);
    }

    /**
     * 重复提醒响过后：从 firedAt 起按天/周往后推到未来，新提醒替换列表里原条目，并设精确闹钟。
     * A reminder's id is its time in ms.
     */
    static void rescheduleRepeat(Context ctx, long id, long firedAt, String text, String repeat) {
        // 按本机时区的日历天推，跨夏令时仍是同一钟点
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(firedAt);
        // Always advances at least once. Example: a daily reminder that fired Monday 09:00 and is
        // handled Wednesday 10:00 steps to Tuesday 09:00, then Wednesday 09:00, then Thursday
        // 09:00, the first time strictly after now. "weekly" steps 7 days; any other repeat value
        // steps 1 day.
        do c.add(Calendar.DAY_OF_MONTH, "weekly".equals(repeat) ? 7 : 1); while (c.getTimeInMillis() <= System.currentTimeMillis());
        long next = c.getTimeInMillis();
        try {
            JSONArray list = reminders(ctx);
            int at = indexOf(list, id);
            // put(index, value) overwrites an existing index and appends at length, so an id
            // missing from the list adds a new entry.
            list.put(at < 0 ? list.length() : at,
                new JSONObject().put("id", next).put("text", text).put("repeat", repeat));
            // The list entry and the alarm both use next as their id, so a later
            // removeReminder(next) finds and cancels both.
            saveReminders(ctx, list);
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, alarmIntent(ctx, next, text, repeat));
        } catch (Throwable t) { Log.e(TAG, "rescheduleRepeat: " + t.getMessage()); }
    }

    /** 删除提醒并取消其闹钟。 */
    static void removeReminder(Context ctx, long id) {
        try {
            JSONArray list = reminders(ctx);
            int at = indexOf(list, id);
            // The alarm is cancelled even when the id is not in the list.
            if (at >= 0) { list.remove(at); saveReminders(ctx, list); }
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // Text and repeat are passed as null because a bare id is enough to match the armed
            // alarm.
            am.cancel(alarmIntent(ctx, id, null, null));
        } catch (Throwable t) { Log.e(TAG, "removeReminder: " + t.getMessage()); }
    }

    /** The request code is the id narrowed to int; extras do not take part in matching for cancel. */
    private static PendingIntent alarmIntent(Context ctx, long id, String text, String repeat) {
        Intent i = new Intent(ctx, ReminderReceiver.class).setAction(ReminderReceiver.ACTION)
            .putExtra(ReminderReceiver.EXTRA_ID, id)
            .putExtra(ReminderReceiver.EXTRA_TEXT, text)
            .putExtra(ReminderReceiver.EXTRA_REPEAT, repeat);
        // The cast keeps the low 32 bits of the millisecond id. FLAG_UPDATE_CURRENT replaces the
        // extras of a matching pending intent, and from API 31 a mutability flag must be given.
        return PendingIntent.getBroadcast(ctx, (int) id, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** 提醒列表：prefs 里一个 JSON 数组，元素为 {id, text, repeat}。 */
    private static JSONArray reminders(Context ctx) {
        // A missing key parses as an empty array, and a stored value that is not a JSON array also
        // gives an empty list, which the next save overwrites.
        try { return new JSONArray(ctx.getSharedPreferences(PREFS, MODE_PRIVATE).getString("fs_reminders", "[]")); }
        catch (Throwable t) { return new JSONArray(); }
    }

    private static void saveReminders(Context ctx, JSONArray list) {
        ctx.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("fs_reminders", list.toString()).apply();
    }

    private static int indexOf(JSONArray list, long id) {
        for (int k = 0; k < list.length(); k++) {
            // Elements that are not objects are skipped, and optLong gives 0 for a missing id, so
            // such an entry matches only an id of 0.
            JSONObject o = list.optJSONObject(k);
            if (o != null && o.optLong("id") == id) return k;
        }
        return -1;
    }
}
