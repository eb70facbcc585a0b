package cps.ss;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFHyperlink;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Spreadsheet book of {@link SSSheet}s, written to and read from .xlsx files.
 */
public class SSBook {
	/**
	 * R1C1 link target "sheet!RrCc".
	 */
	private static final Pattern R1C1 = Pattern.compile("(.*)!R([0-9]+)C([0-9]+)");

	/**
	 * Sheets of the book.
	 */
	private final List<SSSheet> sheets = new ArrayList<SSSheet>();
	/**
	 * Style spec applied to every cell before its own spec.
	 */
	private String defaultStyle;
	/**
	 * Workbook read from a file.
	 */
	private XSSFWorkbook workbook;
	/**
	 * Styles of the workbook being written, by their resolved spec.
	 */
	private Map<String, XSSFCellStyle> styles;

	/**
	 * Constructs an empty book.
	 */
	public SSBook() {
	}

	/**
	 * Reads every sheet of an .xlsx file, each cell as text.
	 *
	 * @param path
	 *     file to read
	 *
	 * @throws IOException
	 *     if the file cannot be read as a workbook
	 */
	public SSBook(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			workbook = new XSSFWorkbook(in);
		}
		DataFormatter formatter = new DataFormatter();
		for (Sheet sheet: workbook) {
			SSSheet sssheet = new SSSheet(sheet.getSheetName());
			for (Row row: sheet) {
				for (Cell cell: row) {
					String value = formatter.formatCellValue(cell);
					if (!value.isEmpty()) sssheet.putCell(value, cell.getRowIndex(), cell.getColumnIndex());
				}
			}
			sheets.add(sssheet);
		}
	}

	/**
	 * Sets the style spec applied to every cell before its own spec.
	 *
	 * @param spec
	 *     style spec "FLAGS|BORDERS|FILL"
	 */
	public void setDefaultStyle(String spec) {
		defaultStyle = spec;
	}

	/**
	 * Appends a sheet.
	 *
	 * @param sheet
	 *     sheet to append
	 */
	public void addSheet(SSSheet sheet) {
		sheets.add(sheet);
	}

	/**
	 * Returns a sheet.
	 *
	 * @param i
	 *     sheet index
	 *
	 * @return
	 *     the sheet
	 */
	public SSSheet getSheet(int i) {
		return sheets.get(i);
	}

	/**
	 * Returns the number of sheets.
	 *
	 * @return
	 *     number of sheets
	 */
	public int numSheets() {
		return sheets.size();
	}

	/**
	 * Releases the workbook read from a file.
	 *
	 * @throws IOException
	 *     if the workbook cannot be closed
	 */
	public void close() throws IOException {
		if (workbook != null) workbook.close();
		workbook = null;
	}

	/**
	 * Writes the book to an .xlsx file.
	 *
	 * @param path
	 *     file to write
	 *
	 * @throws IOException
	 *     if the file cannot be written
	 */
	public void write(String path) throws IOException {
		try (XSSFWorkbook wb = new XSSFWorkbook(); OutputStream out = new FileOutputStream(path)) {
			styles = new HashMap<String, XSSFCellStyle>();
			for (SSSheet sheet: sheets) write(sheet, wb.createSheet(sheet.name));
			wb.write(out);
		}
	}

	private void write(SSSheet sheet, XSSFSheet xs) {
		Map<Integer, Integer> longest = new TreeMap<Integer, Integer>();
		for (Map.Entry<Integer, TreeMap<Integer, SSCell>> r: sheet.cells.entrySet()) {
			XSSFRow row = xs.createRow(r.getKey());
			for (Map.Entry<Integer, SSCell> c: r.getValue().entrySet()) {
				SSCell cell = c.getValue();
				XSSFCell xc = row.createCell(c.getKey());
				if (cell.value instanceof Double) xc.setCellValue((Double) cell.value);
				else if (cell.value != null) xc.setCellValue((String) cell.value);
				xc.setCellStyle(style(xs.getWorkbook(), cell.spec));
				if (cell.link != null) xc.setHyperlink(link(xs.getWorkbook(), cell.link));
				for (String line: cell.toString().split("\n")) longest.merge(c.getKey(), line.length(), Math::max);
			}
		}
		for (int[] m: sheet.merges) {
			if (m[0] != m[1] || m[2] != m[3]) xs.addMergedRegion(new CellRangeAddress(m[0], m[1], m[2], m[3]));
		}
		for (Map.Entry<Integer, Integer> w: sheet.colWidths.entrySet()) {
			int chars = w.getValue() > 0 ? w.getValue() : longest.getOrDefault(w.getKey(), 0) + 2;
			xs.setColumnWidth(w.getKey(), Math.min(255, chars) * 256);
		}
		if (sheet.freezePane != null) xs.createFreezePane(sheet.freezePane[0], sheet.freezePane[1]);
		// Charts read the cells written above.
		XSSFDrawing drawing = null;
		for (Map.Entry<Integer, TreeMap<Integer, SSCell>> r: sheet.cells.entrySet()) {
			for (Map.Entry<Integer, SSCell> c: r.getValue().entrySet()) {
				if (c.getValue().chart == null) continue;
				if (drawing == null) drawing = xs.createDrawingPatriarch();
				c.getValue().chart.draw(xs, drawing, r.getKey(), c.getKey());
			}
		}
	}

	/**
	 * Converts an R1C1 link target to a link inside the book.
	 */
	private static XSSFHyperlink link(XSSFWorkbook wb, String target) {
		XSSFHyperlink link = wb.getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
		Matcher m = R1C1.matcher(target);
		if (m.matches()) {
			target = new CellReference(m.group(1), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)) - 1, false, false).formatAsString();
		}
		link.setAddress(target);
		return link;
	}

	/**
	 * Returns the style of a cell spec over the default style. A spec is "FLAGS|BORDERS|FILL",
	 * every part optional. FLAGS: l, c, r horizontal alignment, t top alignment, w wrap, pN font
	 * size; other letters change nothing. BORDERS: top, right, bottom, left, '1' thin and '.'
	 * none. FILL: "lightgray", "yellow" or "#RRGGBB".
	 */
	private XSSFCellStyle style(XSSFWorkbook wb, String spec) {
		String flags = "", borders = "", fill = "";
		for (String s: new String[] {defaultStyle, spec}) {
			if (s == null) continue;
			String[] parts = s.split("\\|", -1);
			flags += parts[0];
			if (parts.length > 1 && !parts[1].isEmpty()) borders = parts[1];
			if (parts.length > 2 && !parts[2].isEmpty()) fill = parts[2];
		}
		HorizontalAlignment align = null;
		boolean top = false, wrap = false;
		int size = 0;
		for (int i = 0; i < flags.length(); i++) {
			switch (flags.charAt(i)) {
			case 'l': align = HorizontalAlignment.LEFT; break;
			case 'c': align = HorizontalAlignment.CENTER; break;
			case 'r': align = HorizontalAlignment.RIGHT; break;
			case 't': top = true; break;
			case 'w': wrap = true; break;
			case 'p':
				int j = i + 1;
				while (j < flags.length() && Character.isDigit(flags.charAt(j))) j++;
				if (j > i + 1) size = Integer.parseInt(flags.substring(i + 1, j));
				i = j - 1;
				break;
			default: break;
			}
		}
		String key = String.format("%s|%b|%b|%d|%s|%s", align, top, wrap, size, borders, fill);
		XSSFCellStyle style = styles.get(key);
		if (style != null) return style;
		style = wb.createCellStyle();
		if (align != null) style.setAlignment(align);
		if (top) style.setVerticalAlignment(VerticalAlignment.TOP);
		style.setWrapText(wrap);
		if (size > 0) {
			XSSFFont font = wb.createFont();
			font.setFontHeightInPoints((short) size);
			style.setFont(font);
		}
		if (borders.length() == 4) {
			style.setBorderTop(border(borders.charAt(0)));
			style.setBorderRight(border(borders.charAt(1)));
			style.setBorderBottom(border(borders.charAt(2)));
			style.setBorderLeft(border(borders.charAt(3)));
		}
		String hex = fill.equals("lightgray") ? "D3D3D3" : fill.equals("yellow") ? "FFFF00" : fill.startsWith("#") ? fill.substring(1) : null;
		if (hex != null) {
			int rgb = Integer.parseInt(hex, 16);
			style.setFillForegroundColor(new XSSFColor(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb}, null));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		styles.put(key, style);
		return style;
	}

	private static BorderStyle border(char c) {
		return c == '1' ? BorderStyle.THIN : BorderStyle.NONE;
	}
}
