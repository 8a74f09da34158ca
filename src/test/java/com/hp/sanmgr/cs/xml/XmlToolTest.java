/*
 * Runs XmlTool as a separate java process on files written to a temporary folder and checks its
 * combined output and exit code. run starts the process and stores the exit status in m_exit, so
 * each test calls run before asserting on m_exit. The expected output lists each start tag under
 * its line number with its attributes, and indents text lines beneath it. A missing argument or
 * malformed input exits with 1.
 */
package com.hp.sanmgr.cs.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs XmlTool's real main in a child JVM, since it ends with System.exit.
 */
public class XmlToolTest {

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * Exit status of the latest run call; only meaningful after run returns.
	 */
	private int m_exit;

	private String run(String... args) throws Exception {

		String[] cmd = new String[args.length + 4];
		// Uses the java launcher of the running JVM with the same class path, so the child loads
		// the same XmlTool and LiteParser classes.
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = XmlTool.class.getName();
		System.arraycopy(args, 0, cmd, 4, args.length);
		// Merging stderr into stdout lets one string hold the listing together with any error
		// report or stack trace.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		m_exit = p.waitFor();
		// Carriage returns are removed so the expected strings with plain newlines match on every
		// platform.
		return out.replace("\r", "");
	}

	private String file(String name, String text) throws Exception {

		File f = m_dir.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	private static final String XML = "<a>\n  <b x=\"1\">Hello</b>\n</a>\n";

	@Test
	public void listsTagsAndText() throws Exception {

		String out = run(file("a.xml", XML));
		assertEquals("   1: a\n   2: b x=1 \n      Hello\n", out);
		assertEquals(0, m_exit);
	}

	@Test
	public void noArgumentPrintsUsage() throws Exception {

		String out = run();
		assertTrue(out, out.contains("Usage: java -jar xml.jar [-h] XmlFile"));
		assertEquals(1, m_exit);
	}

	@Test
	public void htmlModeIsLenient() throws Exception {

		// -h selects the lenient mode: the DOCTYPE produces no line, an unquoted attribute value
		// is accepted and the unclosed br is still listed as a tag.
		String out = run("-h", file("p.html", "<!DOCTYPE html>\n<html>\n<head><title>Hi</title></head>\n"
				+ "<body bgcolor=white>\n<p>One<br>Two</p>\n</body>\n</html>\n"));
		assertEquals("   2: html\n   3: head\n   3: title\n      Hi\n   4: body bgcolor=white \n"
				+ "   5: p\n      One\n   5: br\n      Two\n", out);
		assertEquals(0, m_exit);
	}

	@Test
	public void malformedXmlReportsPositionAndVerboseTrace() throws Exception {

		String out = run("-v", file("bad.xml", "<a>\n<b></c>\n</a>\n"));
		// Tags parsed before the error still print, followed by the error banner.
		assertTrue(out, out.startsWith("   1: a\n   2: b\n*** XmlTool ***\n"));
		assertTrue(out, out.contains("[l=2,c=7]: Expected </b> to terminate tag from line 2"));
		// -v adds a stack trace, which must pass through LiteParser.fatal.
		assertTrue(out, out.contains("\tat " + LiteParser.class.getName() + ".fatal("));
		assertEquals(1, m_exit);
	}

	@Test
	public void otherParserClass() throws Exception {

		// A parser class name after the file replaces LiteParser and must give the same listing.
		String out = run(file("a.xml", XML), "com.sun.org.apache.xerces.internal.parsers.SAXParser");
		assertEquals("   1: a\n   2: b x=1 \n      Hello\n", out);
		assertEquals(0, m_exit);
	}
}
