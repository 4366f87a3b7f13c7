/*
 * Checks AdsUtils' banner alignment, its nine-patch lookup and its period and day windows.
 * matchPeriod and matchDay read the current time through AdsUtils' private PERIOD_FORMAT and
 * DAY_FORMAT. noonNow therefore moves both formats into a zone where the clock reads 12:00:30, so
 * the expected results hold at any real time. restoreZones puts the saved zones back after each
 * test.
 */
package com.fenvabex.start;

import android.view.View;
import android.widget.RelativeLayout;

import com.fenvabex.utils.AdsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AdsUtils' rules offered to the ad modules: the banner's edge and the time windows. */
@RunWith(RobolectricTestRunner.class)
public class AdsUtilsTest {

    /**
     * Milliseconds in a day, kept as a long.
     */
    private static final long DAY = 24 * 3600_000L;
    /**
     * The shared formats and their original zones, held so restoreZones can put them back.
     */
    private DateFormat periodFormat;
    private DateFormat dayFormat;
    private TimeZone periodZone;
    private TimeZone dayZone;

    /** The windows are read on the clock: both formats go to a zone where it is now 12:00:30. */
    @Before
    public void noonNow() {
        // Reflection reaches the private shared formats; changing their zone changes what AdsUtils
        // reads.
        periodFormat = ReflectionHelpers.getStaticField(AdsUtils.class, "PERIOD_FORMAT");
        dayFormat = ReflectionHelpers.getStaticField(AdsUtils.class, "DAY_FORMAT");
        periodZone = periodFormat.getTimeZone();
        dayZone = dayFormat.getTimeZone();
        // Offset that puts local time at 12:00:30; adding DAY before % keeps it from going
        // negative. E.g. at 03:00:00 UTC: 43,230,000 - 10,800,000 + 86,400,000 = 118,830,000, mod
        // DAY gives 32,430,000 ms, which is +9:00:30.
        long offset = (12 * 3600_000L + 30_000 - System.currentTimeMillis() % DAY + DAY) % DAY; // 0..24 h
        // Offsets over 12 h are taken the other way round, e.g. 20 h becomes -4 h, keeping the
        // zone's offset within ±12 h.
        TimeZone noon = new SimpleTimeZone((int) (offset > DAY / 2 ? offset - DAY : offset), "noon");
        periodFormat.setTimeZone(noon);
        dayFormat.setTimeZone(noon);
    }

    @After
    public void restoreZones() {
        periodFormat.setTimeZone(periodZone);
        dayFormat.setTimeZone(dayZone);
    }

    @Test
    public void bannerGoesToTheTopOnlyForMinusOneInTheThirdField() {
        View banner = new View(RuntimeEnvironment.getApplication());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(10, 10);
        banner.setLayoutParams(lp);

        // A third field of -1 puts the banner at the top, centred, with the bottom rule cleared.
        AdsUtils.changeBannerTopOrBottomAlign("0,0,-1", banner);
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP));
        assertEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.CENTER_HORIZONTAL));

        AdsUtils.changeBannerTopOrBottomAlign("0,0,1", banner);
        assertEquals(0, lp.getRule(RelativeLayout.ALIGN_PARENT_TOP)); // the opposite rule is cleared
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));

        AdsUtils.changeBannerTopOrBottomAlign("-1", banner); // fewer than three fields: bottom
        assertEquals(RelativeLayout.TRUE, lp.getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
    }

    @Test
    public void aNinePatchNameThatMatchesNoResourceGivesNull() {
        // An unknown name finds no resource, and the method gives null instead of throwing.
        assertNull(AdsUtils.res2NinePatchDrawable(RuntimeEnvironment.getApplication(), "no_such_patch", "drawable"));
    }

    @Test
    public void periodMatchesInsideAnyRangeWithBothEndsLeftOut() {
        // Now is 12:00:30, which lies within 11:59-12:01.
        assertTrue(AdsUtils.matchPeriod("11:59-12:01"));
        // Ranges are split by bars, and one range containing now is enough.
        assertTrue(AdsUtils.matchPeriod("08:00-09:00|11:00-13:00"));
        assertFalse(AdsUtils.matchPeriod("12:00-13:00")); // ends are exclusive
        assertFalse(AdsUtils.matchPeriod("11:00-12:00"));
        // A range whose start is after its end matches nothing; it does not wrap past midnight.
        assertFalse(AdsUtils.matchPeriod("13:00-11:00"));
        // Unparseable ranges and null give false instead of throwing.
        assertFalse(AdsUtils.matchPeriod("bad|11-13"));
        assertFalse(AdsUtils.matchPeriod(null));
    }

    @Test
    public void dayMatchesWithBothEndsIn() {
        long now = System.currentTimeMillis();
        // Dates are written with AdsUtils' own day format, so they match what matchDay parses; at
        // noon, a day back or forward always lands on the neighbouring date.
        String today = dayFormat.format(new Date(now));
        String yesterday = dayFormat.format(new Date(now - DAY));
        String tomorrow = dayFormat.format(new Date(now + DAY));
        // Both ends are inclusive, so a one-day range of today matches.
        assertTrue(AdsUtils.matchDay(today + "-" + today));
        assertTrue(AdsUtils.matchDay(yesterday + "-" + tomorrow));
        assertFalse(AdsUtils.matchDay(tomorrow + "-" + tomorrow));
        assertFalse(AdsUtils.matchDay(yesterday + "-" + yesterday));
        // A single date without a dash does not match.
        assertFalse(AdsUtils.matchDay(today));
        assertFalse(AdsUtils.matchDay("bad-date"));
    }
}
