package androidx.health.connect.client.time;

import java.time.Instant;

/** Stand-in for Health Connect's time range (androidx.health.connect:connect-client, which no registry here serves). */
public final class TimeRangeFilter {
    private final Instant start, end;

    private TimeRangeFilter(Instant start, Instant end) { this.start = start; this.end = end; }

    public static TimeRangeFilter between(Instant startTime, Instant endTime) {
        return new TimeRangeFilter(startTime, endTime);
    }

    /** True when a record from from to to falls inside this range. */
    public boolean contains(Instant from, Instant to) {
        return !from.isBefore(start) && !to.isAfter(end);
    }
}
