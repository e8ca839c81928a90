/*
 * Tracks one ride at a time in a shared instance from GPS fixes, clock ticks and optional
 * heart-rate samples, and then grades and serializes the result. start() clears all totals and
 * sets RUNNING. Each addLocation() call then filters and smooths speed, adds distance, climb,
 * per-kilometre splits and track points, applies auto pause and resume, adds elapsed time and
 * calories, checks for a completed loop lap and notifies listeners. tickClock() keeps time and
 * speed calories moving between fixes, and setHrBpm() adds heart-rate calories. After the ride,
 * evaluateLap() compares the track with the route, and the string methods save and restore the
 * track and splits.
 */
package com.brirovo.ride;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 骑行引擎（单例）：接收 GPS Location 流，累计里程/时长/卡路里/海拔，自动暂停，
 * 环线圈速检测，轨迹记录；骑完用轨迹与路线比对判定有效性（绿码/黄码/红码）。
 */
public class RideEngine {

    /**
     * start() moves IDLE to RUNNING, pause() and resume() switch between RUNNING and PAUSED, and
     * finish() returns to IDLE; MODE_LAP enables loop-lap detection in addLocation.
     */
    public static final int IDLE = 0, RUNNING = 1, PAUSED = 2;
    public static final int MODE_FREE = 0, MODE_LAP = 1;

    private static RideEngine inst;
    /**
     * Creates the instance on first call, so every caller reads and writes the same ride state.
     */
    public static RideEngine get() {
        if (inst == null) inst = new RideEngine();
        return inst;
    }

    /**
     * onTick fires after every addLocation call that passes the null and accuracy checks, and
     * after each tickClock while running; onStateChanged gets the state after start, pause, resume
     * or finish.
     */
    public interface Listener { void onTick(); void onStateChanged(int newState); }
    private final List<Listener> listeners = new ArrayList<>();

    // ---------------- 运行态 ----------------
    public int state = IDLE, mode = MODE_FREE;
    public long rideId = -1;
    public String routeId = "", routeName = "";
    public Calorie.Profile profile = new Calorie.Profile(Calorie.MALE, 30, 65, 175);

    // 心率
    public boolean hrActive = false;
    public int hrLastBpm = 0;
    /**
     * hrActivityCal sums heart-rate kcal per interval between samples, charged at hrPrevBpm;
     * hrLastMs of 0 means no sample yet.
     */
    private double hrActivityCal = 0;
    private int hrPrevBpm;
    private long hrLastMs;
    private double hrSum;

    /**
     * Each addLocation or tickClock adds now minus lastTickMs and then moves lastTickMs to now;
     * resume() resets it so paused time is never added.
     */
    public long startMs, lastTickMs;            // 骑行起点 / 上次计时时刻
    public long movingMs;                      // 行进时长（毫秒）
    public long durationMs;                    // 累计总时长（毫秒）
    public double distanceM, calories, elevGain, maxSpeed, avgSpeed;
    public double calTotal;                    // 总消耗 = 活动卡路里 + 静息代谢

    // 心率统计
    public int hrMax, hrAvg, hrCount;
    /**
     * Index 0 is below 90 bpm, 1 is 90–109, 2 is 110–129, 3 is 130–149 and 4 is 150 and up.
     */
    public final int[] hrZone = new int[5]; // 各区采样数，按固定心率阈值分区

    // 每公里均速
    public final List<Double> kmAvg = new ArrayList<>();
    /**
     * lastKmMark counts the kilometres already in kmAvg; kmSegStartDist and kmSegStartDur hold the
     * totals where the current kilometre began.
     */
    private double kmSegStartDist; private long kmSegStartDur; private int lastKmMark; private boolean kmSegInit;

    // 轨迹 [lat,lng,alt,speed]
    public final List<double[]> track = new ArrayList<>();

    /**
     * last is the previous fix that passed the accuracy filter, even while paused. A since-time of
     * 0 means no slow or fast run is under way.
     */
    private Location last;
    private long fastSinceMs, slowSinceMs;
    public int autoPausedCount = 0;
    public double lapDistanceM = 0;
    public long lapStartMs;
    public int lapCount = 0;
    // 圈速（环线判定用累积航向转角：同向累满 >340° 算一圈）
    private double headingAcc = 0;
    private Double lastBearing = null;
    private boolean armedForLap = false;
    public long lastLapMs = 0;
    public double lastLapAvg = 0;
    public boolean gpsFixed = false;
    public int satellitesHint = 0; // 卫星个数提示

    public double curAlt = 0;
    public double curSpeed = 0; // 当前时速km/h（低通）

    // 自动暂停/恢复的时间窗口(ms)与速度阈值(km/h)
    private static final long PAUSE_AFTER_MS = 5000, RESUME_AFTER_MS = 3000;
    /**
     * The gap between the 2 and 5 km/h thresholds keeps a speed near one threshold from flipping
     * the state back and forth.
     */
    private static final double PAUSE_SPD = 2.0, RESUME_SPD = 5.0;

    private RideEngine() {}

    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * Leaves state, mode, route, profile and lastTickMs unchanged and notifies no one; lapStartMs
     * starts at startMs, so the first lap is timed from here.
     */
    public void reset() {
        startMs = System.currentTimeMillis(); movingMs = durationMs = 0; calTotal = calories = elevGain = maxSpeed = avgSpeed = distanceM = 0;
        // 心率
        hrActive = false; hrCount = 0; hrMax = 0; hrAvg = 0; hrPrevBpm = 0; hrLastMs = 0; hrSum = 0; hrLastBpm = 0; hrActivityCal = 0;
        for (int i = 0; i < 5; i++) hrZone[i] = 0;
        curAlt = 0; curSpeed = 0;
        kmAvg.clear(); kmSegStartDist = 0; kmSegStartDur = 0; lastKmMark = 0; kmSegInit = false;
        track.clear(); last = null; fastSinceMs = slowSinceMs = 0; autoPausedCount = 0;
        lapDistanceM = 0; lapStartMs = startMs; lapCount = 0; headingAcc = 0; lastBearing = null; armedForLap = false; lastLapMs = 0; lastLapAvg = 0;
        gpsFixed = false; activityCal = 0; climbCal = 0;
    }

    public void start(int mode, String routeId, String name) {
        reset(); this.mode = mode; this.routeId = routeId == null ? "" : routeId; this.routeName = name == null ? "" : name;
        lastTickMs = System.currentTimeMillis(); state = RUNNING; fireState();
    }
    public void setProfile(Calorie.Profile p) { if (p != null) profile = p; }
    /**
     * Samples are ignored unless hrActive is true and the value is 30–240 bpm. The first sample
     * only sets a baseline. For example, 120 at 0 ms and then 130 at 5000 ms adds
     * keytelKcal(profile, 120, 5.0)[0] if the ride is running. Gaps of 60 s or more add nothing.
     */
    public void setHrBpm(int bpm, long nowMs) {
        if (!hrActive) return;
        if (bpm < 30 || bpm > 240) return;
        hrCount++; hrSum += bpm; if (bpm > hrMax) hrMax = bpm;
        if (hrLastMs > 0 && state == RUNNING) {
            long dtMs = nowMs - hrLastMs;
            if (dtMs > 0 && dtMs < 60000) hrActivityCal += Calorie.keytelKcal(profile, hrPrevBpm, dtMs / 1000.0)[0];
        }
        hrPrevBpm = bpm; hrLastMs = nowMs; hrLastBpm = bpm; hrAvg = (int) Math.round(hrSum / hrCount);
        int z = 0; if (bpm >= 150) z = 4; else if (bpm >= 130) z = 3; else if (bpm >= 110) z = 2; else if (bpm >= 90) z = 1;
        hrZone[z]++;
    }
    public String hrZoneString() { StringBuilder sb = new StringBuilder(); for (int i = 0; i < 5; i++) { if (i > 0) sb.append(','); sb.append(hrZone[i]); } return sb.toString(); }
    /**
     * Clearing both windows means that, after any pause, resume needs a fresh run of fast readings
     * lasting more than 3 s.
     */
    public void pause() { if (state != RUNNING) return; state = PAUSED; curSpeed = 0; fastSinceMs = slowSinceMs = 0; fireState(); }
    public void resume() { if (state != PAUSED) return; lastTickMs = System.currentTimeMillis(); fastSinceMs = slowSinceMs = 0; state = RUNNING; fireState(); }
    /**
     * Totals and track are kept, so evaluateLap and the string methods still work after finishing.
     */
    public void finish() { state = IDLE; fireState(); }
    public boolean isActive() { return state != IDLE; }

    /** 来自 GPS 的新位置点。 */
    public void addLocation(Location loc, boolean autoPause) {
        if (loc == null) return;
        // A rejected fix changes nothing: not last, not the time totals and not the listeners.
        if (loc.hasAccuracy() && loc.getAccuracy() > 30f) return; // 丢弃精度差的点
        gpsFixed = true;
        boolean hasSpd = loc.hasSpeed();
        long now = System.currentTimeMillis(), tLoc = loc.getTime();
        // Fix timestamps decide gaps, while elapsed time below uses the wall clock.
        long dtLocMs = last != null ? (tLoc - last.getTime()) : Long.MAX_VALUE;
        boolean gap = last == null || dtLocMs < 0 || dtLocMs > 8000; // 时间间隔异常视为断链
        double spd;
        // The device speed in m/s is multiplied by 3.6. Without it, speed comes from the step over
        // at least 0.9 s, such as 10 m in 2 s giving 18 km/h, and results over 99 km/h become 0.
        // Otherwise the smoothed value is kept.
        if (hasSpd) spd = loc.getSpeed() * 3.6;
        else if (!gap && dtLocMs >= 900) { double d = last.distanceTo(loc); spd = (d / (dtLocMs / 1000.0)) * 3.6; if (spd > 99) spd = 0; }
        else spd = curSpeed;
        // For example, a previous 20 km/h and a new 10 km/h give 13.5 km/h.
        curSpeed = curSpeed * 0.35 + spd * 0.65;
        if (curSpeed < 0.6) curSpeed = 0;
        if (curSpeed > maxSpeed) maxSpeed = curSpeed;

        double dAlt = 0;
        if (loc.hasAltitude()) {
            double z = loc.getAltitude();
            // The reference altitude holds until a rise of more than 1 m is counted, and follows
            // every drop, so readings of 100, 100.8 and 101.6 add 1.6 m. A previous altitude of 0
            // or below never counts.
            if (curAlt > 0 && z - curAlt > 1.0) { elevGain += z - curAlt; dAlt = z - curAlt; }
            if (curAlt <= 0 || dAlt > 0 || z < curAlt) curAlt = z;
        }
        // While paused, fixes still replace last, so distance after resuming is measured from the
        // last paused fix.
        if (last != null && state == RUNNING) {
            double d = last.distanceTo(loc);
            // 相邻点有效位移：未断链且 0.5m~200m
            boolean link = !gap && d > 0.5 && d < 200;
            // Steps of 0.5 m or less count as jitter and steps of 200 m or more as jumps; neither
            // adds distance.
            if (link) {
                distanceM += d; lapDistanceM += d;
                if (!kmSegInit) { kmSegStartDist = distanceM; kmSegStartDur = durationMs; kmSegInit = true; }
                int km = (int) (distanceM / 1000);
                // One split is added per whole kilometre crossed, and any extra in the same call
                // is 0.0. durationMs here excludes this fix's time, which is added below. For
                // example, 1000 m over 200 s gives 18 km/h.
                while (km > lastKmMark) {
                    long ms = durationMs - kmSegStartDur; double md = distanceM - kmSegStartDist;
                    if (ms > 0 && md > 0) kmAvg.add((md / (ms / 1000.0)) * 3.6); else kmAvg.add(0.0);
                    lastKmMark++; kmSegStartDist = distanceM; kmSegStartDur = durationMs;
                }
                // A missing altitude is stored as 0, and speed is the smoothed value.
                track.add(new double[]{loc.getLatitude(), loc.getLongitude(), loc.hasAltitude() ? loc.getAltitude() : 0, curSpeed});
            } else if (gap || track.isEmpty()) {
                // 断链或轨迹为空时仍记录该点
                track.add(new double[]{loc.getLatitude(), loc.getLongitude(), loc.hasAltitude() ? loc.getAltitude() : 0, curSpeed});
            }
        } else if (last == null) track.add(new double[]{loc.getLatitude(), loc.getLongitude(), loc.hasAltitude() ? loc.getAltitude() : 0, curSpeed});

        // 自动暂停
        if (autoPause && state != IDLE) {
            // Slowness must last more than 5 s of wall-clock time across fixes, and any fix at 2
            // km/h or more restarts the wait. After an auto pause, this fix adds no time below.
            if (curSpeed < PAUSE_SPD) { if (slowSinceMs == 0) slowSinceMs = now; if (state == RUNNING && now - slowSinceMs > PAUSE_AFTER_MS) { pause(); autoPausedCount++; } }
            else slowSinceMs = 0;
            if (curSpeed > RESUME_SPD) { if (fastSinceMs == 0) fastSinceMs = now; if (state == PAUSED && now - fastSinceMs > RESUME_AFTER_MS) resume(); }
            else fastSinceMs = 0;
        }
        // 累计时长（按真实经过时间）
        if (state == RUNNING) {
            // A non-positive interval, or one of 10 s or more, is dropped, but lastTickMs still
            // advances, so a long stall adds no time.
            long dt = now - lastTickMs;
            if (dt > 0 && dt < 10000) {
                durationMs += dt; movingMs += dt;
                addSpeedCal(now, dt);
                // Weight times g times the counted rise gives joules, and dividing by 4184 gives
                // kcal before the final divisor. For example, 70 kg and 2 m give about 1.37 kcal.
                if (dAlt > 0) climbCal += profile.weightKg * 9.80665 * dAlt / 4184.0 / 0.24;
            }
        }
        lastTickMs = now; last = loc;
        // For example, 9000 m over 1800 s gives 18 km/h.
        if (durationMs > 0) avgSpeed = distanceM / (durationMs / 1000.0) * 3.6;
        calories = hrActivityCal + activityCal + climbCal;
        calTotal = calories + Calorie.restKcal(profile, durationMs / 1000.0);

        // 环线圈速检测
        if (mode == MODE_LAP && routeId.length() > 0) {
            // The distance to the start is measured from the route's first point.
            Data.Route r = Data.routeById(routeId);
            if (r != null && r.isLoop) {
                double dStart = distM(loc.getLatitude(), loc.getLongitude(), r.lat[0], r.lng[0]);
                // 离起点 20m 以外才累积航向变化，同向累满 340° 才算一圈
                if (loc.hasBearing() && loc.getBearing() != 0f && dStart > 20) {
                    if (lastBearing != null) {
                        // Wrapping keeps each step within ±180°, so a bearing going from 350 to 10
                        // adds +20, not −340.
                        double dh = loc.getBearing() - lastBearing;
                        while (dh > 180) dh -= 360; while (dh < -180) dh += 360;
                        headingAcc += dh;
                    }
                    lastBearing = (double) loc.getBearing();
                }
                if (dStart > 60) armedForLap = true;
                // The turning sum counts in either direction. For example, a 5000 m lap over
                // 600000 ms gives lastLapAvg = 30 km/h.
                if (armedForLap && dStart < 50 && Math.abs(headingAcc) > 340) {
                    lapCount++; lastLapMs = System.currentTimeMillis() - lapStartMs;
                    lastLapAvg = lapDistanceM > 0 ? (lapDistanceM / (lastLapMs / 1000.0)) * 3.6 : 0;
                    lapStartMs = System.currentTimeMillis(); lapDistanceM = 0; headingAcc = 0; armedForLap = false;
                }
            }
        }
        fireTick();
    }

    /** 定时脉冲（无 GPS 时也能继续计时）。 */
    public void tickClock() {
        if (state != RUNNING) return;
        long now = System.currentTimeMillis(); long dt = now - lastTickMs;
        // The tick takes this time from the next fix, so it takes its speed-based calories too.
        if (dt > 0 && dt < 10000) { durationMs += dt; movingMs += dt; addSpeedCal(now, dt); }
        lastTickMs = now; fireTick();
    }

    /**
     * Speed-based calories for dt ms, used only when no heart-rate sample has arrived in the last
     * 10 s. This keeps them from being counted twice with hrActivityCal.
     */
    private void addSpeedCal(long now, long dt) {
        // kcal = metForSpeed(curSpeed) × weight in kg × hours; for example, a value of 8 with 70
        // kg over 3.6 s gives 0.56 kcal.
        if (!hrActive || hrLastMs <= 0 || now - hrLastMs >= 10000) activityCal += Calorie.metForSpeed(curSpeed) * profile.weightKg * (dt / 3_600_000.0);
    }

    private double activityCal = 0;
    private double climbCal = 0;

    public static double distM(double la1, double lo1, double la2, double lo2) {
        float[] r = new float[1]; Location.distanceBetween(la1, lo1, la2, lo2, r); return r[0];
    }

    private void fireTick() { for (Listener l : listeners) if (l != null) l.onTick(); }
    private void fireState() { for (Listener l : listeners) if (l != null) l.onStateChanged(state); }

    // ---------------- 成绩判定 ----------------
    public static class Verdict { public String code, reason; public double coverage, maxDev; }

    /**
     * For each route point, the search stops at the first track point under 5 m, or else finds the
     * nearest one. Coverage is the share of route points within 30 m. maxDev is the
     * 95th-percentile distance, such as s[95] for 100 points, so the worst 5% is ignored. Checks
     * run in order — speed, then coverage, then deviation — and the first match decides.
     */
    public Verdict evaluateLap() {
        Verdict v = new Verdict();
        Data.Route r = Data.routeById(routeId);
        if (r == null || track.size() < 5) { v.code = "红码"; v.reason = "轨迹点不足，无法判定"; v.coverage = 0; v.maxDev = 999; return v; }
        double[] dev = new double[r.lat.length];
        int cnt30 = 0;
        for (int i = 0; i < dev.length; i++) {
            double best = Double.MAX_VALUE;
            for (int j = 0; j < track.size(); j++) {
                double d = distM(r.lat[i], r.lng[i], track.get(j)[0], track.get(j)[1]);
                if (d < best) best = d;
                if (best < 5) break;
            }
            dev[i] = best; if (best <= 30) cnt30++;
        }
        v.coverage = cnt30 / (double) dev.length;
        double[] s = dev.clone(); Arrays.sort(s);
        v.maxDev = s[(int) (dev.length * 0.95)];

        // For example, 48 km/h gives 黄码 whatever the coverage.
        if (avgSpeed > 55) { v.code = "红码"; v.reason = "平均时速 " + String.format("%.1f", avgSpeed) + " km/h 超出人力范围"; return v; }
        if (avgSpeed > 45) { v.code = "黄码"; v.reason = "平均时速偏高，需人工复核"; return v; }
        // For example, coverage of 0.80 gives 红码 and 0.90 gives 黄码.
        if (v.coverage < 0.85) { v.code = "红码"; v.reason = String.format("轨迹完整度 %.0f%%，低于 85%%", v.coverage * 100); return v; }
        if (v.coverage < 0.97) { v.code = "黄码"; v.reason = String.format("轨迹完整度 %.0f%%，略低于 97%% 要求", v.coverage * 100); return v; }
        if (v.maxDev > 40) { v.code = "红码"; v.reason = String.format("最大偏离 %.0fm，超过 40m 阈值", v.maxDev); return v; }
        if (v.maxDev > 25) { v.code = "黄码"; v.reason = String.format("最大偏离 %.0fm，超过 25m 阈值", v.maxDev); return v; }
        v.code = "绿码"; v.reason = String.format("完整度 %.0f%% · 最大偏离 %.0fm · 均速 %.1f km/h", v.coverage * 100, v.maxDev, avgSpeed); return v;
    }

    // ---------------- 轨迹压缩/解析 ----------------
    /** track 为 List<double[4]>{lat,lng,alt,speed} */
    public String polyString() {
        StringBuilder sb = new StringBuilder();
        // For example, 1500 points give step 2 and 750 kept points. Locale.US keeps '.' as the
        // decimal mark, which parsePoly needs.
        int step = Math.max(1, track.size() / 600);
        for (int i = 0; i < track.size(); i += step) {
            if (sb.length() > 0) sb.append(';');
            sb.append(String.format(Locale.US, "%.5f", track.get(i)[0])).append(',').append(String.format(Locale.US, "%.5f", track.get(i)[1]));
        }
        return sb.toString();
    }
    public static java.util.List<double[]> parsePoly(String poly) {
        java.util.List<double[]> out = new java.util.ArrayList<>();
        if (poly == null || poly.length() == 0) return out;
        // Items without exactly two parts, or that fail to parse, are skipped; altitude and speed
        // are set to 0.
        for (String p : poly.split(";")) { String[] q = p.split(","); if (q.length == 2) try { out.add(new double[]{Double.parseDouble(q[0]), Double.parseDouble(q[1]), 0, 0}); } catch (Exception e) {} }
        return out;
    }
    /** kmAvg 压缩成逗号串 */
    public String kmSpeedsString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kmAvg.size(); i++) { if (i > 0) sb.append(','); sb.append(String.format(Locale.US, "%.1f", kmAvg.get(i))); }
        return sb.toString();
    }
    public static java.util.List<Double> parseKmSpeeds(String s) {
        java.util.List<Double> out = new java.util.ArrayList<>();
        if (s == null || s.length() == 0) return out;
        // Entries that fail to parse are skipped, so the list can be shorter than the string.
        for (String t : s.split(",")) try { out.add(Double.parseDouble(t)); } catch (Exception e) {}
        return out;
    }

    /** 合成一条绕环线的模拟轨迹并填充成绩数据。 */
    public void simulateLap(Data.Route r, double avgKmh) {
        reset(); start(MODE_LAP, r.id, r.name);
        // There is one point per 20 m. For example, a 10 km route gives 500 steps and 501 points,
        // and at 25 km/h each step is 2880 ms, for 1440000 ms in total.
        int steps = (int) (r.distanceKm * 1000 / 20);
        long total = (long) steps * (long) (20.0 / (avgKmh / 3.6) * 1000);
        for (int i = 0; i <= steps; i++) {
            int idx = i * (r.lat.length - 1) / steps;
            double j = (i % 7 == 0) ? 0.00008 : 0.00002;
            double lat = r.lat[idx] + Math.sin(i * 1.7) * j;
            double lng = r.lng[idx] + Math.cos(i * 2.3) * j; // 轻微偏离
            // i × 59 / steps runs from 0 to 59 over the ride.
            double alt = r.profile[i * 59 / steps];
            track.add(new double[]{lat, lng, alt, avgKmh});
            if (i > 0) distanceM += 20; lapDistanceM = distanceM;
        }
        durationMs = total; movingMs = durationMs;
        avgSpeed = avgKmh; maxSpeed = avgKmh * 1.35; elevGain = r.elevGain;
        // This uses the same speed and climb formulas as the live path, with the route's total
        // climb. The engine is left RUNNING.
        calories = Calorie.metForSpeed(avgKmh) * profile.weightKg * (durationMs / 3_600_000.0) + profile.weightKg * 9.80665 * r.elevGain / 4184.0 / 0.24;
        calTotal = calories + Calorie.restKcal(profile, durationMs/1000.0);
        lapCount = 1; lastLapMs = durationMs; lastLapAvg = avgSpeed; gpsFixed = true; curSpeed = avgKmh;
    }
}
