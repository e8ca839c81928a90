/*
 * Stores bike rides, their GPS points and route laps in a local SQLite database behind one
 * process-wide helper obtained through get. A ride row is inserted by startRide with zeroed
 * metrics, points are appended with addPoint under that id, and finishRide later overwrites the
 * summary; heart-rate columns can be filled afterwards by applyHrCalibration or saveHr. Reads go
 * through rides, totals and the lap queries, and deleteRide removes a ride together with its
 * points. Laps are keyed by route id only, not by ride id.
 */
package com.brirovo.ride;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** 骑行记录持久化 · 本地 SQLite */
public class RideDb extends SQLiteOpenHelper {
    /**
     * Single shared instance, created lazily under the class lock in get and never cleared.
     */
    private static RideDb inst;
    private static final String DB = "qitu.db";
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run on existing files,
     * while new installs get the full schema from onCreate.
     */
    private static final int VER = 3;

    public static synchronized RideDb get(Context c) {
        // Keeps the application context so the shared helper does not hold on to the caller's
        // context.
        if (inst == null) inst = new RideDb(c.getApplicationContext());
        return inst;
    }

    private RideDb(Context c) { super(c, DB, null, VER); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates all three tables at the current version in one go, so a new database never
        // passes through onUpgrade. point.ride_id links to ride.id and lap.route_id to
        // ride.route_id only by convention; no foreign keys are declared.
        db.execSQL("CREATE TABLE ride(id INTEGER PRIMARY KEY AUTOINCREMENT, start_ms INTEGER,"
                + " end_ms INTEGER, duration_ms INTEGER, moving_ms INTEGER, distance_m REAL,"
                + " avg_speed REAL, max_speed REAL, elev_gain REAL, calories REAL,"
                + " cal_total REAL, km_speeds TEXT, avg_hr REAL, max_hr REAL, hr_zones TEXT,"
                + " route_id TEXT, route_name TEXT, poly TEXT, note TEXT)");
        db.execSQL("CREATE TABLE point(id INTEGER PRIMARY KEY AUTOINCREMENT, ride_id INTEGER,"
                + " ts INTEGER, lat REAL, lng REAL, alt REAL, speed REAL)");
        db.execSQL("CREATE TABLE lap(id INTEGER PRIMARY KEY AUTOINCREMENT, route_id TEXT,"
                + " lap_time_ms INTEGER, avg_speed REAL, distance_m REAL, coverage REAL,"
                + " verdict TEXT, created_ms INTEGER, is_pb INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // 老版本库补列：v2 补总消耗与公里配速，v3 补心率字段
        if (oldV < 2) {
            // Each ALTER is wrapped on its own so a failure, such as a column that is already
            // present, is ignored and the remaining columns are still tried. A version-1 file runs
            // both blocks and gets all five columns.
            try { db.execSQL("ALTER TABLE ride ADD COLUMN cal_total REAL"); } catch (Exception e) {}
            try { db.execSQL("ALTER TABLE ride ADD COLUMN km_speeds TEXT"); } catch (Exception e) {}
        }
        if (oldV < 3) {
            try { db.execSQL("ALTER TABLE ride ADD COLUMN avg_hr REAL"); } catch (Exception e) {}
            try { db.execSQL("ALTER TABLE ride ADD COLUMN max_hr REAL"); } catch (Exception e) {}
            try { db.execSQL("ALTER TABLE ride ADD COLUMN hr_zones TEXT"); } catch (Exception e) {}
        }
    }

    /** 开始一次骑行，返回 ride id */
    public long startRide(long startMs, String routeId, String routeName) {
        ContentValues v = new ContentValues();
        // end_ms starts equal to start_ms and every metric at zero, so an unfinished ride reads as
        // zero length. cal_total and km_speeds are not set and stay NULL until finishRide; rides()
        // then falls back to calories for cal_total.
        v.put("start_ms", startMs); v.put("end_ms", startMs);
        v.put("duration_ms", 0); v.put("moving_ms", 0); v.put("distance_m", 0);
        v.put("avg_speed", 0); v.put("max_speed", 0); v.put("elev_gain", 0);
        v.put("calories", 0);
        v.put("avg_hr", 0); v.put("max_hr", 0); v.put("hr_zones", "");
        v.put("route_id", routeId); v.put("route_name", routeName); v.put("poly", "");
        // Returns the new row id, or -1 if the insert fails; callers pass this id to addPoint,
        // finishRide and the heart-rate updates.
        return getWritableDatabase().insert("ride", null, v);
    }

    public void addPoint(long rideId, long ts, double lat, double lng, double alt, double spd) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("ride_id", rideId); v.put("ts", ts);
        v.put("lat", lat); v.put("lng", lng); v.put("alt", alt); v.put("speed", spd);
        db.insert("point", null, v);
    }

    public void finishRide(long rideId, long endMs, long duration, long moving,
                           double dist, double avg, double max, double elev, double cal,
                           double calTotal, String kmSpeeds, String poly) {
        ContentValues v = new ContentValues();
        v.put("end_ms", endMs); v.put("duration_ms", duration); v.put("moving_ms", moving);
        v.put("distance_m", dist); v.put("avg_speed", avg); v.put("max_speed", max);
        v.put("elev_gain", elev); v.put("calories", cal);
        v.put("cal_total", calTotal); v.put("km_speeds", kmSpeeds);
        v.put("poly", poly);
        // Overwrites the summary columns but leaves start_ms, the route fields and the heart-rate
        // columns as they are, so calibration written earlier survives. An unknown id updates no
        // row.
        getWritableDatabase().update("ride", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    /** 写入心率校准结果 · 心率、卡路里与心率区间一并更新 */
    public void applyHrCalibration(long rideId, double avgHr, double maxHr,
                                   double calories, double calTotal, String hrZones) {
        ContentValues v = new ContentValues();
        v.put("avg_hr", avgHr); v.put("max_hr", maxHr);
        v.put("calories", calories); v.put("cal_total", calTotal);
        // A null zone string is stored as empty, matching what startRide writes.
        v.put("hr_zones", hrZones == null ? "" : hrZones);
        getWritableDatabase().update("ride", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    /** 单独补记心率 */
    public void saveHr(long rideId, int avgHr, int maxHr, String hrZones) {
        // Unlike applyHrCalibration, leaves calories and cal_total untouched.
        ContentValues v = new ContentValues();
        v.put("avg_hr", avgHr); v.put("max_hr", maxHr);
        v.put("hr_zones", hrZones == null ? "" : hrZones);
        getWritableDatabase().update("ride", v, "id=?", new String[]{String.valueOf(rideId)});
    }

    /**
     * Snapshot of one ride row as filled by rides(); heart rates are held as whole beats.
     */
    public static class Ride {
        public long id, startMs, durationMs, movingMs;
        public double distanceM, avgSpeed, maxSpeed, elevGain, calories, calTotal;
        public int avgHr, maxHr;
        public String kmSpeeds, hrZones;
        public String routeId, routeName, poly;
    }

    public List<Ride> rides(int limit) {
        List<Ride> out = new ArrayList<>();
        // Newest first by start time; at most limit rows are returned.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT id,start_ms,duration_ms,moving_ms,distance_m,avg_speed,max_speed,elev_gain,"
                + "calories,cal_total,km_speeds,avg_hr,max_hr,hr_zones,route_id,route_name,poly "
                + "FROM ride ORDER BY start_ms DESC LIMIT " + limit, null);
        while (c.moveToNext()) {
            Ride r = new Ride();
            r.id = c.getLong(0); r.startMs = c.getLong(1); r.durationMs = c.getLong(2);
            r.movingMs = c.getLong(3); r.distanceM = c.getDouble(4); r.avgSpeed = c.getDouble(5);
            r.maxSpeed = c.getDouble(6); r.elevGain = c.getDouble(7); r.calories = c.getDouble(8);
            // A NULL cal_total, as left by startRide or by rows from before version 2, falls back
            // to the activity calories.
            r.calTotal = c.isNull(9) ? r.calories : c.getDouble(9);
            r.kmSpeeds = c.getString(10);
            // Heart rates are stored as REAL and cast down, so 142.7 becomes 142; NULL reads as 0,
            // which the detail page treats as no heart-rate data.
            r.avgHr = c.isNull(11) ? 0 : (int) c.getDouble(11);
            r.maxHr = c.isNull(12) ? 0 : (int) c.getDouble(12);
            r.hrZones = c.getString(13);
            r.routeId = c.getString(14); r.routeName = c.getString(15); r.poly = c.getString(16);
            out.add(r);
        }
        c.close();
        return out;
    }

    public void deleteRide(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("ride", "id=?", new String[]{String.valueOf(id)});
        // Points are removed by ride_id after the ride row; laps are keyed by route, not ride, and
        // are kept.
        db.delete("point", "ride_id=?", new String[]{String.valueOf(id)});
    }

    /** 累计里程/时长/爬升/次数 */
    public double[] totals(long sinceMs) {
        // Returns {distance m, duration ms, elevation gain m, ride count} over rides starting at
        // or after sinceMs. COALESCE turns the sums of an empty range into zeros instead of NULL,
        // so no rides gives {0, 0, 0, 0}.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT COALESCE(SUM(distance_m),0), COALESCE(SUM(duration_ms),0),"
                + " COALESCE(SUM(elev_gain),0), COUNT(*) FROM ride WHERE start_ms>=?",
                new String[]{String.valueOf(sinceMs)});
        double[] r = new double[4];
        if (c.moveToFirst()) { r[0]=c.getDouble(0); r[1]=c.getDouble(1); r[2]=c.getDouble(2); r[3]=c.getDouble(3); }
        c.close();
        return r;
    }

    /**
     * Covers every ride whose start_ms is not negative.
     */
    public double[] allTotals() { return totals(0); }

    public void addLap(String routeId, long lapMs, double avg, double dist, double cov, String verdict) {
        // The best is read before this lap is inserted, so the new lap is compared only with
        // earlier ones.
        double old = bestLapMs(routeId);
        // Only a green lap can be a best. A tie with the best time does not count, because the
        // comparison is strict; with no best, any green lap is flagged.
        boolean hit = "绿码".equals(verdict) && (old <= 0 || lapMs < old);
        ContentValues v = new ContentValues();
        v.put("route_id", routeId); v.put("lap_time_ms", lapMs);
        v.put("avg_speed", avg); v.put("distance_m", dist);
        v.put("coverage", cov); v.put("verdict", verdict);
        // created_ms is the insert time, not when the lap was ridden.
        v.put("created_ms", System.currentTimeMillis());
        v.put("is_pb", hit ? 1 : 0);
        getWritableDatabase().insert("lap", null, v);
    }

    public double bestLapMs(String routeId) {
        // Minimum over green-verdict laps of this route only; addLap treats a result of 0 or below
        // as no best yet.
        Cursor c = getReadableDatabase().rawQuery(
                "SELECT MIN(lap_time_ms) FROM lap WHERE route_id=? AND verdict='绿码'",
                new String[]{routeId});
        double r = 0; if (c.moveToFirst()) r = c.getDouble(0); c.close(); return r;
    }

    public int lapCount() {
        // Counts every lap of every route regardless of verdict.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lap", null);
        int r = 0; if (c.moveToFirst()) r = c.getInt(0); c.close(); return r;
    }

    public int lapCount(String routeId) {
        // Same count limited to one route id, again regardless of verdict.
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM lap WHERE route_id=?",
                new String[]{routeId});
        int r = 0; if (c.moveToFirst()) r = c.getInt(0); c.close(); return r;
    }
}
