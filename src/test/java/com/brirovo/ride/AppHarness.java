package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Shared set-up for the app's tests: fresh app state, finding and tapping views, screenshots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xhdpi", instrumentedPackages = "com.brirovo.ride")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    protected Application app;

    @Before
    public void resetAppState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // App code reads the host's clock, which advances with the main looper; it starts at today.
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        // App statics outlive a test inside one sandbox, while each test gets a new application.
        setStatic(Store.class, "inst", null);
        RideDb db = (RideDb) getStatic(RideDb.class, "inst");
        if (db != null) db.close();
        setStatic(RideDb.class, "inst", null);
        setStatic(Prefs.class, "sp", null);
        setStatic(RideEngine.class, "inst", null);
        setStatic(Data.class, "ROUTES", new java.util.ArrayList<>());
        ((List<?>) getStatic(Data.class, "POSTS")).clear();
        ((List<?>) getStatic(Data.class, "PRODUCTS")).clear();
        setStatic(BleHrBridge.class, "curGatt", null);
        setStatic(BleHrBridge.class, "connected", false);
        setStatic(BleHrBridge.class, "uiHrCb", null);
        setStatic(BleHrBridge.class, "globalHrCb", null);
        ((List<?>) getStatic(androidx.health.connect.client.HealthConnectClient.class, "STORE")).clear();
    }

    static void setStatic(Class<?> k, String name, Object v) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, v);
    }

    static Object getStatic(Class<?> k, String name) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A private field of o, read as the tests need to see a view's or page's state. */
    static Object field(Object o, String name) throws Exception {
        Class<?> k = o.getClass();
        while (true) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                k = k.getSuperclass();
                if (k == null) throw e;
            }
        }
    }

    /** A finished ride stored as the app stores one. */
    protected long addRide(long startMs, double distM, long durMs, double avgKmh, double elevM, String routeId, String name) {
        RideDb db = RideDb.get(app);
        long id = db.startRide(startMs, routeId, name);
        db.finishRide(id, startMs + durMs, durMs, durMs, distM, avgKmh, avgKmh * 1.2, elevM, 100, 180, "", "");
        return id;
    }

    protected void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The system's last known GPS fix. */
    protected void lastKnown(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lng);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    protected MainActivity launchMain() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    protected static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    protected static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The service MainActivity started, run as the system would run it. */
    protected RideService startedService() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(RideService.ACT_START, i.getAction());
        return Robolectric.buildService(RideService.class, i).create().startCommand(0, 1).get();
    }

    /** Hands the service the next intent the app started for it, as the system would. */
    protected void deliverNextIntent(RideService svc, String action) {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals(action, i.getAction());
        svc.onStartCommand(i, 0, 2);
    }

    /** A GPS fix, now, sent through the location manager to the listeners registered for it. */
    protected void fix(double lat, double lng, float speedMps, float accuracy, float bearing) {
        fix(lat, lng, speedMps, accuracy, bearing, Double.NaN);
    }

    /** A fix as above at the given altitude; NaN gives none. */
    protected void fix(double lat, double lng, float speedMps, float accuracy, float bearing, double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        if (!Double.isNaN(altitude)) l.setAltitude(altitude);
        l.setLatitude(lat); l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        l.setAccuracy(accuracy); l.setSpeed(speedMps);
        if (bearing != 0) l.setBearing(bearing);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** Fixes due east from (lat, lng), stepM apart and seconds apart; returns the last longitude. */
    protected double rideEast(double lat, double lng, int n, double stepM, int seconds) {
        double dLng = stepM / (111320 * Math.cos(Math.toRadians(lat)));
        for (int i = 0; i < n; i++) {
            lng += dLng;
            fix(lat, lng, (float) (stepM / seconds), 5f, 90f);
            advance(seconds * 1000L);
        }
        return lng;
    }

    /** Presses the view for ms milliseconds and lets go. */
    protected static void hold(View v, long ms) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        advance(ms);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    /** Plays the system's permission dialog: the answer comes back through the activity. */
    protected static void answerPermissions(Activity a, boolean grant) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        String[] perms = asked.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[perms.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(a.getApplication()).grantPermissions(perms);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    /** Lets the main looper run until cond holds, for work that comes back from another thread. */
    protected static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) { Thread.sleep(50); idle(); }
        assertTrue("timed out", cond.getAsBoolean());
    }

    /** Waits for the stub server to answer one request and for the app to take in the answer. */
    protected static void awaitServed(StubServer server) throws Exception {
        assertTrue("no request reached the stub server", server.awaitServed(10000));
        Thread.sleep(500);
        idle();
    }

    protected static String toast() { return ShadowToast.getTextOfLatestToast(); }

    protected static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The first shown TextView whose text equals s, else the first that contains it; null if none. */
    protected static TextView find(View root, String s) {
        List<TextView> all = findAll(root, s);
        return all.isEmpty() ? null : all.get(0);
    }

    /** Shown TextViews whose text equals s, then those that only contain it. */
    protected static List<TextView> findAll(View root, String s) {
        List<TextView> exact = new ArrayList<>(), part = new ArrayList<>();
        collect(root, s, exact, part);
        exact.addAll(part);
        return exact;
    }

    private static void collect(View v, String s, List<TextView> exact, List<TextView> part) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString();
            if (t.equals(s)) exact.add((TextView) v); else if (t.contains(s)) part.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), s, exact, part);
        }
    }

    /** Every view of the given type under v, in layout order. */
    protected static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The shown EditText whose hint is hint. */
    protected static EditText edit(View v, String hint) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText r = edit(((ViewGroup) v).getChildAt(i), hint);
                if (r != null) return r;
            }
        }
        return null;
    }

    protected static boolean shows(View root, String s) { return find(root, s) != null; }

    /** The figure a shown stat cell holds above its label. */
    protected static String cell(Activity a, String label) {
        return ((TextView) ((ViewGroup) find(root(a), label).getParent()).getChildAt(0)).getText().toString();
    }

    /** Taps the first view showing s that reacts to a tap (itself or a parent), and lets the main looper run. */
    protected static void click(View root, String s) {
        for (TextView t : findAll(root, s)) {
            for (View v = t; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) { v.performClick(); idle(); return; }
            }
        }
        throw new AssertionError("nothing to tap shows " + s);
    }

    protected static void click(Activity a, String s) { click(root(a), s); }

    protected static boolean shows(Activity a, String s) { return shows(root(a), s); }

    /** Writes what the window shows to target/screens/name.png. */
    protected static void screenshot(Activity a, String name) throws Exception {
        idle();
        View v = root(a);
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
