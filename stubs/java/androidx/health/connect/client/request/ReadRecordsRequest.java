package androidx.health.connect.client.request;

import androidx.health.connect.client.time.TimeRangeFilter;

import java.util.Set;

import kotlin.reflect.KClass;

/**
 * Stand-in for Health Connect's read request (androidx.health.connect:connect-client, which no
 * registry here serves). The origin filter, page token and last argument are taken and not used:
 * this store has one origin and answers in one page.
 */
public final class ReadRecordsRequest<T> {
    private final KClass<T> recordType;
    private final TimeRangeFilter timeRangeFilter;
    private final boolean ascendingOrder;
    private final int pageSize;

    public ReadRecordsRequest(KClass<T> recordType, TimeRangeFilter timeRangeFilter, Set<?> dataOriginFilter,
                              boolean ascendingOrder, int pageSize, String pageToken, int unused) {
        this.recordType = recordType;
        this.timeRangeFilter = timeRangeFilter;
        this.ascendingOrder = ascendingOrder;
        this.pageSize = pageSize;
    }

    public KClass<T> getRecordType() { return recordType; }
    public TimeRangeFilter getTimeRangeFilter() { return timeRangeFilter; }
    public boolean isAscendingOrder() { return ascendingOrder; }
    public int getPageSize() { return pageSize; }
}
