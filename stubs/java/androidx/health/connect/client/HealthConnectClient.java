package androidx.health.connect.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.health.connect.client.records.HeartRateRecord;
import androidx.health.connect.client.request.ReadRecordsRequest;
import androidx.health.connect.client.response.ReadRecordsResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.JvmClassMappingKt;

/**
 * Stand-in for the Health Connect client (androidx.health.connect:connect-client, which no registry
 * here serves). It does the provider's part in-process: availability follows whether the provider
 * package is installed, and records live in this process's store. The suspend calls take their
 * Continuation as Kotlin compiles them and answer at once, without suspending.
 */
public final class HealthConnectClient {
    public static final int SDK_UNAVAILABLE = 1;
    public static final int SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED = 2;
    public static final int SDK_AVAILABLE = 3;
    static final String PROVIDER_PACKAGE = "com.google.android.apps.healthdata";

    private static final List<HeartRateRecord> STORE = new ArrayList<>();

    private final Context context;

    private HealthConnectClient(Context context) { this.context = context; }

    /** Unavailable below API 28; otherwise available exactly when the provider is installed. */
    public static int getSdkStatus(Context context) {
        if (Build.VERSION.SDK_INT < 28) return SDK_UNAVAILABLE;
        try {
            context.getPackageManager().getPackageInfo(PROVIDER_PACKAGE, 0);
            return SDK_AVAILABLE;
        } catch (PackageManager.NameNotFoundException e) {
            return SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED;
        }
    }

    public static HealthConnectClient getOrCreate(Context context) {
        if (getSdkStatus(context) != SDK_AVAILABLE) throw new IllegalStateException("Health Connect is not available");
        return new HealthConnectClient(context);
    }

    public PermissionController getPermissionController() { return new PermissionController(context); }

    /** The stored records of the requested type inside the request's time range, in its order, one page. */
    @SuppressWarnings("unchecked")
    public <T> Object readRecords(ReadRecordsRequest<T> request, Continuation<? super ReadRecordsResponse<T>> continuation) {
        Class<?> type = JvmClassMappingKt.getJavaClass(request.getRecordType());
        List<HeartRateRecord> hits = new ArrayList<>();
        synchronized (STORE) {
            for (HeartRateRecord r : STORE) {
                if (type.isInstance(r) && request.getTimeRangeFilter().contains(r.getStartTime(), r.getEndTime())) hits.add(r);
            }
        }
        Comparator<HeartRateRecord> byStart = Comparator.comparing(HeartRateRecord::getStartTime);
        hits.sort(request.isAscendingOrder() ? byStart : byStart.reversed());
        List<T> page = new ArrayList<>();
        for (int i = 0; i < hits.size() && i < request.getPageSize(); i++) page.add((T) hits.get(i));
        return new ReadRecordsResponse<>(page);
    }

    /** Adds records as a watch's app writes them; no line of the app calls it. */
    public Object insertRecords(List<HeartRateRecord> records, Continuation<? super Unit> continuation) {
        synchronized (STORE) { STORE.addAll(records); }
        return Unit.INSTANCE;
    }
}
