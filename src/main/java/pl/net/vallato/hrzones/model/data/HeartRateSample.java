/*
 * Immutable pair of a timestamp and a heart rate; ArchiveGraphActivity builds them from database
 * rows and averaged windows and reads the timestamp as epoch milliseconds.
 */
package pl.net.vallato.hrzones.model.data;

import java.io.Serializable;

/**
 * reprezentuje uderzenia serca odebrane z czujnika HR
 */
public class HeartRateSample implements Serializable {
    private final long      timestamp;
    private final int       hr;

    public HeartRateSample(long timestamp, int hr) {
        this.timestamp = timestamp;
        this.hr = hr;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getHr() {
        return hr;
    }
}
