package cps.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editable text buffer in the manner of Emacs. Positions are 0-based; the buffer has a point,
 * an accessible region [begv, zv) that searches and moves keep to, and the match data of the
 * last successful search.
 */
public class Text {
	/**
	 * Compiled regular expressions by their source.
	 */
	private static final Map<String, Pattern> patterns = new ConcurrentHashMap<String, Pattern>();

	/**
	 * Contents of the buffer.
	 */
	private final StringBuilder buf;
	/**
	 * Current position.
	 */
	private int point;
	/**
	 * Beginning of the accessible region.
	 */
	private int begv;
	/**
	 * End of the accessible region.
	 */
	private int zv;
	/**
	 * Begin and end positions of each group of the last match, -1 for a group that did not match.
	 */
	private int[] match = new int[0];

	/**
	 * The accessible region that {@link Text#withRestriction(int, int)} narrows, until closed.
	 */
	public class BoundedRegion implements AutoCloseable {
		/**
		 * Beginning of the previous region.
		 */
		private final int oldBegv;
		/**
		 * Characters after the previous region, which edits inside the restriction do not touch.
		 */
		private final int oldTail;

		private BoundedRegion(int beg, int end) {
			oldBegv = begv;
			oldTail = buf.length() - zv;
			begv = beg;
			zv = end;
			gotoChar(point);
		}

		/**
		 * Restores the previous accessible region.
		 */
		@Override
		public void close() {
			begv = oldBegv;
			zv = buf.length() - oldTail;
		}
	}

	/**
	 * Creates an empty buffer.
	 */
	public Text() {
		this(new StringBuilder());
	}

	/**
	 * Creates a buffer holding the contents of a UTF-8 file.
	 *
	 * @param file
	 *     file to read
	 *
	 * @throws IOException
	 *     if the file cannot be read or is not UTF-8
	 */
	public Text(File file) throws IOException {
		this(new StringBuilder(Files.readString(file.toPath())));
	}

	private Text(StringBuilder sb) {
		buf = sb;
		zv = sb.length();
	}

	@Override
	public String toString() {
		return buf.toString();
	}

	/**
	 * Returns the current position.
	 *
	 * @return
	 *     point
	 */
	public int point() {
		return point;
	}

	/**
	 * Returns the end of the accessible region.
	 *
	 * @return
	 *     zv
	 */
	public int pointMax() {
		return zv;
	}

	/**
	 * Moves point to a position, kept within the accessible region.
	 *
	 * @param pos
	 *     new position
	 */
	public void gotoChar(int pos) {
		point = Math.max(begv, Math.min(zv, pos));
	}

	/**
	 * Moves point forward by n characters, backward if n is negative.
	 *
	 * @param n
	 *     number of characters
	 */
	public void forwardChar(int n) {
		gotoChar(point + n);
	}

	/**
	 * Moves point to the beginning of the n-th next line, or to the end of the region.
	 *
	 * @param n
	 *     number of lines
	 */
	public void forwardLine(int n) {
		for (int i = 0; i < n && point < zv; i++) gotoChar(lineEndPosition() + 1);
	}

	/**
	 * Moves point to the beginning of the accessible region.
	 */
	public void beginningOfBuffer() {
		point = begv;
	}

	/**
	 * Moves point to the end of the accessible region.
	 */
	public void endOfBuffer() {
		point = zv;
	}

	/**
	 * Tells whether point is at the end of the accessible region.
	 *
	 * @return
	 *     if point is at zv, true
	 */
	public boolean eobp() {
		return point >= zv;
	}

	/**
	 * Returns the position of the end of the current line.
	 *
	 * @return
	 *     position of the next newline, or zv
	 */
	public int lineEndPosition() {
		int pos = buf.indexOf("\n", point);
		return pos < 0 || pos > zv ? zv : pos;
	}

	/**
	 * Returns the character after point.
	 *
	 * @return
	 *     the character after point, or 0 at zv
	 */
	public char followingChar() {
		return point < zv ? buf.charAt(point) : 0;
	}

	/**
	 * Returns the character before point.
	 *
	 * @return
	 *     the character before point, or 0 at begv
	 */
	public char precedingChar() {
		return point > begv ? buf.charAt(point - 1) : 0;
	}

	/**
	 * Searches a literal string from point up to zv. On success, sets the match data and moves
	 * point to the end of the match.
	 *
	 * @param str
	 *     string to search
	 *
	 * @return
	 *     if found, true
	 */
	public boolean searchForward(String str) {
		int pos = buf.indexOf(str, point);
		if (pos < 0 || pos + str.length() > zv) return false;
		match = new int[] {pos, pos + str.length()};
		point = match[1];
		return true;
	}

	/**
	 * Searches a regular expression from point up to zv. On success, sets the match data and
	 * moves point to the end of the match.
	 *
	 * @param regex
	 *     regular expression to search
	 *
	 * @return
	 *     if found, true
	 */
	public boolean reSearchForward(String regex) {
		Matcher m = matcher(regex);
		if (!m.find()) return false;
		setMatch(m);
		point = m.end();
		return true;
	}

	/**
	 * Matches a regular expression starting at point. Point stays.
	 *
	 * @param regex
	 *     regular expression to match
	 *
	 * @return
	 *     if matched, true
	 */
	public boolean lookingAt(String regex) {
		Matcher m = matcher(regex);
		if (!m.lookingAt()) return false;
		setMatch(m);
		return true;
	}

	/**
	 * Returns a matcher over [point, zv), where '^' and '$' match at the region bounds.
	 */
	private Matcher matcher(String regex) {
		return patterns.computeIfAbsent(regex, Pattern::compile).matcher(buf).region(point, zv).useAnchoringBounds(true);
	}

	private void setMatch(Matcher m) {
		match = new int[(m.groupCount() + 1) * 2];
		for (int i = 0; i <= m.groupCount(); i++) {
			match[i * 2] = m.start(i);
			match[i * 2 + 1] = m.end(i);
		}
	}

	/**
	 * Returns the string matched by a group of the last match.
	 *
	 * @param n
	 *     group number, 0 for the whole match
	 *
	 * @return
	 *     matched string, or null if the group did not match
	 */
	public String matchString(int n) {
		return match[n * 2] < 0 ? null : buf.substring(match[n * 2], match[n * 2 + 1]);
	}

	/**
	 * Returns the beginning of a group of the last match.
	 *
	 * @param n
	 *     group number, 0 for the whole match
	 *
	 * @return
	 *     position of the beginning
	 */
	public int matchBeginning(int n) {
		return match[n * 2];
	}

	/**
	 * Returns the end of a group of the last match.
	 *
	 * @param n
	 *     group number, 0 for the whole match
	 *
	 * @return
	 *     position of the end
	 */
	public int matchEnd(int n) {
		return match[n * 2 + 1];
	}

	/**
	 * Returns the text between two positions.
	 *
	 * @param beg
	 *     beginning position
	 * @param end
	 *     end position
	 *
	 * @return
	 *     text between the positions
	 */
	public String substring(int beg, int end) {
		return buf.substring(beg, end);
	}

	/**
	 * Returns a new buffer holding the text from a position to zv.
	 *
	 * @param from
	 *     beginning position
	 *
	 * @return
	 *     new buffer
	 */
	public Text subText(int from) {
		return new Text(new StringBuilder(buf.substring(from, zv)));
	}

	/**
	 * Narrows the accessible region until the returned region is closed.
	 *
	 * @param beg
	 *     beginning of the region
	 * @param end
	 *     end of the region
	 *
	 * @return
	 *     region to close to restore the previous one
	 */
	public BoundedRegion withRestriction(int beg, int end) {
		return new BoundedRegion(beg, end);
	}

	/**
	 * Inserts a string at point, and moves point after it.
	 *
	 * @param str
	 *     string to insert
	 */
	public void insert(String str) {
		buf.insert(point, str);
		point += str.length();
		zv += str.length();
	}

	/**
	 * Inserts a formatted string at point.
	 *
	 * @param fmt
	 *     format string
	 * @param args
	 *     format arguments
	 */
	public void printf(String fmt, Object... args) {
		insert(String.format(fmt, args));
	}

	/**
	 * Replaces the character at a position.
	 *
	 * @param pos
	 *     position of the character
	 * @param c
	 *     new character
	 */
	public void setChar(int pos, char c) {
		buf.setCharAt(pos, c);
	}

	/**
	 * Deletes n characters after point, or before point if n is negative.
	 *
	 * @param n
	 *     number of characters
	 */
	public void deleteChar(int n) {
		int beg = n < 0 ? point + n : point;
		buf.delete(beg, beg + Math.abs(n));
		point = beg;
		zv -= Math.abs(n);
	}

	/**
	 * Replaces every occurrence of a literal string in the accessible region. Point stays.
	 *
	 * @param from
	 *     string to replace
	 * @param to
	 *     replacement
	 */
	public void replaceString(String from, String to) {
		replace(Pattern.compile(Pattern.quote(from)), Matcher.quoteReplacement(to), begv, zv);
	}

	/**
	 * Replaces every match of a regular expression between two positions.
	 *
	 * @param regex
	 *     regular expression to replace
	 * @param replacement
	 *     replacement, in which "$n" stands for group n
	 * @param beg
	 *     beginning position
	 * @param end
	 *     end position
	 */
	public void replaceRegexp(String regex, String replacement, int beg, int end) {
		replace(patterns.computeIfAbsent(regex, Pattern::compile), replacement, beg, end);
	}

	private void replace(Pattern pattern, String replacement, int beg, int end) {
		String replaced = pattern.matcher(buf.substring(beg, end)).replaceAll(replacement);
		buf.replace(beg, end, replaced);
		zv += replaced.length() - (end - beg);
		gotoChar(point);
	}
}
