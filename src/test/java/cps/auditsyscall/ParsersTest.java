/*
 * Builds SyscallEvent objects from the three input forms (ausearch record lines in a Text buffer,
 * CSV fields and an XML event element) and checks the id, time, user, command and property keys
 * each yields. Events are inner instances of the field as, whose value tables are read back
 * through getProperty. The last test parses a markdown filter file into FilteringDatabase and
 * probes it with events built by titled.
 */
package cps.auditsyscall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import cps.util.Text;
import cps.util.XML;

/**
 * The readers of the three log forms, and of the filter file.
 */
class ParsersTest {
	/**
	 * An instance without events, whose events are built by the tests.
	 */
	private final AuditSyscall as;

	ParsersTest() {
		Document document = XML.newDocument();
		document.appendChild(document.createElement("audit-syscall"));
		as = new AuditSyscall(document, null);
	}

	/**
	 * Unlike the TextTest helper, it leaves point where insert puts it.
	 */
	private static Text text(String s) {
		Text text = new Text();
		text.insert(s);
		return text;
	}

	@Test
	void recordsBecomePropertiesKeyedByTypeAndItem() {
		// PATH keys carry the item number, as in PATH1-name, while other records use type and key.
		// The CWD record is stamped with serial 78 and still joins this event of id 77.
		AuditSyscall.SyscallEvent event = as.new SyscallEvent(text(
			"type=PATH msg=audit(03/05/2024 21:10:00.250:77) : item=1 name=/etc/passwd nametype=NORMAL \n"
			+ "type=EXECVE msg=audit(03/05/2024 21:10:00.250:77) : argc=3 a0=grep a1=root user a2=/etc/passwd\n"
			+ "type=SYSCALL msg=audit(03/05/2024 21:10:00.250:77) : a0=0x1 a1=0x2 a2=0x3 a3=0x0 items=2 ppid=10 pid=11 subj=u=r:t auid=carol\n"
			+ "type=CWD msg=audit(03/05/2024 21:10:01.000:78) : cwd=/tmp\n"));
		assertEquals(77, event.id);
		assertEquals("2024/03/05 21:10:00.250", mlab.util.DateAndTime.format(event.milliseconds));
		assertEquals("/etc/passwd", event.propertyValues.get("PATH1-name"));
		// A value that holds '=' runs on to the next space.
		assertEquals("u=r:t", event.propertyValues.get("SYSCALL-subj"));
		assertEquals("2", event.propertyValues.get("SYSCALL-items"));
		// The SYSCALL register values a0 to a3 are dropped, but its other keys stay.
		assertNull(event.propertyValues.get("SYSCALL-a0"));
		// An argument keeps its spaces up to the next argument key.
		assertEquals("root user", event.propertyValues.get("EXECVE-a1"));
		// user-a012 is auid, a dash and the arguments joined by spaces; user-hour pairs auid with
		// a band, night at 21:10 here and daytime at 10:00 below.
		assertEquals("carol-grep root user /etc/passwd", event.propertyValues.get("user-a012"));
		assertEquals("carol-night", event.propertyValues.get("user-hour"));
		assertEquals("/tmp", event.propertyValues.get("CWD-cwd"));
		assertEquals(10, event.ppid);
		assertEquals(11, event.pid);
	}

	@Test
	void shellWrappersAreUnwrappedToTheCommandThatRuns() {
		AuditSyscall.SyscallEvent event = as.new SyscallEvent(text(
			"type=EXECVE msg=audit(03/05/2024 10:00:00.000:5) : argc=3 a0=/bin/sh a1=-c a2=bash -c sudo ls -l /root\n"
			+ "type=SYSCALL msg=audit(03/05/2024 10:00:00.000:5) : a0=0x1 a1=0x2 a2=0x3 a3=0x0 items=1 auid=dave\n"));
		// Both shell -c layers are stripped and the words are renumbered from a0, so /root, the
		// fourth word of sudo ls -l /root, is EXECVE-a3.
		assertEquals("sudo ls -l /root", event.cmd);
		assertEquals("dave-sudo", event.propertyValues.get("user-a0"));
		assertEquals("/root", event.propertyValues.get("EXECVE-a3"));
		assertEquals("dave-daytime", event.propertyValues.get("user-hour"));
		assertFalse(as.getProperty("user-a0").values.get("dave-sudo").suspicious);

		// A PROCTITLE without EXECVE gives the words of the title; a shell alone stays the command.
		event = as.new SyscallEvent(text(
			"type=PROCTITLE msg=audit(03/05/2024 10:00:00.000:6) : proctitle=bash\n"
			+ "type=SYSCALL msg=audit(03/05/2024 10:00:00.000:6) : a0=0x1 a1=0x2 a2=0x3 a3=0x0 items=1 auid=dave\n"));
		assertEquals("bash", event.cmd);
		assertTrue(event.proctitle.lookingAt("bash"));
	}

	@Test
	void csvAndXmlEventsGiveTheUserAndCommand() {
		// The trailing serial 42 of the stamp becomes the id, and the doubled space in the command
		// collapses to one in user-a012.
		AuditSyscall.SyscallEvent event = as.new SyscallEvent(new String[] {"03/05/2024 10:00:00.000:42", "erin", "scp  a.txt host:/tmp"});
		assertEquals(42, event.id);
		assertEquals("erin-scp a.txt host:/tmp", event.propertyValues.get("user-a012"));
		assertTrue(as.getProperty("user-a0").values.get("erin-scp").suspicious);
		assertTrue(as.getProperty("user-a012").values.get("erin-scp a.txt host:/tmp").suspicious);

		Element elm = XML.newDocument().createElement("event");
		elm.setAttribute("time", String.valueOf(event.milliseconds));
		elm.getOwnerDocument().appendChild(elm);
		for (String property: new String[] {"user=erin", "EXECVE-a0=scp", "EXECVE-a1=a.txt", "EXECVE-a2=host:/tmp", "CWD-cwd=/a=b"}) {
			XML.addTextNode(elm, "property", property);
		}
		AuditSyscall.SyscallEvent read = as.new SyscallEvent(elm);
		assertEquals(event.milliseconds, read.milliseconds);
		assertEquals("erin", read.user);
		assertEquals(event.cmd, read.cmd);
		// Only the first '=' splits key from value, so /a=b survives.
		assertEquals("/a=b", read.propertyValues.get("CWD-cwd"));
	}

	@Test
	void filterFileRowsMatchFromTheStartOfTheTitle(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("filter.md");
		// Rows are quoted fields inside the fence, either a user and a pattern or a pattern alone
		// for any user; the row after the closing fence is ignored, hence size 2.
		Files.writeString(file, "# Harmless\r\n\r\n```\r\n\"alice\",\"make .*\"\r\n\"echo \\\"hi\\\" \\\\d\"\r\n```\r\n\"late\"\r\n");
		AuditSyscall.FilteringDatabase db = new AuditSyscall.FilteringDatabase(file.toFile());
		assertEquals(2, db.size());
		assertTrue(db.contains(titled("alice", "make all")));
		assertFalse(db.contains(titled("bob", "make all")));
		// The pattern must match from the start of the title.
		assertFalse(db.contains(titled("alice", "cmake all")));
		// An escaped quote stays in the pattern, and an escaped backslash is one backslash.
		assertTrue(db.contains(titled("bob", "echo \"hi\" 7")));
	}

	private AuditSyscall.SyscallEvent titled(String user, String title) {
		return as.new SyscallEvent(text(
			"type=PROCTITLE msg=audit(03/05/2024 10:00:00.000:6) : proctitle=" + title + "\n"
			+ "type=SYSCALL msg=audit(03/05/2024 10:00:00.000:6) : a0=0x1 a1=0x2 a2=0x3 a3=0x0 items=1 auid=" + user + "\n"));
	}
}
