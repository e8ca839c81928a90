/*
 * Static helpers that connect the app to Health Connect for heart-rate data: checking the
 * provider's SDK status, checking and requesting the heart-rate read grant, opening the store
 * listing, and reducing heart-rate samples in a time window to an HrSummary. Health Connect's
 * suspend functions are called from Java through BuildersKt.runBlocking with an anonymous
 * Function2 that passes the continuation, so each query blocks the calling thread until it
 * completes. Most methods catch every Throwable and return a fallback (false, 3, null or an empty
 * set) instead of throwing; installIntent does not. HrSummary zone counts round-trip as text
 * through zoneString and zoneFromString.
 */
package com.brirovo.ride;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.PermissionController;
import androidx.health.connect.client.permission.HealthPermission;
import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;
import androidx.health.connect.client.time.TimeRangeFilter;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Reflection;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

/** Bridge to Health Connect: availability, permission and heart-rate aggregation. */
public final class HealthBridge {
    private HealthBridge() {}

    public static final String PROVIDER_PACKAGE = "com.google.android.apps.healthdata";
    /**
     * getReadPermission takes a Kotlin class, hence the Reflection wrapper; hasPermission checks
     * for this same string and permissionRequestIntent requests it.
     */
    public static final String HR_PERMISSION = HealthPermission.getReadPermission(Reflection.getOrCreateKotlinClass(HeartRateRecord.class));
    /**
     * Five labels, one per zone index that zoneOf can return.
     */
    public static final String[] ZONE_LABELS = {"热身", "燃脂", "有氧", "无氧", "极限"};

    public static boolean available(Context c) {
        try {
            // Any exception, such as a missing provider, counts as unavailable.
            return HealthConnectClient.getSdkStatus(c.getApplicationContext()) == HealthConnectClient.SDK_AVAILABLE;
        } catch (Throwable t) { return false; }
    }

    public static boolean hasPermission(Context c) {
        try {
            // Asked of Health Connect itself: up to Android 13 its app, not the platform, holds the grant.
            PermissionController pc = HealthConnectClient.getOrCreate(c.getApplicationContext()).getPermissionController();
            // runBlocking waits for the suspend getGrantedPermissions to finish, so this call
            // blocks whichever thread calls hasPermission.
            Set<String> granted = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                new Function2<CoroutineScope, Continuation<? super Set<String>>, Object>() {
                    @Override public Object invoke(CoroutineScope s, Continuation<? super Set<String>> cont) {
                        return pc.getGrantedPermissions(cont);
                    }
                });
            // Only an exact match of the heart-rate read string counts as granted.
            return granted.contains(HR_PERMISSION);
        } catch (Throwable t) { return false; }
    }

    /** 0=available and granted 1=not granted 2=provider outdated 3=unavailable */
    public static int connectionStatus(Context c) {
        try {
            int s = HealthConnectClient.getSdkStatus(c.getApplicationContext());
            // Any non-available status other than update-required maps to 3, so SDK_UNAVAILABLE
            // gives 3 and SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED gives 2.
            if (s != HealthConnectClient.SDK_AVAILABLE)
                return s == HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED ? 2 : 3;
            // Only reached when the SDK is available; this queries the grant again through
            // hasPermission.
            return hasPermission(c) ? 0 : 1;
        } catch (Throwable t) { return 3; }
    }

    /** Intent for the system permission popup, or null on failure. */
    public static Intent permissionRequestIntent(Context c) {
        try {
            ActivityResultContract<Set<String>, Set<String>> contract =
                PermissionController.createRequestPermissionResultContract();
            // The popup asks for the heart-rate read permission alone.
            Set<String> perms = new HashSet<>();
            perms.add(HR_PERMISSION);
            return contract.createIntent(c, perms);
        } catch (Throwable t) { return null; }
    }

    /** Parse permission popup result; a result containing the HR permission means the grant succeeded. */
    public static Set<String> parsePermissionResult(int resultCode, Intent data) {
        try {
            ActivityResultContract<Set<String>, Set<String>> contract =
                PermissionController.createRequestPermissionResultContract();
            // A null result Intent yields an empty set, which callers read as not granted.
            return data == null ? new HashSet<>() : contract.parseResult(resultCode, data);
        } catch (Throwable t) { return new HashSet<>(); }
    }

    /** Intent to install Health Connect provider (Play store). */
    public static Intent installIntent(Context c) {
        Intent i = new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://details?id=" + PROVIDER_PACKAGE));
        // NEW_TASK lets the Intent be started from a non-Activity context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    /** Heart-rate aggregate: avg/max/min, sample count and zone counts. */
    public static class HrSummary {
        /**
         * All fields stay 0 until readHeartRate fills them; avg is the rounded mean of accepted
         * samples.
         */
        public int avg, max, min, count;
        public final int[] zone = new int[5]; // <100,100-120,120-140,140-160,>=160 bpm
        /**
         * Joins the five counts with commas, for example "3,10,0,0,0", the format zoneFromString
         * reads back.
         */
        public String zoneString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) { if (i > 0) sb.append(','); sb.append(zone[i]); }
            return sb.toString();
        }
    }
    private static int zoneOf(int bpm) {
        // Lower bounds are inclusive: 99 gives 0, 100 gives 1, 120 gives 2, 159 gives 3, 160 gives
        // 4.
        return bpm < 100 ? 0 : bpm < 120 ? 1 : bpm < 140 ? 2 : bpm < 160 ? 3 : 4;
    }

    /** Parse comma-separated zone counts into an array of 5; null-safe. */
    public static int[] zoneFromString(String s) {
        int[] z = new int[5];
        if (s == null || s.length() == 0) return z;
        String[] p = s.split(",");
        // Missing or non-numeric entries stay 0 and entries past the fifth are ignored, so "4,x,7"
        // gives [4,0,7,0,0].
        for (int i = 0; i < 5 && i < p.length; i++) { try { z[i] = Integer.parseInt(p[i]); } catch (Exception ignored) {} }
        return z;
    }

    /** Aggregate HR samples in [startMs,endMs] into avg/max/min/zones. null if no data/no permission. */
    public static HrSummary readHeartRate(Context c, long startMs, long endMs) {
        // Returns null before any read when the provider or the grant is missing.
        if (!available(c) || !hasPermission(c)) return null;
        try {
            HealthConnectClient client = HealthConnectClient.getOrCreate(c.getApplicationContext());
            // Reads records in the window from any data origin, in ascending order, with a page
            // size of 1000 and no page token.
            ReadRecordsRequest<HeartRateRecord> req = new ReadRecordsRequest<>(
                Reflection.getOrCreateKotlinClass(HeartRateRecord.class),
                TimeRangeFilter.between(Instant.ofEpochMilli(startMs), Instant.ofEpochMilli(endMs)),
                Collections.emptySet(), true, 1000, null, 0);
            ReadRecordsResponse<HeartRateRecord> resp = BuildersKt.runBlocking(
                EmptyCoroutineContext.INSTANCE,
                new Function2<CoroutineScope, Continuation<? super ReadRecordsResponse<HeartRateRecord>>, Object>() {
                    @Override public Object invoke(CoroutineScope s, Continuation<? super ReadRecordsResponse<HeartRateRecord>> cont) {
                        return client.readRecords(req, cont);
                    }
                });
            List<HeartRateRecord> recs = resp.getRecords();
            if (recs == null || recs.isEmpty()) return null;
            // 999 is a sentinel above normal readings so the first accepted sample replaces it.
            HrSummary s = new HrSummary(); s.min = 999;
            long sum = 0;
            for (HeartRateRecord rec : recs) {
                List<HeartRateRecord.Sample> samples = rec.getSamples();
                for (HeartRateRecord.Sample sm : samples) {
                    long bpm = sm.getBeatsPerMinute();
                    // Non-positive readings are skipped entirely and do not count toward avg, min
                    // or zones.
                    if (bpm <= 0) continue;
                    sum += bpm; s.count++;
                    if (bpm > s.max) s.max = (int) bpm;
                    if (bpm < s.min) s.min = (int) bpm;
                    s.zone[zoneOf((int) bpm)]++;
                }
            }
            // If every sample was skipped, the result is null, the same as no records.
            if (s.count == 0) return null;
            // Rounds half up, so samples 100 and 101 give 201 / 2 = 100.5, which becomes 101.
            s.avg = (int) Math.round((double) sum / s.count);
            // min keeps the sentinel only if every accepted sample was 999 or higher; in that case
            // it is replaced with avg.
            if (s.min == 999) s.min = s.avg;
            return s;
        } catch (Throwable t) { return null; }
    }
}
