package mlab.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates and times in milliseconds, and periods of time described by specs,
 * all in the default time zone.
 */
public class DateAndTime {
	/**
	 * Form of {@link #format(long)} and {@link #parse(String)}.
	 */
	private static final String FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	/**
	 * Parses a date and time string.
	 *
	 * @param s
	 *     string to parse
	 * @param df
	 *     format of the string
	 *
	 * @return
	 *     milliseconds of the date and time
	 */
	public static long parse(String s, SimpleDateFormat df) {
		try {
			return df.parse(s).getTime();
		} catch (ParseException ex) {
			throw new IllegalArgumentException(ex.getMessage(), ex);
		}
	}

	/**
	 * Parses a string written by {@link #format(long)}.
	 *
	 * @param s
	 *     string to parse
	 *
	 * @return
	 *     milliseconds of the date and time
	 */
	public static long parse(String s) {
		return parse(s, new SimpleDateFormat(FORMAT));
	}

	/**
	 * Formats a date and time as "yyyy/MM/dd HH:mm:ss.SSS".
	 *
	 * @param t
	 *     milliseconds of the date and time
	 *
	 * @return
	 *     formatted string
	 */
	public static String format(long t) {
		return new SimpleDateFormat(FORMAT).format(t);
	}

	/**
	 * Formats the day of a date and time as "yyyy/MM/dd".
	 *
	 * @param t
	 *     milliseconds of the date and time
	 *
	 * @return
	 *     formatted string
	 */
	public static String getDayString(long t) {
		return new SimpleDateFormat("yyyy/MM/dd").format(t);
	}

	/**
	 * Returns the year of a date and time.
	 *
	 * @param t
	 *     milliseconds of the date and time
	 *
	 * @return
	 *     year
	 */
	public static int getYear(long t) {
		return local(t).getYear();
	}

	/**
	 * Returns the month of a date and time.
	 *
	 * @param t
	 *     milliseconds of the date and time
	 *
	 * @return
	 *     month, 1 to 12
	 */
	public static int getMonth(long t) {
		return local(t).getMonthValue();
	}

	/**
	 * Returns the hour of a date and time.
	 *
	 * @param t
	 *     milliseconds of the date and time
	 *
	 * @return
	 *     hour, 0 to 23
	 */
	public static int getHour(long t) {
		return local(t).getHour();
	}

	private static LocalDateTime local(long t) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(t), ZoneId.systemDefault());
	}

	private static long millis(LocalDateTime t) {
		return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * A labelled span of time made of one or more [start, end) intervals.
	 */
	public static class Span implements Comparable<Span> {
		/**
		 * Label of the span.
		 */
		private final String label;
		/**
		 * Intervals as {start, end} pairs in milliseconds, in time order.
		 */
		private final List<long[]> intervals = new ArrayList<long[]>();

		private Span(String label, long start, long end) {
			this.label = label;
			intervals.add(new long[] {start, end});
		}

		/**
		 * Returns the label of the span.
		 *
		 * @return
		 *     label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * Returns the start of the first interval.
		 *
		 * @return
		 *     start in milliseconds
		 */
		public long getStart() {
			return intervals.get(0)[0];
		}

		private long getEnd() {
			return intervals.get(intervals.size() - 1)[1];
		}

		/**
		 * Tells whether a time lies in one of the intervals.
		 *
		 * @param t
		 *     time in milliseconds
		 *
		 * @return
		 *     if the span holds t, true
		 */
		public boolean contains(long t) {
			for (long[] interval: intervals) {
				if (interval[0] <= t && t < interval[1]) return true;
			}
			return false;
		}

		/**
		 * Orders spans by start, then by label.
		 */
		@Override
		public int compareTo(Span other) {
			int cmp = Long.compare(getStart(), other.getStart());
			return cmp != 0 ? cmp : label.compareTo(other.label);
		}

		/**
		 * Returns the first start and the last end, formatted and joined by '-'.
		 */
		@Override
		public String toString() {
			return format(getStart()) + "-" + format(getEnd());
		}
	}

	/**
	 * Period of time described by a spec "FIELDS[/DURATION]". FIELDS is a regular expression
	 * over a field string made of the field letters it names, in its own order, each followed by
	 * its value: Y year (4 digits), M month (2), D day of month (2), W ISO day of week (1, Monday
	 * is 1) and h hour (2), as in "W3h06". The finest named field sets the step; a span starts at
	 * each step-aligned instant whose field string matches, and lasts DURATION ("h12", "D7",
	 * "M1"; default one step).
	 */
	public static class Period {
		/**
		 * Field letters from the coarsest to the finest.
		 */
		private static final String FIELDS = "YMDWh";
		/**
		 * Regular expression of the duration part of a spec.
		 */
		private static final Pattern DURATION = Pattern.compile("([YMDWh])([0-9]+)");

		/**
		 * Spec string of the period; specs of merged periods are joined by a space.
		 */
		public String spec;
		/**
		 * Spans of the period.
		 */
		private final SortedSet<Span> spans = new TreeSet<Span>();
		/**
		 * Pattern of the field string.
		 */
		private Pattern fieldPattern;
		/**
		 * Field letters named by the spec, in its order.
		 */
		private String fields = "";
		/**
		 * Step field letter.
		 */
		private char step;
		/**
		 * Duration field letter and count.
		 */
		private char durationUnit;
		private int durationCount = 1;
		/**
		 * If true, every start is its own span.
		 */
		private boolean separate;

		/**
		 * Constructs a period of recurring spans without a range.
		 *
		 * @param spec
		 *     period spec
		 */
		public Period(String spec) {
			this(spec, null, false);
		}

		/**
		 * Constructs a period of recurring spans.
		 *
		 * @param spec
		 *     period spec
		 * @param range
		 *     range whose extent the spans overlap, or null
		 */
		public Period(String spec, Period range) {
			this(spec, range, false);
		}

		/**
		 * Constructs a period. Without a range, spans are enumerated only when the spec names a
		 * year; {@link #getSpan(long)} still answers by matching the spec.
		 *
		 * @param spec
		 *     period spec
		 * @param range
		 *     range whose extent the spans overlap, or null
		 * @param separate
		 *     if true, every start is a span labelled by its absolute time (units); otherwise
		 *     starts with the same field string form one span labelled by it (groups)
		 */
		public Period(String spec, Period range, boolean separate) {
			this.spec = spec;
			this.separate = separate;
			int slash = spec.indexOf('/');
			String regex = slash < 0 ? spec : spec.substring(0, slash);
			fieldPattern = Pattern.compile(regex);
			for (int i = 0; i < regex.length(); i++) {
				char c = regex.charAt(i);
				if (FIELDS.indexOf(c) >= 0 && (i == 0 || regex.charAt(i - 1) != '\\') && fields.indexOf(c) < 0) {
					fields += c;
					if (FIELDS.indexOf(c) > FIELDS.indexOf(step)) step = c;
				}
			}
			if (fields.isEmpty()) throw new IllegalArgumentException("no field in period spec: " + spec);
			// W steps by days, as D does.
			if (step == 'W') step = 'D';
			durationUnit = step;
			if (slash >= 0) {
				Matcher m = DURATION.matcher(spec.substring(slash + 1));
				if (!m.matches()) throw new IllegalArgumentException("invalid duration in period spec: " + spec);
				durationUnit = m.group(1).charAt(0);
				durationCount = Integer.parseInt(m.group(2));
			}

			long from, to;
			if (range != null) {
				if (range.spans.isEmpty()) return;
				from = range.spans.first().getStart();
				to = 0;
				for (Span span: range.spans) to = Math.max(to, span.getEnd());
			} else if (fields.indexOf('Y') >= 0) {
				from = millis(LocalDateTime.of(1970, 1, 1, 0, 0));
				to = millis(LocalDateTime.of(2100, 1, 1, 0, 0));
			} else {
				return;
			}
			// The first start is the earliest aligned one whose span still reaches into the extent.
			LocalDateTime start = align(local(from));
			while (millis(end(add(start, step, -1))) > from) start = add(start, step, -1);
			Map<String, Span> groups = new LinkedHashMap<String, Span>();
			for (; millis(start) < to; start = add(start, step, 1)) {
				if (!fieldPattern.matcher(fieldString(start)).matches()) continue;
				Span span = newSpan(start);
				Span group = groups.get(span.label);
				if (group == null) groups.put(span.label, span);
				else group.intervals.add(span.intervals.get(0));
			}
			spans.addAll(groups.values());
		}

		/**
		 * Constructs a period of one span.
		 *
		 * @param start
		 *     start in milliseconds
		 * @param end
		 *     end in milliseconds, exclusive
		 */
		public Period(long start, long end) {
			spec = format(start) + "-" + format(end);
			spans.add(new Span(spec, start, end));
		}

		/**
		 * Returns the spans of the period.
		 *
		 * @return
		 *     spans in order of their starts
		 */
		public SortedSet<Span> getSpans() {
			return spans;
		}

		/**
		 * Returns the distinct labels of the spans.
		 *
		 * @return
		 *     sorted labels
		 */
		public SortedSet<String> getLabels() {
			SortedSet<String> labels = new TreeSet<String>();
			for (Span span: spans) labels.add(span.label);
			return labels;
		}

		/**
		 * Returns the span holding a time.
		 *
		 * @param t
		 *     time in milliseconds
		 *
		 * @return
		 *     span holding t, or null
		 */
		public Span getSpan(long t) {
			for (Span span: spans) {
				if (span.contains(t)) return span;
			}
			if (!spans.isEmpty()) return null;
			// Without spans, t lies in a span when a start whose span reaches t matches the spec.
			for (LocalDateTime start = align(local(t)); millis(end(start)) > t; start = add(start, step, -1)) {
				if (fieldPattern.matcher(fieldString(start)).matches()) return newSpan(start);
			}
			return null;
		}

		/**
		 * Adds the spans of another period.
		 *
		 * @param other
		 *     period to merge
		 */
		public void merge(Period other) {
			spans.addAll(other.spans);
			spec = spec + " " + other.spec;
		}

		private Span newSpan(LocalDateTime start) {
			String label = separate ? absoluteLabel(start) : fieldString(start);
			return new Span(label, millis(start), millis(end(start)));
		}

		/**
		 * Returns the field string of the named fields, as "W3h06".
		 */
		private String fieldString(LocalDateTime t) {
			StringBuilder sb = new StringBuilder();
			for (char c: fields.toCharArray()) sb.append(field(c, t));
			return sb.toString();
		}

		/**
		 * Returns the label of the time from the year down to the step, as "Y2024M03D15h08".
		 */
		private String absoluteLabel(LocalDateTime t) {
			StringBuilder sb = new StringBuilder();
			for (char c: "YMDh".toCharArray()) {
				sb.append(field(c, t));
				if (c == step) break;
			}
			return sb.toString();
		}

		private static String field(char c, LocalDateTime t) {
			switch (c) {
			case 'Y': return String.format("Y%04d", t.getYear());
			case 'M': return String.format("M%02d", t.getMonthValue());
			case 'D': return String.format("D%02d", t.getDayOfMonth());
			case 'W': return String.format("W%d", t.getDayOfWeek().getValue());
			default: return String.format("h%02d", t.getHour());
			}
		}

		/**
		 * Truncates a time to the step.
		 */
		private LocalDateTime align(LocalDateTime t) {
			switch (step) {
			case 'Y': return LocalDateTime.of(t.getYear(), 1, 1, 0, 0);
			case 'M': return LocalDateTime.of(t.getYear(), t.getMonthValue(), 1, 0, 0);
			case 'D': return t.toLocalDate().atStartOfDay();
			default: return t.withMinute(0).withSecond(0).withNano(0);
			}
		}

		private LocalDateTime end(LocalDateTime start) {
			return add(start, durationUnit, durationCount);
		}

		private static LocalDateTime add(LocalDateTime t, char unit, int n) {
			switch (unit) {
			case 'Y': return t.plusYears(n);
			case 'M': return t.plusMonths(n);
			case 'W': return t.plusWeeks(n);
			case 'D': return t.plusDays(n);
			default: return t.plusHours(n);
			}
		}
	}
}
