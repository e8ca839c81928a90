/*
 * Runs a started foreground service that keeps GPS fixes flowing into the shared RideEngine
 * singleton while a ride is being recorded. A start command whose action is not stop, pause or
 * resume (including a null intent) posts the foreground notification, registers for GPS, starts a
 * one-second clock tick on the main looper and queues the start announcement. Each location
 * callback feeds the engine, then applies separate time limits to track-point writes to RideDb,
 * notification refreshes and the per-kilometre voice line. Pause and resume are forwarded to the
 * engine. Stop ends the service, and onDestroy unregisters GPS, stops the clock, shuts down speech
 * and releases the wake lock.
 */
package com.brirovo.ride;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 前台服务 + 定位持续采点，锁屏/后台不中断。
 * 职责：GPS 回调喂给 RideEngine，定期写轨迹点入库、更新通知、语音播报。
 */
public class RideService extends Service implements LocationListener {

    public static final String CHANNEL = "ride_channel";
    /**
     * These action strings are compared in onStartCommand. Any other action, including none, takes
     * the full start path.
     */
    public static final String ACT_STOP = "com.brirovo.ride.STOP";
    public static final String ACT_START = "com.brirovo.ride.START";
    public static final String ACT_PAUSE = "com.brirovo.ride.PAUSE";
    public static final String ACT_RESUME = "com.brirovo.ride.RESUME";

    private LocationManager lm;
    /**
     * The clock and the GPS callbacks are both delivered on the main looper, so the throttle
     * fields below are only touched from that thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wl;
    /**
     * pendingSpeech keeps just the latest text requested before the speech engine was ready, so an
     * earlier pending text is overwritten.
     */
    private TextToSpeech tts; private boolean ttsReady; private String pendingSpeech;
    /**
     * The next whole kilometre to announce. It starts at 1, so crossing 1000 m gives the first
     * announcement.
     */
    private int nextAnnounceKm = 1;
    /**
     * Both timestamps start at 0, so the first location callback always passes both time checks.
     */
    private long lastDbWriteMs = 0;
    private long lastNotifMs = 0;

    private final Runnable clock = new Runnable() {
        @Override public void run() {
            RideEngine e = RideEngine.get();
            e.tickClock();
            // Reschedules itself every 1000 ms until onDestroy removes it from the handler.
            handler.postDelayed(this, 1000);
        }
    };
    private Runnable announce = null;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        createChannel();
        // Speech is set up only if voice is enabled when the service is created. Turning voice on
        // later does not create the engine.
        if (Prefs.voice(this)) initTts();
        // 保持 CPU 运行，避免打瞌睡错过回调
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "qitu:RideWakeLock");
            // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms, after which the system drops the
            // lock even if the service is still running.
            wl.acquire(4 * 60 * 60 * 1000L);  // 4 小时上限
        }
    }

    private void createChannel() {
        // Notification channels exist only from API 26 onward. On older versions,
        // buildNotification uses the builder without a channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "骑行记录",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("骑行进行中，实时显示速度与距离");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    private void initTts() {
        tts = new TextToSpeech(this, status -> {
            if (status == TextToSpeech.SUCCESS) {
                tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                ttsReady = true;
                // What was asked before the engine was up, such as the start announcement.
                if (pendingSpeech != null) speak(pendingSpeech);
            }
        });
    }

    private void speak(String txt) {
        // Before the engine is ready, the text is stored and nothing is spoken. After it is ready,
        // the voice preference is checked again on every call, so turning voice off mutes later
        // announcements.
        if (!ttsReady) pendingSpeech = txt;
        if (!ttsReady || tts == null || !Prefs.voice(this)) return;
        // QUEUE_FLUSH cuts off anything still being spoken, so a new announcement replaces the
        // current one instead of waiting behind it.
        tts.speak(txt, TextToSpeech.QUEUE_FLUSH, null, "qitu");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String act = intent == null ? null : intent.getAction();
        if (ACT_STOP.equals(act)) {
            stopSelf();
            return START_STICKY;
        }
        // Pause only tells the engine, and GPS stays registered. Resume asks for GPS updates again
        // in case the provider was off when the ride started.
        if (ACT_PAUSE.equals(act)) { RideEngine.get().pause(); updateNotification(); return START_STICKY; }
        if (ACT_RESUME.equals(act)) { RideEngine.get().resume(); startGps(); updateNotification(); return START_STICKY; }

        // Uses id 1001, the same id as updateNotification, so later updates replace this
        // notification instead of adding new ones.
        startForeground(1001, buildNotification("准备中", "正在获取 GPS 信号…"));
        startGps();
        handler.post(clock);
        speak("骑行开始");
        return START_STICKY;
    }

    private void startGps() {
        try {
            // If the GPS provider is off, nothing is registered. The only later attempt is a
            // resume command.
            if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return;
            // Asks for a fix at most every 1000 ms and only after at least 1 m of movement, with
            // callbacks delivered on the main looper.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1f, this, Looper.getMainLooper());
        } catch (SecurityException ignore) {}
    }

    private void stopGps() {
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignore) {}
    }

    private Notification buildNotification(String title, String body) {
        Intent open = new Intent(this, MainActivity.class);
        // These flags make tapping the notification bring the running MainActivity to the front
        // instead of stacking a new copy.
        open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The PendingIntent is marked immutable, because newer Android versions require an
        // explicit mutability flag.
        PendingIntent pi = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // setOnlyAlertOnce keeps the frequent notify calls from alerting again, and setOngoing
        // keeps the user from swiping the notification away.
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle(title)
         .setContentText(body)
         .setContentIntent(pi)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        b.setVisibility(Notification.VISIBILITY_PUBLIC);
        return b.build();
    }

    private void updateNotification() {
        RideEngine e = RideEngine.get();
        String title = String.format("%.1f km/h", e.curSpeed);
        String body = String.format("距离 %.2f km · 时长 %s%s",
                e.distanceM / 1000.0,
                Data.fmtTime(e.durationMs),
                e.state == RideEngine.PAUSED ? " · 已暂停" : "");
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(1001, buildNotification(title, body));
    }

    @Override public void onLocationChanged(Location loc) {
        RideEngine e = RideEngine.get();
        e.addLocation(loc, Prefs.autoPause(this));

        long now = System.currentTimeMillis();
        // 每 2 秒写一个轨迹点入库（避免高频 IO）
        if (now - lastDbWriteMs > 2000 && e.rideId > 0) {
            lastDbWriteMs = now;
            int n = e.track.size();
            if (n > 0) {
                double[] last = e.track.get(n - 1);
                RideDb.get(this).addPoint(e.rideId, now, last[0], last[1], last[2], last[3]);
            }
        }
        // 通知每 1.5 秒刷新
        if (now - lastNotifMs > 1500) {
            lastNotifMs = now;
            updateNotification();
        }
        // 逐公里播报
        int curKm = (int) (e.distanceM / 1000.0);
        // Only announced while running. A kilometre crossed while paused is announced at the
        // first callback back in the running state.
        if (curKm >= nextAnnounceKm && e.state == RideEngine.RUNNING) {
            // The next target is set from the current kilometre, not increased by one. A jump from
            // 0.9 km to 2.1 km therefore announces only "2" and then waits for 3.
            nextAnnounceKm = curKm + 1;
            // Splits the elapsed time into minutes and seconds, for example 754000 ms becomes 12
            // minutes 34 seconds.
            long s = e.durationMs / 1000, m = s / 60; s %= 60;
            speak(String.format("已完成 %d 公里，用时 %d 分 %d 秒，平均时速 %.1f 公里",
                    curKm, m, s, e.avgSpeed));
        }
    }

    @Override public void onStatusChanged(String p, int s, Bundle b) {}
    @Override public void onProviderEnabled(String p) {}
    @Override public void onProviderDisabled(String p) {}

    @Override public void onDestroy() {
        super.onDestroy();
        stopGps();
        handler.removeCallbacks(clock);
        if (tts != null) { tts.stop(); tts.shutdown(); tts = null; }
        // The isHeld check is needed because the four-hour timeout may already have released the
        // lock.
        if (wl != null && wl.isHeld()) wl.release();
        // Passing true also removes the ride notification when the service ends.
        stopForeground(true);
    }
}
