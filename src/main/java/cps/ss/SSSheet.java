package cps.ss;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import cps.util.Text;

/**
 * Spreadsheet of cells, with merged regions, column widths and a frozen pane.
 */
public class SSSheet {
	/**
	 * Sheet name.
	 */
	final String name;
	/**
	 * Cells by row, then by column.
	 */
	final TreeMap<Integer, TreeMap<Integer, SSCell>> cells = new TreeMap<Integer, TreeMap<Integer, SSCell>>();
	/**
	 * Merged regions as {row1, row2, col1, col2}.
	 */
	final List<int[]> merges = new ArrayList<int[]>();
	/**
	 * Column widths in characters; 0 fits the column to its longest text.
	 */
	final Map<Integer, Integer> colWidths = new TreeMap<Integer, Integer>();
	/**
	 * Frozen columns and rows, or null.
	 */
	int[] freezePane;

	/**
	 * Constructs an empty sheet.
	 *
	 * @param name
	 *     sheet name
	 */
	public SSSheet(String name) {
		this.name = name;
	}

	/**
	 * Puts a text cell with the default style.
	 *
	 * @param value
	 *     text, or null for an empty cell
	 * @param row
	 *     row index
	 * @param col
	 *     column index
	 *
	 * @return
	 *     the cell
	 */
	public SSCell putCell(String value, int row, int col) {
		return putCell(new SSCell(value, null), row, col);
	}

	/**
	 * Puts a text cell with a style spec.
	 *
	 * @param value
	 *     text, or null for an empty cell
	 * @param spec
	 *     style spec
	 * @param row
	 *     row index
	 * @param col
	 *     column index
	 *
	 * @return
	 *     the cell
	 */
	public SSCell putCell(String value, String spec, int row, int col) {
		return putCell(new SSCell(value, spec), row, col);
	}

	/**
	 * Puts a cell.
	 *
	 * @param cell
	 *     cell to put
	 * @param row
	 *     row index
	 * @param col
	 *     column index
	 *
	 * @return
	 *     the cell
	 */
	public SSCell putCell(SSCell cell, int row, int col) {
		cells.computeIfAbsent(row, r -> new TreeMap<Integer, SSCell>()).put(col, cell);
		return cell;
	}

	/**
	 * Returns a cell.
	 *
	 * @param row
	 *     row index
	 * @param col
	 *     column index
	 *
	 * @return
	 *     the cell, or null
	 */
	public SSCell getCell(int row, int col) {
		Map<Integer, SSCell> cols = cells.get(row);
		return cols == null ? null : cols.get(col);
	}

	/**
	 * Returns the text of a cell.
	 *
	 * @param row
	 *     row index
	 * @param col
	 *     column index
	 *
	 * @return
	 *     text of the cell, or null if the cell is absent or empty
	 */
	public Text getValue(int row, int col) {
		SSCell cell = getCell(row, col);
		if (cell == null || cell.value == null) return null;
		Text text = new Text();
		text.insert(cell.toString());
		return text;
	}

	/**
	 * Returns the number of rows up to the last one holding a cell.
	 *
	 * @return
	 *     number of rows
	 */
	public int numRows() {
		return cells.isEmpty() ? 0 : cells.lastKey() + 1;
	}

	/**
	 * Returns the number of columns up to the last one holding a cell.
	 *
	 * @return
	 *     number of columns
	 */
	public int numCols() {
		int n = 0;
		for (TreeMap<Integer, SSCell> cols: cells.values()) n = Math.max(n, cols.lastKey() + 1);
		return n;
	}

	/**
	 * Sets the width of a column.
	 *
	 * @param col
	 *     column index
	 * @param chars
	 *     width in characters; 0 fits the column to its longest text
	 */
	public void setColWidth(int col, int chars) {
		colWidths.put(col, chars);
	}

	/**
	 * Merges a region of cells.
	 *
	 * @param row1
	 *     first row
	 * @param row2
	 *     last row
	 * @param col1
	 *     first column
	 * @param col2
	 *     last column
	 */
	public void mergeCells(int row1, int row2, int col1, int col2) {
		merges.add(new int[] {row1, row2, col1, col2});
	}

	/**
	 * Freezes the columns left of col and the rows above row.
	 *
	 * @param col
	 *     number of frozen columns
	 * @param row
	 *     number of frozen rows
	 */
	public void setFreezePane(int col, int row) {
		freezePane = new int[] {col, row};
	}
}
