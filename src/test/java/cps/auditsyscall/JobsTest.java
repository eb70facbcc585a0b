/*
 * Runs each command-line job end to end through TestLogs.run in one temporary directory shared by
 * all tests. The sample log is written there once, as audit.log and as audit.csv, before any test.
 * Each test then reads back the XML or xlsx the job wrote, using DOM or Apache POI. Three helpers
 * turn a sheet column into display strings, list a sheet's charts, and count a bar chart's points
 * and gray ones. Tests that read saved events run their own save job first, and output names such
 * as s.xlsx are overwritten by later runs.
 */
package cps.auditsyscall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTBarSer;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTDPt;
import org.openxmlformats.schemas.drawingml.x2006.chart.CTNumData;
import org.w3c.dom.Document;

import cps.util.XML;

/**
 * One test a job, each running the program as a user does on the log of {@link TestLogs#sample()}
 * and reading back what it wrote.
 */
class JobsTest {
	/**
	 * Colour of the bars of excluded periods.
	 */
	private static final byte[] GRAY = {(byte) 0xe0, (byte) 0xe0, (byte) 0xe0};
	/**
	 * Number of events of the sample log.
	 */
	private static final int EVENTS = 6 * 16 + 20 + 3 + 3;

	/**
	 * The field is static so that JUnit fills it before the BeforeAll method and every test works
	 * in the same directory.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void writeLogs() throws Exception {
		// Both files hold the same sample, so jobs run on either form can be compared.
		TestLogs.sample().write(dir, "audit.log");
		TestLogs.sample().write(dir, "audit.csv");
	}

	/**
	 * Passes the program output as the failure message when the exit code is not 0. Runs that are
	 * expected to fail call TestLogs.run directly.
	 */
	private static TestLogs.Run run(String... args) throws Exception {
		TestLogs.Run run = TestLogs.run(dir, args);
		assertEquals(0, run.exitCode, run.output);
		return run;
	}

	/**
	 * Reads rows 0 through the last one and puts "" for a missing row or cell, so each list index
	 * equals its row index. DataFormatter returns the text as the cell displays it.
	 */
	private static List<String> column(XSSFSheet sheet, int col) {
		List<String> values = new ArrayList<String>();
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			values.add(row == null || row.getCell(col) == null ? "" : new DataFormatter().formatCellValue(row.getCell(col)));
		}
		return values;
	}

	private static List<XSSFChart> charts(XSSFSheet sheet) {
		return sheet.getDrawingPatriarch().getCharts();
	}

	/**
	 * Returns the number of bars of a chart and how many of them are gray.
	 */
	private static int[] bars(XSSFChart chart) {
		// Looks only at the first series of the first bar chart. Its values are an inline literal
		// or a cell reference's cache, whichever is set.
		CTBarSer ser = chart.getCTChart().getPlotArea().getBarChartArray(0).getSerArray(0);
		CTNumData data = ser.getVal().isSetNumLit() ? ser.getVal().getNumLit() : ser.getVal().getNumRef().getNumCache();
		int gray = 0;
		// A bar counts as gray when its data-point override has a solid fill whose RGB bytes equal
		// GRAY.
		for (CTDPt pt: ser.getDPtArray()) {
			if (Arrays.equals(GRAY, pt.getSpPr().getSolidFill().getSrgbClr().getVal())) gray++;
		}
		return new int[] {(int) data.getPtCount().getVal(), gray};
	}

	@Test
	void helpPrintsUsageAndRejectsAMissingLogFile() throws Exception {
		assertTrue(run().output.contains("Usage: java cps.auditsyscall.AuditSyscall event-profile"));
		assertTrue(run("event-count").output.contains("Usage: event-count"));
		// Without a log file the job must exit with code 1 and print the error.
		TestLogs.Run noLog = TestLogs.run(dir, "event-props", "-u", "D..", "-g", "W.");
		assertEquals(1, noLog.exitCode);
		assertTrue(noLog.output.contains("Error: Audit log file not specified"), noLog.output);
	}

	@Test
	void saveWritesEveryEventAsXmlAndAMonthASheet() throws Exception {
		run("save", "-o", "ev.xml", "audit.log");
		Document document = XML.readDocument(dir.resolve("ev.xml").toFile());
		assertEquals(EVENTS, document.getElementsByTagName("event").getLength());
		assertTrue(Files.readString(dir.resolve("ev.xml")).contains("<property>user-a0123=bob-curl -o /tmp/x.sh http://198.51.100.7/x.sh</property>"));

		// Saving from the CSV log and saving from the XML just written must give the same
		// workbook.
		run("save", "-o", "csv.xlsx", "audit.csv");
		run("save", "-o", "xml.xlsx", "ev.xml");
		for (String name: new String[] {"csv.xlsx", "xml.xlsx"}) {
			try (XSSFWorkbook book = TestLogs.book(dir.resolve(name))) {
				assertEquals(2, book.getNumberOfSheets());
				assertEquals("Y2024M02", book.getSheetName(0));
				// One sheet per month, each with a header row. 84 events plus 38 events make the
				// 122 of EVENTS.
				assertEquals(1 + 4 * 16 + 20, book.getSheetAt(0).getLastRowNum() + 1);
				assertEquals(1 + 2 * 16 + 6, book.getSheetAt(1).getLastRowNum() + 1);
				// Row 38 is the last row of the 39-row second sheet. Columns 0 and 1 show the same
				// instant in two formats.
				assertEquals("03/02/2024 18:17:00.040", column(book.getSheetAt(1), 0).get(38));
				assertEquals("2024/03/02 18:17:00.040", column(book.getSheetAt(1), 1).get(38));
			}
		}
	}

	@Test
	void eventPropsSumsTheUnitsOfEachGroup() throws Exception {
		// With -g W. the groups are weekdays. The seven sheets are the properties sheet plus six
		// group sheets, which the XML run confirms with six group elements.
		run("event-props", "-u", "h(00|12)/h12", "-g", "W.", "-o", "props.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("props.xlsx"))) {
			assertEquals("properties", book.getSheetName(0));
			assertEquals(7, book.getNumberOfSheets());
			XSSFSheet monday = book.getSheet("W1");
			// Scans header row 1 from column 1 until it finds the user column.
			int col = 1;
			while (!"user".equals(monday.getRow(1).getCell(col).getStringCellValue())) col++;
			// alice, the most frequent user, ran 3 events in the first half of Monday and 5 in the
			// second, 68 in all.
			assertEquals("3,5/68", monday.getRow(6).getCell(col).getStringCellValue());
			// A group sheet's header cell links back to the same column of the properties sheet,
			// in row 2.
			assertEquals("properties!" + CellReference.convertNumToColString(col) + "2", monday.getRow(1).getCell(col).getHyperlink().getAddress());
			assertEquals(1, monday.getNumMergedRegions());
			assertEquals("FFD3D3D3", monday.getRow(0).getCell(0).getCellStyle().getFillForegroundColorColor().getARGBHex());
		}
		run("event-props", "-u", "h(00|12)/h12", "-g", "W.", "-o", "props.xml", "audit.log");
		Document document = XML.readDocument(dir.resolve("props.xml").toFile());
		assertEquals(6, document.getElementsByTagName("group").getLength());
	}

	@Test
	void eventCountHistogramsTheMergedGroups() throws Exception {
		// The two -g specs are merged into one period. Rows 1 to 13 hold its labels and row 14 the
		// total, matching the 13 bars of the chart.
		run("event-count", "-g", "W.h06/h12", "-g", "W.h18/h12", "-o", "count.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("count.xlsx"))) {
			XSSFSheet sheet = book.getSheet("event histogram");
			List<String> labels = column(sheet, 0);
			// Sunday night before the first event holds its first two.
			assertEquals(Arrays.asList("W1h06", "W1h18", "W2h06"), labels.subList(1, 4));
			assertEquals("W7h18", labels.get(13));
			assertEquals("total", labels.get(14));
			// The total row counts every event of the sample.
			assertEquals(String.valueOf(EVENTS), column(sheet, 1).get(14));
			assertEquals(13, bars(charts(sheet).get(0))[0]);
		}
		// Limiting the range to one leap year gives 366 day rows, rows 1 to 366, so the total
		// falls on row 367.
		run("event-count", "-r", "Y2024", "-g", "Y....M..D..", "-o", "days.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("days.xlsx"))) {
			List<String> labels = column(book.getSheetAt(0), 0);
			assertEquals("Y2024M01D01", labels.get(1));
			assertEquals("total", labels.get(367));
		}
	}

	@Test
	void eventFrequencyGraysTheOutlierPeriodsOfEachTest() throws Exception {
		run("event-frequency", "-u", "h(02|08|14|20)/h6", "-t", "Sigma2", "-t", "BoxPlot", "-o", "f.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("f.xlsx"))) {
			XSSFSheet sheet = book.getSheet("event frequency");
			List<XSSFChart> charts = charts(sheet);
			assertEquals(2, charts.size());
			// Each test gets its own chart, and each chart has one bar per six-hour unit, 24 here.
			for (XSSFChart chart: charts) assertEquals(24, bars(chart)[0]);
			// The burst of 02/27 is an outlier for both tests.
			List<String> cells = column(sheet, 0);
			// The period list starts in the row after its heading in column 0.
			int listed = cells.indexOf("outliner periods:");
			assertEquals("Y2024M02D27h08", cells.get(listed + 1));
			// The first chart, from Sigma2, grays exactly one bar.
			assertEquals(1, bars(charts.get(0))[1]);
		}
	}

	@Test
	void outlierTestTabulatesFiveTestsOverFiveSplittings() throws Exception {
		run("outlier-test", "-o", "o.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("o.xlsx"))) {
			XSSFSheet sheet = book.getSheet("event histogram");
			assertEquals("h00/h24", column(sheet, 0).get(0));
			assertEquals("exclude 3σ and over", column(sheet, 3).get(0));
			assertEquals("スミルノフ・グラブス検定(5%)", column(sheet, 15).get(0));
			assertEquals("6", column(sheet, 1).get(1));
			// Each of the five tests excludes the burst, and only it, from the six-hour units.
			for (int col = 4; col <= 16; col += 3) {
				assertEquals("1", column(sheet, col).get(24));
				assertEquals("27", column(sheet, col).get(27));
			}
			// A histogram and a chart a test for each splitting.
			assertEquals(5 * 6, charts(sheet).size());
		}
	}

	@Test
	void propDistRanksThePeriodsByDistance() throws Exception {
		run("prop-dist", "-u", "h(08|20)/h12", "-t", "Sigma2", "-o", "d.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("d.xlsx"))) {
			XSSFSheet sheet = book.getSheet("h12");
			assertEquals(2, charts(sheet).size());
			// Rows after the "period" header are summed from column 3 onward. The sums must not
			// increase down the sheet, within a rounding tolerance of 1e-9.
			int header = column(sheet, 0).indexOf("period");
			double last = Double.MAX_VALUE;
			for (int i = header + 1; i <= sheet.getLastRowNum(); i++) {
				Row row = sheet.getRow(i);
				double mean = 0;
				for (int c = 3; c < row.getLastCellNum(); c++) mean += row.getCell(c).getNumericCellValue();
				assertTrue(mean <= last + 1e-9, "row " + i);
				last = mean;
			}
			// Twelve period rows follow the header.
			assertEquals(12, sheet.getLastRowNum() - header);
		}
		// The chosen test excludes the periods, and Sigma2 is the default.
		run("prop-dist", "-u", "h(08|20)/h12", "-t", "Sigma3", "-o", "d3.xlsx", "audit.log");
		// This run leaves out -t, so its chart shows the default test.
		run("prop-dist", "-u", "h(08|20)/h12", "-o", "d2.xlsx", "audit.log");
		try (XSSFWorkbook sigma3 = TestLogs.book(dir.resolve("d3.xlsx")); XSSFWorkbook sigma2 = TestLogs.book(dir.resolve("d2.xlsx"))) {
			assertEquals(0, bars(charts(sigma3.getSheet("h12")).get(0))[1]);
			assertEquals(1, bars(charts(sigma2.getSheet("h12")).get(0))[1]);
		}
	}

	@Test
	void eventProfileListsBobsNightFirst() throws Exception {
		run("event-profile", "-u", "h(02|08|14|20)/h6", "-o", "p.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("p.xlsx"))) {
			assertEquals(Arrays.asList("singulars", "chart", "properties"),
				Arrays.asList(book.getSheetName(0), book.getSheetName(1), book.getSheetName(2)));
			XSSFSheet singulars = book.getSheet("singulars");
			// Column 1 of the singulars sheet holds period labels, and columns 4 and 5 hold the
			// user and the command.
			assertEquals("M03", column(singulars, 1).get(1));
			assertEquals("Y2024M03D02h02", column(singulars, 1).get(2));
			assertEquals("bob", column(singulars, 4).get(3));
			assertEquals("curl -o /tmp/x.sh http://198.51.100.7/x.sh", column(singulars, 5).get(3));
		}
		// Sigma3 excludes none of the half days, where Sigma2 excludes one.
		run("event-profile", "-u", "h(08|20)/h12", "-t", "Sigma3", "-o", "p3.xlsx", "audit.log");
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("p3.xlsx"))) {
			assertEquals(0, bars(charts(book.getSheet("chart")).get(0))[1]);
		}
	}

	/**
	 * Runs event-profile with six-hour units on the input, adding any extra options, into s.xlsx.
	 * It returns each singulars row as "user command". The header row and blank cells are
	 * included, since positions follow rows.
	 */
	private static List<String> singularCommands(String input, String... options) throws Exception {
		List<String> args = new ArrayList<String>(Arrays.asList("event-profile", "-u", "h(02|08|14|20)/h6", "-o", "s.xlsx", input));
		args.addAll(Arrays.asList(options));
		run(args.toArray(new String[0]));
		try (XSSFWorkbook book = TestLogs.book(dir.resolve("s.xlsx"))) {
			List<String> users = column(book.getSheet("singulars"), 4);
			List<String> commands = column(book.getSheet("singulars"), 5);
			for (int i = 0; i < users.size(); i++) commands.set(i, users.get(i) + " " + commands.get(i));
			return commands;
		}
	}

	@Test
	void ignoredUsersAndCronJobsDropOutOfTheSingulars() throws Exception {
		List<String> root = Arrays.asList("root run-parts /etc/cron.weekly", "root /etc/cron.weekly/backup",
			"root tar czf /var/backups/home.tgz /home");
		assertTrue(singularCommands("audit.log").containsAll(root));
		// The children of the cron job are known by their ppid only.
		for (String[] option: new String[][] {{"-iu", "root"}, {"-ic", "/etc/cron\\..*"}}) {
			List<String> commands = singularCommands("audit.log", option);
			for (String command: root) assertFalse(commands.contains(command), option[0] + " " + command);
			assertTrue(commands.contains("bob cat /etc/shadow"), option[0]);
		}
	}

	@Test
	void eventProfileOfSavedEventsListsTheirUsersAndCommands() throws Exception {
		run("save", "-o", "all.xml", "audit.log");
		// -ic reads their pid, ppid and cron directory, -es and -en their value flags.
		for (String[] options: new String[][] {{}, {"-ic", "/etc/cron\\..*"}, {"-es", "5", "-en", "5"}}) {
			// For each option set, the singulars from the raw log and from the saved XML must
			// match row for row.
			assertEquals(singularCommands("audit.log", options), singularCommands("all.xml", options), String.join(" ", options));
		}
	}

	@Test
	void filterFileConfirmsMatchingEventsOfTheTarget() throws Exception {
		// The filter file is Markdown with a fenced block holding one quoted CSV row: a user and a
		// command regex. The command it matches drops out of the singulars, and the user's other
		// command stays.
		Files.writeString(dir.resolve("filter.md"), "# harmless\n\n```\n\"bob\",\"curl .*\"\n```\n");
		List<String> commands = singularCommands("audit.log", "-s", "Y2024M03D02", "-n", "1", "-ef", "0.5", "-ff", "filter.md");
		assertTrue(commands.contains("bob cat /etc/shadow"));
		assertFalse(commands.contains("bob curl -o /tmp/x.sh http://198.51.100.7/x.sh"));
		// CSV rows have no process title, and too few values for the top 0.5% of the irregularities.
		TestLogs.Run csv = run("event-profile", "-u", "h(02|08|14|20)/h6", "-s", "Y2024M03D02", "-n", "1", "-ef", "0.5", "-ff", "filter.md", "-o", "c.xlsx", "audit.csv");
		// The same options on the CSV log must not produce NaN in the output.
		assertFalse(csv.output.contains("NaN"), csv.output);
	}

	@Test
	void checkOpensTheWorkbookThenSavesTheEvents() throws Exception {
		run("save", "-o", "book.xlsx", "audit.log");
		// The check job reads the workbook, then saves every event of the log as XML.
		TestLogs.Run check = run("check", "book.xlsx", "audit.log", "-o", "c.xml");
		assertTrue(check.output.contains("reading book.xlsx"));
		assertEquals(EVENTS, XML.readDocument(dir.resolve("c.xml").toFile()).getElementsByTagName("event").getLength());
	}

	@Test
	void clusterizePrintsTheMergesOfTheSavedEvents() throws Exception {
		// The range regex keeps two days, 52 events, so clustering prints 51 merges. The last
		// merge ends with 52, the size of the final cluster. TestLogs.run is called directly, so
		// the exit code is not checked.
		run("save", "-r", "Y2024M02D2[67]", "-o", "two.xml", "audit.log");
		// Headless, the window cannot open; the merges are printed before it.
		TestLogs.Run run = TestLogs.run(dir, "clusterize", "two.xml");
		List<String> merges = new ArrayList<String>();
		for (String line: run.output.split("\n")) if (line.matches("[0-9]+ [0-9]+ [0-9.]+ [0-9]+")) merges.add(line);
		assertEquals(2 * 16 + 20 - 1, merges.size(), run.output);
		assertTrue(merges.get(merges.size() - 1).endsWith(" " + (2 * 16 + 20)));
		assertTrue(run.output.contains("HeadlessException"), run.output);
	}
}
