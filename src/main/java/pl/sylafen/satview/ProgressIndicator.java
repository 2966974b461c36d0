/*
 * Shows and hides a download progress box in an activity and, while it is shown, refreshes the
 * frame count and transfer text twice a second. Callers set the number of pending frames with
 * SetFramesNum, count finished ones down with DecreaseFramesNum and add received bytes with
 * IncreaseDownloadedData. A count above zero slides the box in and starts a timer task, and
 * reaching zero slides it out, clears the counters and may beep or vibrate. The timer calls update
 * on its own thread, which builds the text and posts it to the UI thread, and Destroy cancels that
 * timer.
 */
package pl.sylafen.satview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ProgressIndicator {
    private static final String LOG_TAG = "PROGRESS_INDICATOR";
    /**
     * Bytes received since the box was last hidden, shown as the running total.
     */
    private int total_bytes;
    /**
     * Bytes received since the previous update tick; each tick divides it by the elapsed time and
     * then zeroes it.
     */
    private int speed_bytes;
    private int frames_num;
    private SatViewApp app;
    private Activity act;
    private String[] size_units;
    private String[] speed_units;
    /**
     * Time of the previous update tick; while it is zero, a tick shows no speed and only records
     * the time.
     */
    private long storedTime;

    private View v_indicator;
    private View v_infoBox;
    private boolean isShowing;
    private boolean notify_beep;
    private boolean notify_vibe;
    /**
     * Set by Show and cleared by Hide, so the completion signal fires only when a box that was
     * shown closes.
     */
    private boolean notify;
    private Timer timer;
    private TimerTask ttask;

    private TextView tv_num_of_frames;
    private TextView tv_speed;

    /**
     * Beep and vibration preferences are read only here, so a changed preference takes effect only
     * in a new instance.
     */
    public ProgressIndicator(SatViewApp init_app, Activity init_act, boolean enable_notify) {
        if(init_app!=null && init_act!=null) {
            app = init_app;
            act = init_act;
            app.log("{PI}> constructor()");

            size_units = app.res.getStringArray(R.array.unit_sizes);
            speed_units = app.res.getStringArray(R.array.unit_speed);

            v_indicator = init_act.findViewById(R.id.updater);
            v_infoBox = init_act.findViewById(R.id.infoBox);
            isShowing = false;
            notify = false;

            tv_num_of_frames = init_act.findViewById(R.id.updater_num_of_frames);
            tv_speed = init_act.findViewById(R.id.updater_speed);
            // With enable_notify false, both signals stay off whatever the preferences say.
            if(enable_notify){
                notify_beep = app.prefs.getBoolean("pref_beep_on_load_complete",false);
                notify_vibe = app.prefs.getBoolean("pref_vibe_on_load_complete",false);
            } else {
                notify_beep = false;
                notify_vibe = false;
            }
        }
        Reset();
    }

    public void Destroy(){
        app.log("{PI}> destructor()");
        Hide();
        Reset();
        if(ttask!=null){
            ttask.cancel();
            ttask = null;
        }
        if(timer!=null){
            timer.cancel();
            timer = null;
        }
    }

    public void Reset(){
        app.log("{PI}> Reset()");
        frames_num = 0;
        total_bytes = 0;
        speed_bytes = 0;
        notify = false;
        if(ttask!=null){
            ttask.cancel();
            ttask = null;
        }
    }

    /**
     * Clamps at zero: with frames_num 0, the decrement gives -1, which is reset to 0, and Hide is
     * called, which does nothing unless the box is showing.
     */
    public void DecreaseFramesNum(){
        frames_num--;
        app.log(String.format(Locale.getDefault(), "{PI}> DecreaseFramesNum(%d)", frames_num));
        if(frames_num==-1)frames_num=0;
        if(frames_num==0)Hide();
    }

    /**
     * Zero or a negative count hides the box, and any positive count shows it.
     */
    public void SetFramesNum(int num){
        app.log(String.format(Locale.getDefault(),"{PI}> SetFramesNum(%d)", num));

        frames_num = num;
        if(frames_num>0)
            Show();
        else
            Hide();
    }

    /**
     * The new bytes appear on screen only at the next timer tick.
     */
    public void IncreaseDownloadedData(int data){
        speed_bytes += data;
        total_bytes += data;
    }

    /**
     * isShowing is set before the UI runnable is posted, so repeated Show calls made before it
     * runs post nothing more.
     */
    public void Show(){
        if(act!=null && !isShowing) {
            app.log("{PI}> Show()");
            EnableNotifications();
            isShowing = true;
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    app.log("{PI}> Show()->runOnUiThread()");
                    // A Hide called before this ran has already closed the box.
                    if(!isShowing) return;
                    if(v_infoBox!=null && v_indicator!=null) {
                        v_infoBox.animate().translationY(0).setDuration(500);
                    }
                    // The timer is a daemon thread, so it does not keep the process alive, and it
                    // is reused across shows.
                    if(timer==null) timer = new Timer(true);
                    // Cancelling the old task keeps a single chain of ticks running.
                    if(ttask!=null){
                        ttask.cancel();
                        ttask = null;
                    }
                    ttask = new TimerTask() {
                        @Override
                        public void run() {
                            update();
                        }
                    };
                    // The first tick comes 500 ms after showing, then one comes every 500 ms.
                    timer.schedule(ttask, 500, 500);
                }
            });
        }
    }

    public void Hide(){
        if(act!=null && isShowing) {
            app.log("{PI}> Hide()");

            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(v_infoBox!=null && v_indicator!=null) {
                        // Slides the box up by the indicator's bottom edge, moving it out of view.
                        v_infoBox.animate().translationY(-v_indicator.getBottom()).setDuration(500);
                    }
                }
            });
            isShowing = false;
            if(ttask!=null) ttask.cancel();
            ttask = null;
            Log.d(LOG_TAG,"Total bytes: "+total_bytes);
            total_bytes = 0;
            speed_bytes = 0;
            frames_num = 0;
            // The signal must be sent before DisableNotifications clears the flag.
            if(notify) notifyDownloadComplete();
            DisableNotifications();
        }
    }

    @SuppressLint("MissingPermission")
    private void notifyDownloadComplete() {
        AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
        app.log("{PI}> notifyDownloadComplete()");

        // In normal mode it beeps if enabled, then falls through to vibrate only when vibration is
        // on; in vibrate mode it vibrates if either option is on; other modes do nothing.
        switch(audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                if(notify_beep) {
                    try {
                        NotificationManager notificationManager = (NotificationManager) app.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        // From Android 8 a notification shows only in a channel, whose default sound it plays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            notificationManager.createNotificationChannel(new NotificationChannel(LOG_TAG, app.res.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
                        Notification notification = new NotificationCompat.Builder(app.getApplicationContext(), LOG_TAG).setSmallIcon(android.R.drawable.stat_sys_download_done).setSound(soundUri).build();
                        // The fixed id 0 makes each completion notification replace the previous
                        // one.
                        notificationManager.notify(0, notification);
                    } catch(Exception ex) {
                        app.log(String.format("{PI}> notifyDownloadComplete() [FAILED: %s]", ex.getMessage()));
                    }
                }
                // in normal mode vibrate only when vibration is enabled
                if(!notify_vibe) break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if(notify_beep || notify_vibe){
                    try{
                        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(250);
                    } catch (Exception ex) {
                        app.log(String.format("{PI}> notifyDownloadComplete() [FAILED: %s]", ex.getMessage()));
                    }
                }
                break;
        }
    }

    public void EnableNotifications(){
        notify = true;
    }
    public void DisableNotifications(){
        notify = false;
    }

    private void update(){

        if(act==null){
            return;
        }
        app.log("{PI}> update()");

        long current_time = System.currentTimeMillis();

        double t_bytes = total_bytes;
        double s_bytes = 0.0;
        int t_bytes_unit = 0;
        // Scales the total by 1024 until it fits, up to the last unit: 3,500,000 bytes gives
        // 3417.97, then 3.34 with unit index 2.
        while(t_bytes>1024 && t_bytes_unit<(size_units.length-1)){
            t_bytes /= 1024.0;
            t_bytes_unit++;
        }

        if(storedTime>0){
            double seconds = (current_time - storedTime) / 1000.0;
            // Avoids a division by zero when two ticks share a millisecond.
            if(seconds==0.0d) seconds = 0.00000001d;
            // For example, 51,200 bytes over 0.5 s gives 102,400 B/s, which the loop below turns
            // into 100 with unit index 1.
            s_bytes = Math.floor(speed_bytes / seconds);
            speed_bytes = 0;
        }
        storedTime = current_time;

        int s_bytes_unit = 0;
        while(s_bytes>1024 && s_bytes_unit<(size_units.length-1)){
            s_bytes /= 1024.0;
            s_bytes_unit++;
        }
        String total_text="";
        String total_unit="";
        // A zero total or speed leaves its number and unit blank.
        if(t_bytes>0.0) {
            total_text = String.format(Locale.getDefault(), "%.2f", t_bytes);
            total_unit = size_units[t_bytes_unit];
        }
        String speed_text="";
        String speed_unit="";
        if(s_bytes>0.0) {
            speed_text = String.format(Locale.getDefault(), "%d", (int)Math.floor(s_bytes));
            speed_unit = speed_units[s_bytes_unit];
        }

        // The resource format receives four strings: the total, its unit, the speed and its unit.
        final String result = String.format(app.res.getString(R.string.downloading_indicator_text), total_text, total_unit, speed_text, speed_unit);

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tv_num_of_frames != null) {
                        if (frames_num > 0)
                            tv_num_of_frames.setText(String.format(Locale.getDefault(), "%d", frames_num));
                        else
                            tv_num_of_frames.setText("");
                    }

                    if (tv_speed != null) {
                        tv_speed.setText(result);
                    }
                } catch (Exception ex) {
                    app.log(String.format("{PI}> update()->runOnUiThread() [FAILED: %s]", ex.getMessage()));
                } finally {
                    app.log("{PI}> update()->runOnUiThread() [SUCCESS]");
                }
            }
        });
    }
}
