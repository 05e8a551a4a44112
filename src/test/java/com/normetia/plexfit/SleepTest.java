/*
 * Follows one night of watch data through the app and checks each place it lands, plus two
 * narrower checks of parsing and storage. The main test has the watch send a sleep message. It
 * then reads the sleep card and plot, the SQLite row through SleepDataDao, and the Fit session and
 * activity segments through WatchSyncTest's query helpers, and finally browses days with the date
 * picker and swipes. SleepSession turns a hex string of 16-bit counts into stages and merged
 * 10-minute segments, and SleepDataDao keeps one row per entry day.
 */
package com.normetia.plexfit;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.androidplot.xy.XYPlot;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.normetia.plexfit.database.ColumnDefinitionBuilder;
import com.normetia.plexfit.database.SleepDataDao;
import com.normetia.plexfit.database.SleepRecord;
import com.normetia.plexfit.database.SleepSchema;
import com.normetia.plexfit.sleep.SleepSegment;
import com.normetia.plexfit.sleep.SleepSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.normetia.plexfit.WatchSyncTest.points;
import static com.normetia.plexfit.WatchSyncTest.session;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A night from the watch: SQLite, Google Fit, the sleep card and browsing its days. */
@RunWith(RobolectricTestRunner.class)
public class SleepTest {
    /**
     * One minute in milliseconds, used to express durations.
     */
    private static final long MIN = 60000;

    @Test
    public void nightStoredUploadedShownAndBrowsed() throws Exception {
        Host.register();
        PlexFitMain main = Host.launch().get();
        Host.startBgTask();
        long now = System.currentTimeMillis();
        // Key 70 carries a watch time an hour behind the phone clock, and key 8 a time eight hours
        // before that.
        int watchNow = (int) (now / 1000) - 3600;
        PebbleDictionary night = new PebbleDictionary();
        night.addInt32(70, watchNow);
        night.addInt32(8, watchNow - 8 * 3600);
        // Four 16-bit samples: 100, 200, 2000 and 50.
        night.addBytes(7, new byte[] {0, 100, 0, (byte) 200, 7, (byte) 0xD0, 0, 50});
        // The card below shows 410 as the total and 95 as deep, and light shows 315, which is 410
        // less 95.
        night.addString(10, "25,410,95");
        Host.watchSends(night);
        Host.waitFor(() -> "TOTAL".equals(text(main, R.id.totalSleepTitle)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sleep_card).getVisibility());
        assertEquals("6h 50m", text(main, R.id.totalSleepText));
        assertEquals("5h 15m", text(main, R.id.lightTimeText));
        assertEquals("1h 35m", text(main, R.id.deepTimeText));
        XYPlot plot = (XYPlot) main.findViewById(R.id.mySimpleXYPlot);
        // One plot point per sample.
        assertEquals(4, plot.getSeriesSet().iterator().next().size());

        String today = day(now);
        SleepDataDao dao = new SleepDataDao(main);
        List<SleepRecord> rows = dao.findByEntryDate(today);
        dao.close();
        assertEquals(1, rows.size());
        // The samples are stored as upper-case hex, and the total as the 410 minutes from key 10.
        assertEquals("006400C807D00032:410", rows.get(0).sleepData + ":" + rows.get(0).totalTime);

        long start = now - 8 * 3600 * 1000L;
        Host.waitFor(() -> session("sleep", start) != null);
        Session session = session("sleep", start);
        // Four samples of 10 minutes each give 40 minutes.
        assertEquals(40 * MIN, session.getEndTime(TimeUnit.MILLISECONDS) - session.getStartTime(TimeUnit.MILLISECONDS));
        long from = session.getStartTime(TimeUnit.MILLISECONDS);
        Host.waitFor(() -> segments(from, from + 40 * MIN).size() == 3);
        // 100 and 200 are light and merge into one 20-minute segment, 2000 is awake, and 50 is
        // light again.
        assertEquals(Arrays.asList(from + ":20:sleep.light", from + 20 * MIN + ":10:sleep.awake", from + 30 * MIN + ":10:sleep.light"),
                segments(from, from + 40 * MIN));

        main.findViewById(R.id.dateSelection).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(day(yesterday.getTimeInMillis()), text(main, R.id.entryDate));
        // A day with no row shows NO DATA and empties the plot.
        assertEquals("NO", text(main, R.id.totalSleepTitle));
        assertEquals("DATA", text(main, R.id.totalSleepText));
        assertTrue(plot.getSeriesSet().isEmpty());

        // A right-to-left swipe on the plot moves one day forward, back to today, and a
        // left-to-right swipe on the layout moves back again.
        swipe(plot, 300, 50);
        assertEquals(today, text(main, R.id.entryDate));
        assertEquals("6h 50m", text(main, R.id.totalSleepText));

        swipe(main.findViewById(R.id.swipe_sleep_layout), 50, 300);
        assertEquals(day(yesterday.getTimeInMillis()), text(main, R.id.entryDate));
        assertEquals("NO", text(main, R.id.totalSleepTitle));
    }

    @Test
    public void samplesParsedIntoStagesAndSegments() {
        // Counts of 1349 and 0 map to light, and 1350 and 65535 map to awake, so the split lies
        // between 1349 and 1350. FFFF reading as 65535 shows the counts are unsigned.
        SleepSession session = new SleepSession(1000, "0545054600000546FFFF");
        assertEquals(Arrays.asList(1349, 1350, 0, 1350, 65535), session.eventCounts);
        assertEquals(Arrays.asList("sleep.light", "sleep.awake", "sleep.light", "sleep.awake", "sleep.awake"), session.stages);
        List<String> segments = new ArrayList<>();
        for (SleepSegment segment : session.segments)
            segments.add(segment.getStartTime() + ":" + segment.getDuration() / MIN + ":" + segment.getStage());
        // Runs of equal stages merge, so the last two awake samples form one 20-minute segment,
        // and each segment starts 10 minutes later per sample before it.
        assertEquals(Arrays.asList("1000:10:sleep.light", (1000 + 10 * MIN) + ":10:sleep.awake",
                (1000 + 20 * MIN) + ":10:sleep.light", (1000 + 30 * MIN) + ":20:sleep.awake"), segments);
        // Five samples of 10 minutes give 50.
        assertEquals(50 * MIN, session.totalDuration);

        // A single sample, or none at all, gives no segments.
        assertTrue(new SleepSession(0, "0545").segments.isEmpty());
        assertTrue(new SleepSession(1000, "").segments.isEmpty());
    }

    @Test
    public void oneRowPerDay() {
        SleepDataDao dao = new SleepDataDao(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // Two saves on the same day leave one row holding the later data. The earlier day keeps
        // its own row, and a null date returns both days.
        dao.save(new SleepRecord().setEntryDate(now).setSleepData("0001").setTotalTime(300));
        dao.save(new SleepRecord().setEntryDate(now + 1000).setSleepData("0002").setTotalTime(420));
        dao.save(new SleepRecord().setEntryDate(now - TimeUnit.DAYS.toMillis(1)).setTotalTime(360));
        List<SleepRecord> today = dao.findByEntryDate(day(now));
        assertEquals(1, today.size());
        assertEquals("0002", today.get(0).sleepData);
        assertEquals(360, dao.findByEntryDate(day(now - TimeUnit.DAYS.toMillis(1))).get(0).totalTime);
        assertEquals(2, dao.findByEntryDate(null).size());
        dao.close();
    }

    private static String text(PlexFitMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static String day(long millis) {
        // Formats with SleepSchema's date format, so day() strings match the stored entry dates
        // and the entryDate text.
        return ColumnDefinitionBuilder.formatTimestamp(millis, SleepSchema.dateFormat);
    }

    /** A horizontal drag from x1 to x2, as a finger on the card would make it. */
    private static void swipe(View view, float x1, float x2) {
        // Every event shares the down time. The three moves split the drag into quarters 10 ms
        // apart, and the looper is idled so the swipe takes effect.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 40, 0));
        for (int i = 1; i <= 3; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, 40, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the Fit activity segments in the range as start:minutes:activity strings, the same
     * shape samplesParsedIntoStagesAndSegments builds.
     */
    private static List<String> segments(long from, long to) {
        List<String> found = new ArrayList<>();
        for (DataPoint p : points(DataType.TYPE_ACTIVITY_SEGMENT, from, to)) {
            long start = p.getStartTime(TimeUnit.MILLISECONDS);
            found.add(start + ":" + (p.getEndTime(TimeUnit.MILLISECONDS) - start) / MIN + ":" + p.getValue(Field.FIELD_ACTIVITY).asActivity());
        }
        return found;
    }
}
