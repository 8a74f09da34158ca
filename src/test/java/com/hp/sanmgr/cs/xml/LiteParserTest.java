/*
 * Checks LiteParser by feeding documents to a Recorder handler and comparing the space-separated
 * event string it builds. For malformed documents, it instead catches the SAXParseException and
 * compares its message. events parses a string as UTF-8 bytes and error wraps it, so most cases
 * are one-line assertions. The file-based cases also cover parsing by URI and a message catalog
 * chosen through a system property.
 */
package com.hp.sanmgr.cs.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class LiteParserTest {

	/**
	 * Gives each test a fresh folder for its document and catalog files, removed after the test.
	 */
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/** Writes each event as a word: start tags with their attributes, text chunks by length. */
	private static class Recorder extends HandlerBase {

		/**
		 * Collects every event in call order; tests read it only after parse returns.
		 */
		StringBuffer m_events = new StringBuffer();

		public void startDocument() {
			m_events.append("startDocument ");
		}

		public void endDocument() {
			m_events.append("endDocument");
		}

		public void startElement(String name, AttributeList atts) {
			m_events.append(name).append('(');
			for (int i = 0; i < atts.getLength(); i++)
				m_events.append(atts.getName(i)).append('=').append(atts.getValue(i)).append(' ');
			m_events.append(") ");
		}

		public void endElement(String name) {
			m_events.append('/').append(name).append(' ');
		}

		public void characters(char[] ch, int start, int length) {
			// Trimming drops the newlines between tags, and whitespace-only chunks add nothing, so
			// only real text shows up.
			String s = new String(ch, start, length).trim();
			if (s.length() > 0)
				m_events.append(s.startsWith("x") ? "x*" + s.length() : s).append(' ');
		}
	}

	/**
	 * Uses a new parser and Recorder on every call, so no state carries over between documents;
	 * parse errors propagate to the caller.
	 */
	private static String events(String doc) throws Exception {

		Recorder r = new Recorder();
		LiteParser p = new LiteParser();
		p.setDocumentHandler(r);
		p.parse(new InputSource(new ByteArrayInputStream(doc.getBytes("UTF-8"))));
		return r.m_events.toString();
	}

	/**
	 * Returns the message of the SAXParseException raised by doc; fail throws when parsing
	 * succeeds, so the trailing return is never reached, and other exceptions pass through.
	 */
	private static String error(String doc) throws Exception {

		try {
			events(doc);
		} catch (SAXParseException e) {
			return e.getMessage();
		}
		fail("no error for " + doc);
		return null;
	}

	@Test
	public void parseSendsEventsToDocumentHandler() throws Exception {

		StringBuffer text = new StringBuffer();
		// 5000 characters span more than one text chunk: the expected events show them arriving as
		// 4096 then 904.
		for (int i = 0; i < 5000; i++)
			text.append('x');
		File f = m_dir.newFile("doc.xml");
		Files.write(f.toPath(), ("<?xml version=\"1.0\"?>\n<doc a=\"1\" b=\"two\">\n<!-- note -->\n"
				+ "<?pi data?>\n<empty x=\"y\"/>\n" + text + "\n</doc>\n").getBytes("UTF-8"));

		Recorder r = new Recorder();
		LiteParser p = new LiteParser();
		p.setDocumentHandler(r);
		// Parses by the file's URI string rather than through an InputSource.
		p.parse(f.toURI().toString());
		// The declaration, comment and processing instruction yield no events, and the
		// self-closing empty tag yields both a start and an end.
		assertEquals("startDocument doc(a=1 b=two ) empty(x=y ) /empty x*4096 x*904 /doc endDocument",
				r.m_events.toString());

		// An empty-element root ends the document like an end tag does.
		assertEquals("startDocument config(version=2 ) /config endDocument", events("<config version=\"2\"/>"));
	}

	@Test
	public void catalogPropertyReplacesMessages() throws Exception {

		File f = m_dir.newFile("messages.properties");
		Files.write(f.toPath(), "E-00=line {0} col {1}: {2}\nP-14=unquoted {0}\n".getBytes("UTF-8"));
		// The catalog's E-00 entry formats line, column and message text, and P-14 replaces the
		// text for an unquoted attribute value, giving the first expected message.
		System.setProperty("com.hp.sanmgr.xml.CATALOG", f.getPath());
		try {
			assertEquals("line 1 col 6: unquoted b", error("<a b=1></a>"));
			// A catalog that cannot be read leaves the built-in messages, and the JVM running.
			System.setProperty("com.hp.sanmgr.xml.CATALOG", new File(m_dir.getRoot(), "none").getPath());
			// The property is looked up again for this parse, as the changed message shows.
			assertEquals("[l=1,c=6]: Attribute value following \"b\" must be quoted", error("<a b=1></a>"));
		} finally {
			// Cleared in finally so later tests in the same JVM get the built-in messages even
			// when an assertion fails.
			System.clearProperty("com.hp.sanmgr.xml.CATALOG");
		}
	}

	@Test
	public void errorBranches() throws Exception {

		// Positions read as [l=line,c=column]; a stray character before the root is shown both as
		// itself and in hex.
		assertEquals("[l=1,c=1]: Looking for \"<\", found \"x\" (0x78)", error("x<a/>"));
		assertEquals("[l=1,c=7]: Invalid comment from line 1, column 6", error("<a><!-x--></a>"));
		assertEquals("[l=1,c=12]: Unexpected EOF encountered in comment from line 1, column 6",
				error("<a><!-- open"));
		// The open element's own line is named, whatever children came before.
		assertEquals("[l=4,c=4]: Expected </a> to terminate tag from line 1", error("<a>\n<b/>\n<c></c>\n</d>"));
		assertEquals("[l=1,c=5]: Expected \"=\" after attribute \"b\" ", error("<a b></a>"));
		assertEquals("[l=1,c=6]: Attribute value following \"b\" must be quoted", error("<a b=1></a>"));
		// EOF with an element still open is reported without a position prefix.
		assertEquals("Unexpected EOF encountered ", error("<a><b/>"));

		LiteParser p = new LiteParser();
		p.setDocumentHandler(new Recorder());
		try {
			p.parse(new InputSource());
			fail("no error for an empty InputSource");
		} catch (SAXParseException e) {
			// With no stream, reader or system id set, the error reports column 0.
			assertEquals("[l=1,c=0]: No input source provided", e.getMessage());
		}
	}
}
