/*
 * Checks DateAndTime parsing and formatting, then how Period turns a spec into labelled Spans.
 * Given a range, a period enumerates every unit overlapping it. With true each unit is its own
 * span labelled by its start; with false, units that share label fields join into one group.
 * Without a range a period only matches single times against its spec, unless the spec names a
 * year.
 */
package mlab.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Times and the period spec language.
 */
class DateAndTimeTest {
	/**
	 * Parses the year-first form that format prints, in the default zone.
	 */
	private static long t(String s) {
		return DateAndTime.parse(s);
	}

	/**
	 * The extent of the events of a three-week log, as the program's full range.
	 */
	private static final DateAndTime.Period RANGE = new DateAndTime.Period(t("2024/03/01 00:17:00.000"), t("2024/03/21 23:17:00.041"));

	@Test
	void timesParseAndFormatInTheDefaultZone() {
		long t = DateAndTime.parse("03/15/2024 08:05:09.120", new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS"));
		assertEquals("2024/03/15 08:05:09.120", DateAndTime.format(t));
		assertEquals(t, t("2024/03/15 08:05:09.120"));
		assertEquals("2024/03/15", DateAndTime.getDayString(t));
		assertEquals(2024, DateAndTime.getYear(t));
		assertEquals(3, DateAndTime.getMonth(t));
		assertEquals(8, DateAndTime.getHour(t));
		assertThrows(RuntimeException.class, () -> DateAndTime.parse("not a date"));
	}

	@Test
	void unitsOverlappingTheRangeAreLabelledByTheirStart() {
		DateAndTime.Period units = new DateAndTime.Period("h(02|08|14|20)/h6", RANGE, true);
		List<DateAndTime.Span> spans = new ArrayList<DateAndTime.Span>(units.getSpans());
		// Units start at 02, 08, 14 and 20 and last six hours. The 84 units from 03/01 02:00 to
		// 03/21 20:00 (the last holds 23:17), plus the 02/29 20:00 unit holding 00:17, give 85.
		assertEquals(85, spans.size());
		// The unit that began before the first event holds it.
		assertEquals("Y2024M02D29h20", spans.get(0).getLabel());
		assertEquals("2024/02/29 20:00:00.000-2024/03/01 02:00:00.000", spans.get(0).toString());
		assertEquals("Y2024M03D21h20", spans.get(84).getLabel());
		// 07:59:59.999 lies in the unit that began at 02:00.
		assertEquals("Y2024M03D01h02", units.getSpan(t("2024/03/01 07:59:59.999")).getLabel());
		assertEquals(Arrays.asList("Y2024M03", "Y2024M03D01"),
			Arrays.asList(new DateAndTime.Period("M..", RANGE, true).getSpans().first().getLabel(),
				new DateAndTime.Period("D..", RANGE, true).getSpans().first().getLabel()));
	}

	@Test
	void groupsJoinTheStartsOfTheSameFields() {
		DateAndTime.Period groups = new DateAndTime.Period("W.h(06|18)/h12", RANGE, false);
		// Thursday 02/29 18:00 reaches into the range.
		assertEquals(14, groups.getLabels().size());
		assertEquals("W4h18", groups.getSpans().first().getLabel());
		// A group holds the same slot on every Wednesday in the range, ending before 18:00.
		DateAndTime.Span wednesdayDay = groups.getSpan(t("2024/03/13 17:59:00.000"));
		assertEquals("W3h06", wednesdayDay.getLabel());
		assertTrue(wednesdayDay.contains(t("2024/03/06 06:00:00.000")));
		assertTrue(wednesdayDay.contains(t("2024/03/20 12:00:00.000")));
		assertFalse(wednesdayDay.contains(t("2024/03/20 18:00:00.000")));

		DateAndTime.Period days = new DateAndTime.Period("W.", RANGE);
		days.merge(new DateAndTime.Period("Y....M..D..", new DateAndTime.Period("Y2024")));
		assertEquals("W. Y....M..D..", days.spec);
		// merge joins the specs with a space and adds the 366 days of leap year 2024 to the seven
		// weekdays.
		assertEquals(7 + 366, days.getLabels().size());
	}

	@Test
	void periodsWithoutARangeMatchTheirSpec() {
		DateAndTime.Period march = new DateAndTime.Period("M03");
		// Without a range nothing is enumerated, but March of any year matches.
		assertTrue(march.getSpans().isEmpty());
		assertEquals("M03", march.getSpan(t("2023/03/31 23:59:59.999")).getLabel());
		assertNull(march.getSpan(t("2024/04/01 00:00:00.000")));
		DateAndTime.Period nights = new DateAndTime.Period("h22/h8");
		// h22/h8 runs from 22:00 to 06:00, so 05:00 falls in it and 06:00 does not.
		assertEquals("h22", nights.getSpan(t("2024/03/02 05:00:00.000")).getLabel());
		assertNull(nights.getSpan(t("2024/03/02 06:00:00.000")));

		// A spec that names a year is enumerated.
		DateAndTime.Period days = new DateAndTime.Period("Y2024M03D2[01]");
		assertEquals(Arrays.asList("Y2024M03D20", "Y2024M03D21"), new ArrayList<String>(days.getLabels()));
		assertNull(days.getSpan(t("2025/03/20 12:00:00.000")));
		DateAndTime.Span year = new DateAndTime.Period("Y2024").getSpans().first();
		// The span is half-open, ending at the start of the next year.
		assertEquals("2024/01/01 00:00:00.000-2025/01/01 00:00:00.000", year.toString());
		assertThrows(IllegalArgumentException.class, () -> new DateAndTime.Period("x/h2"));
	}
}
