package androidx.health.connect.client.response;

import java.util.List;

/** Stand-in for Health Connect's read response (androidx.health.connect:connect-client, which no registry here serves). */
public final class ReadRecordsResponse<T> {
    private final List<T> records;

    public ReadRecordsResponse(List<T> records) { this.records = records; }

    public List<T> getRecords() { return records; }
}
