/*
 * Decodes a hex string of sleep samples into per-epoch event counts, stage labels and timestamps,
 * and merges runs of the same stage into segments. It can also write the counts to a CSV file. The
 * constructor creates the lists before parsing, so they are non-null even when parsing is skipped
 * for a missing start time or empty data. Each two-byte sample's hex text is read as a base-16
 * number, and each sample advances time by one epoch. exportCsv reads timestamps and eventCounts
 * together by index and keeps the last content and file name for the getters.
 */
package com.normetia.plexfit.sleep;

import android.os.Environment;

import com.normetia.plexfit.UIHelper.ByteHexUtils;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepSession {
    public static long epochMillis = 60 * 10000;  // 600,000 milliseconds, epoch is 10 minutes
    public static int sampleLength = 2;           // Sleep data samples are collected in 2 byte increments converted to integers
    public static String timeFormat     = "MM/dd/yy hh:mm aa";
    public static String fileDateFormat = "MMddyy";
    /**
     * Counts below 1350 are light sleep and counts of 1350 or more are awake; a base-16 parse
     * gives no value below 0, so with deepThreshold at 0 no sample is labelled deep.
     */
    public static int lightThreshold = 1350;
    public static int deepThreshold  = 0;

    public long startTime;
    public String rawData;

    public String getCsvContent() {
        return csvContent;
    }

    public String getCsvFileName() {
        return csvFileName;
    }

    private String csvContent = "";
    private String csvFileName = "";

    public long totalDuration;
    public List<SleepSegment> segments;
    public List<Long> timestamps;
    public List<Integer> eventCounts;
    public List<String> stages;

    public SleepSession(long startTime, String rawData) {
        initLists();

        this.startTime = startTime;
        this.rawData   = rawData;

        if(startTime > 0 && rawData != null && rawData.length() > 0 ) {
            parseRawData( ByteHexUtils.fromHexString(rawData) );
        }
    }

    // Reads sleep samples from raw data to build sleep segments
    private void parseRawData(byte[] data) {
        long currentTime    = startTime;
        long segmentStart   = startTime;
        String currentStage = null;

        // If reading a sample throws, its count is recorded as 0, and since sleepValue is still 0
        // the sample is labelled light sleep.
        for(int i = 0; i < data.length; i += sampleLength) {
            String sleepStage = null;
            int sleepValue    = 0;

            try {
                byte[] sample = ByteHexUtils.copyOfRange(data, i, sampleLength);
                String sampleString = ByteHexUtils.toHexString(sample);
                sleepValue = Integer.parseInt(sampleString, 16);
                eventCounts.add(sleepValue);
            } catch (Exception ex) {
                eventCounts.add(0);
            }

            // Determine or interpret the stage of sleep
            if( sleepValue < deepThreshold ) {
                sleepStage = "sleep.deep";
            } else if( sleepValue < lightThreshold ) {
                sleepStage = "sleep.light";
            } else {
                sleepStage = "sleep.awake";
            }
            stages.add(sleepStage);

            // The first sample opens a segment, and later samples close it only when the stage
            // differs. For example, stages light, light, awake from start S give a light segment
            // at S lasting 1,200,000 ms, then an awake run from S+1,200,000.
            if( currentStage == null ) {
                currentStage = sleepStage;
                segmentStart = currentTime;
            } else {
                if(! currentStage.equals(sleepStage)) {
                    // Sleep stage has changed, reset segment times
                    segments.add(new SleepSegment(segmentStart, currentStage, currentTime - segmentStart));
                    currentStage = sleepStage;
                    segmentStart = currentTime;
                }
            }
            // Each timestamp marks the end of its epoch, so the first entry is startTime plus
            // 600,000.
            currentTime += epochMillis;
            timestamps.add(currentTime);
        }
        // Capture last recorded segment that didn't have a segment change
        segments.add(new SleepSegment(segmentStart, currentStage, currentTime - segmentStart));
        // Equals the sample count times epochMillis; for example, 6 samples give 3,600,000 ms.
        totalDuration = currentTime - startTime;
    }

    private void initLists() {
        timestamps  = new ArrayList<>();
        eventCounts = new ArrayList<>();
        stages      = new ArrayList<>();
        segments    = new ArrayList<>();
    }

    /**
     * Returns the absolute path of the written file, or null if any step throws. The file is named
     * by the start day, so a second session from the same day overwrites it. csvFileName leaves
     * out the .csv extension that the file on disk has.
     */
    public String exportCsv() {
        String exportFile = null;
        try {
            SimpleDateFormat timeFormatter     = new SimpleDateFormat(timeFormat);
            SimpleDateFormat fileDateFormatter = new SimpleDateFormat(fileDateFormat);
            Calendar calendar       = Calendar.getInstance();
            StringBuilder csv = new StringBuilder();

            calendar.setTimeInMillis(this.startTime);
            // Writes under PlexFit/SleepData in the shared external storage directory, creating
            // the folders when they are missing.
            File externalStorage = Environment.getExternalStorageDirectory();
            File storageDir = new File(externalStorage, "PlexFit/SleepData/");
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }

            File dataFile   = new File(storageDir, String.format("sleepdata-%s.csv", fileDateFormatter.format(calendar.getTime())));
            csvFileName = String.format("sleepdata-%s", fileDateFormatter.format(calendar.getTime()));
            csv.append(String.format("Sleep start time: %s\n", timeFormatter.format(calendar.getTime())));
            csv.append("Time,Event_Counts\n");
            // One row per epoch; timestamps and eventCounts have equal length because parseRawData
            // adds to both on every pass, and times use a 12-hour clock with an AM/PM marker.
            for (int i = 0; i < timestamps.size(); i++) {
                calendar.setTimeInMillis(timestamps.get(i));
                csv.append(String.format("%s,%d\n", timeFormatter.format(calendar.getTime()), eventCounts.get(i)));
            }
            csvContent = csv.toString();
            FileUtils.writeStringToFile(dataFile, csvContent, false);
            exportFile = dataFile.getAbsolutePath();
        } catch (Exception ex) {

        }
        return exportFile;
    }
}
