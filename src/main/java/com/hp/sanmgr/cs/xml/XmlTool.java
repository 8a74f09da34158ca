/*
 * A command-line tool that parses one file with a SAX 1 parser, LiteParser unless another class
 * name is given. It acts as the parser's DocumentHandler and prints each element's line number,
 * name and attributes, and each non-blank text run, to standard output. The process exits 0 on
 * success, and 1 on any failure or when no file name is given.
 */
package com.hp.sanmgr.cs.xml;

import java.io.FileInputStream;
import java.io.PrintWriter;

import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.ParserFactory;

public class XmlTool implements DocumentHandler {

	private static final String REV = "1.2";
	private static final String[] HELP_TEXT = { 
		"XML LiteParser, version " + REV,
		"Usage: java XmlTool [-h] XmlFile [parser class]", "   or",
		"Usage: java -jar xml.jar [-h] XmlFile",	
		null };

	/**
	 * Created in parseXML before the parser is configured; every printing callback writes to it.
	 */
	protected PrintWriter m_out;
	/**
	 * The parser's locator, received when the handler is registered; printLocation reads its line
	 * number at each startElement.
	 */
	protected Locator m_locator;
	protected boolean m_verbose = false;

	public static void main(String args[]) {

		if (args.length < 1) {
			for (int i = 0; HELP_TEXT[i] != null; i++) {
				System.out.println(HELP_TEXT[i]);
			}
			System.exit(1);
		}
		XmlTool s = new XmlTool();
		s.parseXML(args);
	}

	/**
	 * Flags must come before the file name and are recognised only in this order: "-h" first, then
	 * "-v", or the combined "-hv" or "-vh". An optional argument after the file name names the
	 * parser class.
	 */
	public void parseXML(String[] args) {

		int firstArg = 0;
		String XmlFile;
		String parserName;
		boolean htmlMode = false;

		// Parse command line
		if (args[firstArg].equals("-h")) {
			htmlMode = true;
			firstArg++;
		}
		if (args.length > firstArg && args[firstArg].equals("-v")) {
			m_verbose = true;
			firstArg++;
		}
		if (args.length > firstArg && (args[firstArg].equals("-hv") || args[firstArg].equals("-vh"))) {
			htmlMode = true;
			m_verbose = true;
			firstArg++;
		}
		if (args.length <= firstArg)
			main(new String[0]); // No file name: print the usage and exit 1
		XmlFile = args[firstArg];
		parserName = "com.hp.sanmgr.cs.xml.LiteParser"; // Default Parser

		if (args.length > firstArg + 1) {
			parserName = args[firstArg + 1];
		}

		// Prepare the XML Parser

		try {
			m_out = new PrintWriter(System.out);

			// Prepare the input stream for parsing
			InputSource in = new InputSource(new FileInputStream(XmlFile));

			// Configure the parser
			Parser parser = ParserFactory.makeParser(parserName);

			parser.setDocumentHandler(this);
			if (htmlMode) {
				// HTML mode requires the parser to be a LiteParser; with another class this cast
				// fails and is reported like any parse error.
				LiteParser lp = (LiteParser) parser;
				lp.setHtmlMode(true);
			}

			// now parse
			parser.parse(in);
		} catch (Throwable t) {
			// Every error, a missing file or unknown parser class included, prints its class and
			// message and exits 1; -v adds the stack trace.
			System.out.println("*** XmlTool ***");
			System.out.println(t.getClass().getName() + ": " + t);
			if (m_verbose) {
				t.printStackTrace();
			}
			System.exit(1);
		}
		System.exit(0);
	}

	public void setDocumentLocator(Locator locator) {
		m_locator = locator;
	}

	public void startDocument() throws SAXException {
	}

	public void endDocument() throws SAXException {
	}

	/**
	 * Print the element name and its attributes.
	 * 
	 * @param name
	 *            The element type name.
	 */
	public void startElement(String name, AttributeList atts)
			throws SAXException {

		// Print tag information
		printLocation();
		// Builds the line "name a=1 b=2 ...", starting a new line indented five spaces before any
		// attribute that would take it past 72 characters.
		StringBuffer pBuf = new StringBuffer(100);
		pBuf.append(name);
		for (int i = 0; i < atts.getLength(); i++) {
			String s = " " + atts.getName(i) + "=" + atts.getValue(i) + " ";
			if ((pBuf.length() + s.length()) > 72) {
				m_out.println(pBuf);
				pBuf = new StringBuffer(100);
				pBuf.append("     ");
			}
			pBuf.append(s);
		}

		m_out.println(pBuf);
		m_out.flush();
	}

	public void endElement(String name) throws SAXException {
	}

	/**
	 * Print characters.
	 * 
	 * @param ch
	 *            The characters.
	 * @param start
	 *            The start position in the character array.
	 * @param length
	 *            The number of characters to use from the character array.
	 */
	public void characters(char ch[], int start, int length)
			throws SAXException {
		
		// Text is trimmed and whitespace-only runs are dropped, so indentation between tags prints
		// nothing; a run split over several calls prints as several lines.
		String s = (new String(ch, start, length)).trim();
		if (s.length() > 0) {
			m_out.println("      " + s);
			m_out.flush();
		}
	}

	public void ignorableWhitespace(char ch[], int start, int length)
			throws SAXException {
	}

	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	private void printLocation() {

		String line = Integer.toString(m_locator.getLineNumber());
		for (int i = 0; i < (4 - line.length()); i++)
			m_out.print(" ");
		m_out.print(line + ": ");
	}
}
