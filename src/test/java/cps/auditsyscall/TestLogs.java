package cps.auditsyscall;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes small audit logs for the tests, and runs the program on them as a user does.
 */
class TestLogs {
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss.SSS");

	private final StringBuilder log = new StringBuilder();
	private final StringBuilder csv = new StringBuilder();
	private int serial = 1000;
	private int pid = 2000;

	/**
	 * Adds an event in `ausearch -i` form and as a CSV row.
	 *
	 * @return
	 *     pid of the event
	 */
	int event(LocalDateTime t, String user, int ppid, String... args) {
		String hdr = String.format("msg=audit(%s:%d) :", TS.format(t), ++serial);
		String line = String.join(" ", args);
		StringBuilder execve = new StringBuilder();
		for (int i = 0; i < args.length; i++) execve.append(String.format(" a%d=%s", i, args[i]));
		log.append("----\n");
		log.append(String.format("type=PROCTITLE %s proctitle=%s \n", hdr, line));
		log.append(String.format("type=PATH %s item=0 name=/usr/bin/%s nametype=NORMAL \n", hdr, args[0]));
		log.append(String.format("type=CWD %s cwd=/home/%s \n", hdr, user));
		log.append(String.format("type=EXECVE %s argc=%d%s \n", hdr, args.length, execve));
		log.append(String.format("type=SYSCALL %s arch=x86_64 syscall=execve a0=0x5 a1=0x6 a2=0x7 a3=0x0 items=1 ppid=%d pid=%d auid=%s uid=%s key=cmd \n",
			hdr, ppid, pid += 3, user, user));
		csv.append(String.format("\"%s:%d\",\"%s\",\"%s\"\n", TS.format(t), serial, user, line));
		return pid;
	}

	/**
	 * The log of six days from Monday 2024-02-26: root's hourly cron job and its child every six
	 * hours, alice's daytime commands and a burst of 20 on 02/27 at 10:00, root's weekly cron job
	 * with two children on 03/01 at 03:30, and bob's night commands on 03/02 at 03:00.
	 */
	static TestLogs sample() {
		TestLogs logs = new TestLogs();
		String[][] alice = {{"ls", "-l"}, {"git", "status"}, {"make", "all"}, {"vim", "notes.txt"}};
		for (int d = 0; d < 6; d++) {
			LocalDateTime day = LocalDateTime.of(2024, 2, 26, 0, 0).plusDays(d);
			for (int h = 0; h < 24; h += 6) {
				int p = logs.event(day.plusHours(h).plusMinutes(17), "root", 1, "run-parts", "/etc/cron.hourly");
				logs.event(day.plusHours(h).plusMinutes(17).plusNanos(40000000), "root", p, "/etc/cron.hourly/0anacron");
			}
			for (int i = 0; i < 8; i++) logs.event(day.plusHours(9 + i).plusMinutes(5 * i), "alice", 900, alice[i % 4]);
		}
		for (int i = 0; i < 20; i++) logs.event(LocalDateTime.of(2024, 2, 27, 10, i), "alice", 900, "make", "test");
		LocalDateTime weekly = LocalDateTime.of(2024, 3, 1, 3, 30);
		int p = logs.event(weekly, "root", 1, "run-parts", "/etc/cron.weekly");
		logs.event(weekly.plusSeconds(1), "root", p, "/etc/cron.weekly/backup");
		logs.event(weekly.plusSeconds(2), "root", p, "tar", "czf", "/var/backups/home.tgz", "/home");
		LocalDateTime night = LocalDateTime.of(2024, 3, 2, 3, 0);
		logs.event(night, "bob", 900, "curl", "-o", "/tmp/x.sh", "http://198.51.100.7/x.sh");
		logs.event(night.plusSeconds(30), "bob", 900, "cat", "/etc/shadow");
		logs.event(night.plusSeconds(60), "bob", 900, "scp", "/tmp/d.tar", "bob@203.0.113.9:/tmp");
		return logs;
	}

	/**
	 * Writes the log in `ausearch -i` form, or as CSV when the name ends in ".csv".
	 */
	File write(Path dir, String name) throws IOException {
		Path file = dir.resolve(name);
		Files.writeString(file, name.endsWith(".csv") ? csv : log);
		return file.toFile();
	}

	/**
	 * Result of a run: exit code and what the program printed.
	 */
	static class Run {
		int exitCode;
		String output;
	}

	/**
	 * Runs the program in its own process, headless, in a directory.
	 */
	static Run run(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-Djava.awt.headless=true");
		command.add("-XX:TieredStopAtLevel=1");
		command.add("-XX:+UseSerialGC");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(AuditSyscall.class.getName());
		for (String arg: args) command.add(arg);
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		Run run = new Run();
		run.output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
		run.exitCode = process.exitValue();
		return run;
	}

	/**
	 * Opens a workbook that a run wrote.
	 */
	static XSSFWorkbook book(Path file) throws IOException {
		try (FileInputStream in = new FileInputStream(file.toFile())) {
			return new XSSFWorkbook(in);
		}
	}
}
