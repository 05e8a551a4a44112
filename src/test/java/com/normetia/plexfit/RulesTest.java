/*
 * Pins down pure rules of the app. These are PebbleHelper's version comparison and last-updated
 * text, TimeUtils' duration format and watch-time conversion, ByteHexUtils' hex round trip, and
 * LayoutHelper's choice of level colour. Plain runs without Android, while Levels needs
 * Robolectric for views and colour resources. Enclosed lets the two nested classes use different
 * runners inside one test class.
 */
package com.normetia.plexfit;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.normetia.plexfit.UIHelper.ByteHexUtils;
import com.normetia.plexfit.UIHelper.LayoutHelper;
import com.normetia.plexfit.sleep.TimeUtils;

import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.TimeZone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: version order, update and duration texts, progress levels, hex. */
@RunWith(Enclosed.class)
public class RulesTest {

    public static class Plain {
        @Test
        public void versionOrder() {
            // Version parts compare as numbers, so 3.10.0 is newer than 3.9.9, and equal versions
            // are not older.
            assertTrue(PebbleHelper.isOlderVersion("3.0.0", "3.1.5"));
            assertFalse(PebbleHelper.isOlderVersion("3.5.0", "3.1.5"));
            assertFalse(PebbleHelper.isOlderVersion("3.10.0", "3.9.9"));
            assertFalse(PebbleHelper.isOlderVersion("3.1.5", "3.1.5"));
            // "3.1" against "3.1.5" does not count as older, while "3" and null do.
            assertFalse(PebbleHelper.isOlderVersion("3.1", "3.1.5"));
            assertTrue(PebbleHelper.isOlderVersion(null, "3.1.5"));
            assertTrue(PebbleHelper.isOlderVersion("3", "3.1.5"));
        }

        @Test
        public void lastUpdatedText() {
            long now = System.currentTimeMillis();
            // 7,230,000 ms is 2 h 0 min 30 s and shows as hours. 330,000 ms is 5.5 min and is cut
            // down to 5. 30,500 ms gives 30 sec, and a zero time gives no text.
            assertEquals("Last updated 2 hours ago", PebbleHelper.getLastUpdatedText(now - 7_230_000L));
            assertEquals("Last updated 5 min ago", PebbleHelper.getLastUpdatedText(now - 330_000L));
            assertEquals("Last updated 30 sec ago", PebbleHelper.getLastUpdatedText(now - 30_500L));
            assertEquals("", PebbleHelper.getLastUpdatedText(0));
        }

        @Test
        public void minutesFormat() {
            // Zero parts are left out, so 120 gives "2h" and 30 gives "30m".
            assertEquals("1h 30m", TimeUtils.formatMinutes(90));
            assertEquals("2h", TimeUtils.formatMinutes(120));
            assertEquals("30m", TimeUtils.formatMinutes(30));
        }

        @Test
        public void watchLocalTimeFollowsDaylightTime() {
            TimeZone zone = TimeZone.getDefault();
            // The default zone is global to the JVM, so it is set to New York here and put back in
            // finally for later tests.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            try {
                // 08:00 in New York on 15 January (UTC-5) and on 15 July (UTC-4).
                long winter = 1768482000000L, summer = 1784116800000L;
                // The argument is the watch's local wall time in seconds. Taking off each date's
                // own offset checks that winter uses five hours and summer four.
                assertEquals(winter, TimeUtils.toLocalEpochMillis(winter / 1000 - 5 * 3600));
                assertEquals(summer, TimeUtils.toLocalEpochMillis(summer / 1000 - 4 * 3600));
                long now = System.currentTimeMillis();
                // getTimezoneOffsetSeconds is compared with the current local time in seconds. One
                // second of slack covers the clock ticking between the two reads.
                long local = (now + TimeZone.getDefault().getOffset(now)) / 1000;
                assertTrue(Math.abs(PebbleHelper.getTimezoneOffsetSeconds() - local) <= 1);
            } finally {
                TimeZone.setDefault(zone);
            }
        }

        @Test
        public void hexRoundTrip() {
            byte[] bytes = {0x00, 0x7F, (byte) 0x80, (byte) 0xFF};
            // Output is upper case, and input may be lower case.
            assertEquals("007F80FF", ByteHexUtils.toHexString(bytes));
            assertArrayEquals(bytes, ByteHexUtils.fromHexString("007f80ff"));
            // An odd-length string reads as if a leading zero were added, so "ABC" gives 0x0A,
            // 0xBC.
            assertArrayEquals(new byte[]{0x0A, (byte) 0xBC}, ByteHexUtils.fromHexString("ABC"));
            // An empty array gives null rather than an empty string.
            assertNull(ByteHexUtils.toHexString(new byte[0]));
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Levels {
        @Test
        public void levelColourByRatio() {
            LayoutHelper helper = new LayoutHelper(RuntimeEnvironment.getApplication(), 0);
            // As shares of the 480 goal, 0.1 is low, 0.25 fair, 0.6 good, and both 0.75 and 1.5
            // are high, so values past the goal stay high.
            assertEquals(R.color.level_low, level(helper, 0.1));
            assertEquals(R.color.level_fair, level(helper, 0.25));
            assertEquals(R.color.level_good, level(helper, 0.6));
            assertEquals(R.color.level_high, level(helper, 0.75));
            assertEquals(R.color.level_high, level(helper, 1.5));
        }

        /**
         * Applies both LayoutHelper setters with value ratio × 480 against 480. It checks that the
         * text and the decor view got the same colour, then maps that colour back to its level
         * resource, failing if none matches.
         */
        private static int level(LayoutHelper helper, double ratio) {
            TextView text = new TextView(RuntimeEnvironment.getApplication());
            View bar = new View(RuntimeEnvironment.getApplication());
            View decor = new View(RuntimeEnvironment.getApplication());
            // A view made outside a parent has no layout params, so the bar is given some before
            // setBackgroundForRatio acts on it.
            bar.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
            helper.setTextColorForRatio(text, ratio * 480, 480);
            helper.setBackgroundForRatio(bar, Collections.singletonList(decor), ratio * 480, 480);
            int colour = text.getCurrentTextColor();
            assertEquals(colour, ((ColorDrawable) decor.getBackground()).getColor());
            for (int id : new int[]{R.color.level_low, R.color.level_fair, R.color.level_good, R.color.level_high})
                if (RuntimeEnvironment.getApplication().getResources().getColor(id) == colour)
                    return id;
            throw new AssertionError("no level colour");
        }
    }
}
