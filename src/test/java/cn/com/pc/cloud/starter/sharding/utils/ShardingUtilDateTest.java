/*
 * Tests ShardingUtil's date helpers without Spring: converting ranges and collections of date text
 * to Date, and filtering table names by a range and a ShardingDateTimeRang. Dates come from a
 * local-time calendar helper. The filter helper copies the names into an ArrayList, calls the
 * in-place filter, and returns that same list.
 */
package cn.com.pc.cloud.starter.sharding.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.common.collect.BoundType;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

class ShardingUtilDateTest {

    private static Date date(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar months start at 0, hence month - 1; seconds and milliseconds are zero.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTime();
    }

    private static List<String> filter(Range<Date> range, ShardingDateTimeRang rang, String... tables) {
        List<String> names = new ArrayList<>(Arrays.asList(tables));
        ShardingUtil.filterTablesByShardingDateTimeRang(range, names, rang);
        return names;
    }

    @Test
    void keepsTablesOfMonthsInATextRange() {
        // The lower bound is a date only and the upper bound includes a time; they convert to
        // 2023-01-15 00:00 and 2023-02-20 10:00.
        Range<Date> range = ShardingUtil.tryConvertRangeToDateRange(Range.closed("2023-01-15", "2023-02-20 10:00:00"));
        // Only months 202301 and 202302 overlap the range, so 202211 and 202304 are dropped, and
        // the remaining tables keep their order.
        assertEquals(Arrays.asList("t_order_202301_1", "t_order_202302_1"),
                filter(range, ShardingDateTimeRang.YEAR_MONTH, "t_order_202211_1", "t_order_202301_1", "t_order_202302_1", "t_order_202304_1"));
    }

    @Test
    void keepsTablesOfYearsFromALowerBound() {
        // A lower bound in mid-2022 keeps the 2022 table, even though that year starts before the
        // bound, and keeps every later year; 2021 ends before the bound and is dropped.
        assertEquals(Arrays.asList("t_log_2022", "t_log_2023"),
                filter(Range.atLeast(date(2022, 6, 1, 0, 0)), ShardingDateTimeRang.YEAR_END, "t_log_2021", "t_log_2022", "t_log_2023"));
    }

    @Test
    void keepsOneTableWhenNoneFallsInTheRangeAndAllForNoRange() {
        Range<Date> range = Range.closed(date(2024, 1, 1, 0, 0), date(2024, 1, 31, 0, 0));
        // No day in the list overlaps January 2024, yet one table is expected to remain rather
        // than none.
        assertEquals(1, filter(range, ShardingDateTimeRang.YEAR_MONTH_DAY_END, "t_log_20230101", "t_log_20230102").size());
        // A null range and Range.all() both keep every table.
        assertEquals(2, filter(null, ShardingDateTimeRang.YEAR_MONTH_DAY_END, "t_log_20230101", "t_log_20230102").size());
        assertEquals(2, filter(Range.all(), ShardingDateTimeRang.YEAR_MONTH_DAY_END, "t_log_20230101", "t_log_20230102").size());
    }

    @Test
    void convertsARangeOfTextToDates() {
        Range<Date> range = ShardingUtil.tryConvertRangeToDateRange(Range.openClosed("2023-01-01", "2023-02-01 12:30:00"));
        // Bound types carry over: the open lower bound stays open and the closed upper bound stays
        // closed.
        assertEquals(Range.openClosed(date(2023, 1, 1, 0, 0), date(2023, 2, 1, 12, 30)), range);
        assertEquals(BoundType.OPEN, range.lowerBoundType());

        Range<Date> dates = Range.atMost(date(2023, 1, 1, 0, 0));
        // A range that already holds Dates is returned as the same instance, not as a copy.
        assertSame(dates, ShardingUtil.tryConvertRangeToDateRange(dates));
        assertNull(ShardingUtil.tryConvertRangeToDateRange(null));
    }

    @Test
    void convertsACollectionOfTextToDates() {
        Date withMillis = new Date(date(2023, 1, 5, 10, 0).getTime() + 250);
        // Each element is converted separately: the millisecond pattern yields 250 ms, and
        // unreadable text becomes null in its place instead of failing the whole call.
        assertEquals(Arrays.asList(date(2023, 1, 5, 0, 0), withMillis, null),
                ShardingUtil.tryConvertCollectionToDateCollection(Arrays.asList("2023-01-05", "2023-01-05 10:00:00.250", "bad")));
        Collection<Date> empty = ShardingUtil.tryConvertCollectionToDateCollection(Collections.emptyList());
        // An empty input gives an empty collection, not null.
        assertEquals(0, empty.size());
    }
}
