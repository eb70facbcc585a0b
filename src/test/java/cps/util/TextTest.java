/*
 * Checks the Text buffer's offset-based point, its regex and plain searches, and its edits on
 * short literal strings. A withRestriction block narrows searches and moves to a range until its
 * try-with-resources closes. The tests trace how point, match data and pointMax follow each call.
 */
package cps.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Searches, moves and edits of the buffer through which every log is read.
 */
class TextTest {
	private static Text text(String s) {
		Text text = new Text();
		text.insert(s);
		text.beginningOfBuffer();
		return text;
	}

	@Test
	void searchesStayInsideTheRestriction() {
		Text text = text("a0=ls a1=-l\nnext a1=x\n");
		int eol = text.lineEndPosition();
		// a0=ls a1=-l is 11 characters, so the first line ends at 11.
		assertEquals(11, eol);
		try (Text.BoundedRegion r = text.withRestriction(0, eol)) {
			// '$' matches at the end of the restriction, not at the end of the buffer.
			assertTrue(text.reSearchForward(" (a1)=(.*?)( a2=|$)"));
			assertEquals("-l", text.matchString(2));
			assertEquals(eol, text.matchBeginning(3));
			assertEquals(eol, text.point());
			assertFalse(text.searchForward("next"));
			assertEquals(0, text.followingChar());
			text.gotoChar(100);
			assertEquals(eol, text.point());
		}
		assertEquals(22, text.pointMax());
		assertTrue(text.searchForward("=x"));
		// A plain search leaves point after the match, and =x spans 19 to 21 here.
		assertEquals(21, text.point());
	}

	@Test
	void lookingAtMatchesAtPointOnly() {
		Text text = text("type=CWD msg=audit(x)\n");
		assertFalse(text.lookingAt("msg"));
		assertTrue(text.lookingAt("type=([^ ]+)"));
		assertEquals("CWD", text.matchString(1));
		assertEquals(0, text.point());
		text.forwardChar(9);
		// '^' matches at point, not only at a line start, and lookingAt leaves point in place.
		assertTrue(text.lookingAt("^msg"));
		assertEquals('m', text.followingChar());
		assertEquals(' ', text.precedingChar());
		// A failed search leaves point and the match data.
		assertFalse(text.reSearchForward("nothing"));
		assertEquals(9, text.point());
		// 12 is the end of the earlier ^msg match that began at 9.
		assertEquals(12, text.matchEnd(0));
	}

	@Test
	void linesAdvanceToTheNextStartOrTheEnd() {
		Text text = text("one\ntwo\nthree");
		text.forwardLine(1);
		assertEquals('t', text.followingChar());
		text.forwardLine(1);
		// The last line has no newline, so its end is the buffer end, 13.
		assertEquals(13, text.lineEndPosition());
		text.forwardLine(1);
		assertTrue(text.eobp());
		assertEquals("three", text.subText(8).toString());
	}

	@Test
	void editsKeepTheRegionInStep() {
		Text text = text("a\\\"b\r\nc\r\n");
		// The literal is a, backslash, quote, b and two CRLF lines: 9 characters, 7 once the CRs
		// go.
		text.replaceString("\r", "");
		assertEquals(0, text.point());
		assertEquals(7, text.pointMax());
		assertTrue(text.searchForward("\\"));
		text.setChar(text.point(), '|');
		// The search left point at 2, after the backslash; the quote there becomes '|' and the
		// backslash before point is deleted.
		text.deleteChar(-1);
		assertEquals(1, text.point());
		assertEquals("a|b\nc\n", text.toString());
		text.endOfBuffer();
		text.printf("%d,", 42);
		assertEquals("a|b\nc\n42,", text.toString());
		assertEquals(9, text.pointMax());
		// Only offsets 0 to 4 are searched, and they hold no digit.
		text.replaceRegexp("[0-9]", "#", 0, 4);
		assertEquals("a|b\nc\n42,", text.toString());
		text.replaceRegexp("[a-c]\\|?", "", 0, text.pointMax());
		assertEquals("\n\n42,", text.toString());
		assertEquals(5, text.pointMax());
		try (Text.BoundedRegion r = text.withRestriction(2, 4)) {
			text.gotoChar(2);
			// Inserting inside the narrowed range still grows the whole buffer, to 7.
			text.insert("xy");
		}
		assertEquals("\n\nxy42,", text.toString());
		assertEquals(7, text.pointMax());
	}

	@Test
	void aFileThatIsNotUtf8CannotBeRead(@TempDir Path dir) throws IOException {
		File file = dir.resolve("book.xlsx").toFile();
		Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4, (byte) 0xc3, (byte) 0x28});
		assertThrows(IOException.class, () -> new Text(file));
		Files.writeString(file.toPath(), "ü\n");
		assertEquals("ü\n", new Text(file).toString());
	}
}
