package androidx.health.connect.client.records;

import java.time.Instant;
import java.util.List;

/**
 * Stand-in for Health Connect's heart-rate record (androidx.health.connect:connect-client, which no
 * registry here serves): a span of time with its bpm samples.
 */
public final class HeartRateRecord {
    private final Instant startTime, endTime;
    private final List<Sample> samples;

    public HeartRateRecord(Instant startTime, Instant endTime, List<Sample> samples) {
        this.startTime = startTime; this.endTime = endTime; this.samples = samples;
    }

    public Instant getStartTime() { return startTime; }
    public Instant getEndTime() { return endTime; }
    public List<Sample> getSamples() { return samples; }

    public static final class Sample {
        private final long beatsPerMinute;

        public Sample(long beatsPerMinute) { this.beatsPerMinute = beatsPerMinute; }

        public long getBeatsPerMinute() { return beatsPerMinute; }
    }
}
