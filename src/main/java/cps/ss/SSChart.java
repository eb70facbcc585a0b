package cps.ss;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrossBetween;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.BarDirection;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.XDDFBarChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * Chart anchored at a cell: its data is taken from the cells of the sheet below the anchor,
 * or given literally with a colour a point.
 */
public class SSChart {
	/**
	 * Chart type, as "BAR".
	 */
	private final String type;
	/**
	 * Chart title.
	 */
	private final String title;
	/**
	 * Number of data rows from the anchor row; 0 when the data is literal.
	 */
	private int nRows;
	/**
	 * Column of the category labels in the sheet.
	 */
	private int labelCol;
	/**
	 * Columns of the values in the sheet, a series each.
	 */
	private int[] valueCols;
	/**
	 * Literal category labels and values, and a colour a point.
	 */
	private String[] labels;
	private Double[] values;
	private byte[][] rgb;
	/**
	 * Where the chart is drawn, relative to the anchor cell.
	 */
	private int rowOffset, rows = 20, colOffset, cols = 10;
	/**
	 * Range of the value axis, or null.
	 */
	private double[] valueRange;

	/**
	 * Constructs a chart whose data is set by {@link #setData(String[], Double[], byte[][])}.
	 *
	 * @param type
	 *     chart type, as "BAR"
	 * @param title
	 *     chart title
	 */
	public SSChart(String type, String title) {
		this.type = type;
		this.title = title;
	}

	/**
	 * Constructs a chart whose data is taken from the sheet, from the row of the anchor cell.
	 *
	 * @param type
	 *     chart type, as "BAR"
	 * @param title
	 *     chart title
	 * @param nRows
	 *     number of data rows
	 * @param labelCol
	 *     column of the category labels
	 * @param valueCols
	 *     columns of the values, a series each
	 */
	public SSChart(String type, String title, int nRows, int labelCol, int[] valueCols) {
		this(type, title);
		this.nRows = nRows;
		this.labelCol = labelCol;
		this.valueCols = valueCols;
	}

	/**
	 * Sets literal data, one colour a point. Colours also apply to data taken from the sheet.
	 *
	 * @param labels
	 *     category labels
	 * @param values
	 *     values; a null value is an empty point
	 * @param rgb
	 *     red, green and blue of each point
	 */
	public void setData(String[] labels, Double[] values, byte[][] rgb) {
		this.labels = labels;
		this.values = values;
		this.rgb = rgb;
	}

	/**
	 * Sets where the chart is drawn, relative to the anchor cell.
	 *
	 * @param rowOffset
	 *     rows from the anchor cell to the top of the chart
	 * @param nRows
	 *     height in rows
	 * @param colOffset
	 *     columns from the anchor cell to the left of the chart
	 * @param nCols
	 *     width in columns
	 */
	public void setCellRange(int rowOffset, int nRows, int colOffset, int nCols) {
		this.rowOffset = rowOffset;
		this.rows = nRows;
		this.colOffset = colOffset;
		this.cols = nCols;
	}

	/**
	 * Sets the range of the value axis.
	 *
	 * @param min
	 *     minimum value
	 * @param max
	 *     maximum value
	 */
	public void setValueRange(double min, double max) {
		valueRange = new double[] {min, max};
	}

	/**
	 * Draws the chart relative to the anchor cell.
	 *
	 * @param sheet
	 *     sheet of the anchor cell, whose cells are already written
	 * @param drawing
	 *     drawing of the sheet
	 * @param row
	 *     row of the anchor cell
	 * @param col
	 *     column of the anchor cell
	 */
	void draw(XSSFSheet sheet, XSSFDrawing drawing, int row, int col) {
		int top = row + rowOffset, left = col + colOffset;
		XSSFChart chart = drawing.createChart(drawing.createAnchor(0, 0, 0, 0, left, top, left + cols, top + rows));
		chart.setTitleText(title);
		chart.setTitleOverlay(false);
		XDDFCategoryAxis categoryAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
		XDDFValueAxis valueAxis = chart.createValueAxis(AxisPosition.LEFT);
		valueAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		valueAxis.setCrossBetween(AxisCrossBetween.BETWEEN);
		if (valueRange != null) {
			valueAxis.setMinimum(valueRange[0]);
			valueAxis.setMaximum(valueRange[1]);
		}
		XDDFChartData data = chart.createData(ChartTypes.valueOf(type), categoryAxis, valueAxis);
		if (data instanceof XDDFBarChartData) ((XDDFBarChartData) data).setBarDirection(BarDirection.COL);
		data.setVaryColors(false);
		if (nRows > 0) {
			XDDFDataSource<String> categories = XDDFDataSourcesFactory.fromStringCellRange(sheet,
				new CellRangeAddress(row, row + nRows - 1, labelCol, labelCol));
			for (int valueCol: valueCols) {
				setColors(data.addSeries(categories, XDDFDataSourcesFactory.fromNumericCellRange(sheet,
					new CellRangeAddress(row, row + nRows - 1, valueCol, valueCol))));
			}
		} else {
			setColors(data.addSeries(XDDFDataSourcesFactory.fromArray(labels), XDDFDataSourcesFactory.fromArray(values)));
		}
		chart.plot(data);
	}

	private void setColors(XDDFChartData.Series series) {
		if (rgb == null) return;
		for (int i = 0; i < rgb.length; i++) {
			series.getDataPoint(i).setFillProperties(new XDDFSolidFillProperties(XDDFColor.from(rgb[i])));
		}
	}
}
