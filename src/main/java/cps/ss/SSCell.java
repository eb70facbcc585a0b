package cps.ss;

/**
 * Spreadsheet cell holding a text or a number, a style spec, and optionally
 * a link to a cell of the book and a chart anchored at the cell.
 */
public class SSCell {
	/**
	 * Text, number (Double) or null for an empty cell.
	 */
	final Object value;
	/**
	 * Style spec "FLAGS|BORDERS|FILL" applied over the default style of the book, or null.
	 */
	final String spec;
	/**
	 * Link target in R1C1 form "sheet!RrCc", or null.
	 */
	String link;
	/**
	 * Chart drawn relative to this cell, or null.
	 */
	SSChart chart;

	/**
	 * Constructs a text cell.
	 *
	 * @param value
	 *     text of the cell, or null for an empty cell
	 * @param spec
	 *     style spec, or null
	 */
	public SSCell(String value, String spec) {
		this.value = value;
		this.spec = spec;
	}

	/**
	 * Constructs a numeric cell.
	 *
	 * @param value
	 *     number of the cell
	 * @param spec
	 *     style spec, or null
	 */
	public SSCell(double value, String spec) {
		this.value = value;
		this.spec = spec;
	}

	/**
	 * Links the cell to a cell of the book.
	 *
	 * @param link
	 *     target in R1C1 form, as "properties!R2C3"
	 */
	public void setHyperLink(String link) {
		this.link = link;
	}

	/**
	 * Anchors a chart at the cell.
	 *
	 * @param chart
	 *     chart to draw relative to this cell
	 */
	public void setChart(SSChart chart) {
		this.chart = chart;
	}

	/**
	 * Returns the text of the cell, or an empty string for an empty cell.
	 */
	@Override
	public String toString() {
		return value == null ? "" : value.toString();
	}
}
