/*
 * Holds the running figures of a live session. addSample counts each sample as one second, bumps
 * sampleCount and appends its HR to hrSamples, which keeps only the newest 300 values.
 * getRecentAverage reads the last 60 of those, and reset clears the counters and the window. The
 * zone, recording flag and min, target and max HR are plain fields set from outside.
 */
package pl.net.vallato.hrzones.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import pl.net.vallato.hrzones.model.data.Athlete;
import pl.net.vallato.hrzones.model.data.HeartRateSample;

public class HeartRateStats implements Serializable {

	// numer próbki przy ostatnim ostrzeżeniu
    private int         lastWarningSample;
	// trwa zapis
    private boolean     recording;
	// bieżąca strefa
    private Athlete     currentZone;
	private long 		totalSeconds;

    // minimalne, docelowe i maksymalne uderzenia serca
    private int         minHr;
    private int         targetHr;
    private int         maxHr;

    // próbki HR
    private final List<Integer> hrSamples = Lists.newArrayList();
    /**
     * addSample drops the oldest value once the list passes this size, so hrSamples holds at most
     * 300 values.
     */
    private final int maxSamples = 300;
	// liczba próbek od początku
    private int sampleCount;

    public int getLastWarningSample() {
        return lastWarningSample;
    }

    public void setLastWarningSample(int lastWarningSample) {
        this.lastWarningSample = lastWarningSample;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public boolean getRecording() {
        return recording;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public Athlete getCurrentZone() {
        return currentZone;
    }

    public void setCurrentZone(Athlete currentZone) {
        this.currentZone = currentZone;
    }

    public long getTotalSeconds() {
        return totalSeconds;
    }

    private void addSeconds(int seconds) {
        totalSeconds += seconds;
    }

    /**
     * Returns the live list, so a caller that changes it changes the window itself.
     */
    public List<Integer> getHrSamples() {
        return hrSamples;
    }

    public void addSample(HeartRateSample sample) {
        // Each sample adds one second, whatever its timestamp.
        addSeconds(1);
        sampleCount++;

		// zapisz dane pulsu
        hrSamples.add(sample.getHr());

		// wybierz najnowsze
        if (hrSamples.size() > maxSamples) {
            hrSamples.remove(0);
        }
    }

    /**
     * Leaves recording, the current zone and the min, target and max values unchanged.
     */
    public void reset() {
        totalSeconds = 0;
        setLastWarningSample(0);
        sampleCount = 0;
        hrSamples.clear();
    }

    public int getMinHr() {
        return minHr;
    }

    public void setMinHr(int minHr) {
        this.minHr = minHr;
    }

    public int getTargetHr() {
        return targetHr;
    }

    public void setTargetHr(int targetHr) {
        this.targetHr = targetHr;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public int getRecentAverage() {
		// oblicz średni puls, gdy brak próbek użyj 0
        int avg = 0;
        // from is where the last 60 values start. With fewer than 60 values it is negative, and
        // those slots add nothing and are not counted: with 100, 110 and 121 stored, from is -57,
        // only i 57 to 59 count, and 331/3 rounds to 110.
        int from = getHrSamples().size()-60;

        int count = 0;

        for (int i=0 ; i<60 ; i++) {
            int hr = i+from < 0 ? 0 : getHrSamples().get(i+from);
            avg+=hr;
            if (i+from >= 0) {
                count++;
            }
        }
        if (count == 0)
            return 0;

        return Math.round((float) avg/count);
    }
}
