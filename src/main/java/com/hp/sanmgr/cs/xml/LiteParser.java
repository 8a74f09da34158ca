/*
 * A small SAX 1 Parser that reads a byte stream one character at a time and reports one root
 * element, its attributes, nested elements and text to a DocumentHandler by recursive descent.
 * main opens the input and doProlog skips leading directives. Then doElement, doSTag, doAttribute,
 * doContent and doETag call one another, reading through getc, peekc and pushc with a
 * one-character pushback. getc keeps a locator up to date, and startToken and stopToken keep a
 * bounded stack of construct names with their starting positions; fatal builds its messages from
 * both and from a catalog of keyed patterns. setDocumentHandler must be called before parse, and
 * HTML mode relaxes quoting, tag matching and the end-of-input check.
 */
package com.hp.sanmgr.cs.xml;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.xml.sax.DTDHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Parser;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributeListImpl;
import org.xml.sax.helpers.LocatorImpl;

public class LiteParser implements Parser {

	private static final String REV = "1.2";
	/**
	 * Initial capacity for the buffers that collect names and attribute values; they grow past it
	 * when needed.
	 */
	private static final int MAXSYMBOLSIZE = 512;
	/**
	 * Size of the character chunks doContent hands to characters(), so longer text arrives in
	 * several calls.
	 */
	private static final int MAXBUFFERSIZE = 4096;

	private DocumentHandler m_docHandler = null;
	private LocatorImpl m_locator = null;
	private int m_lineNumber;
	private int m_columnNumber;
	private BufferedInputStream m_in;
	private Properties m_catalog = null;
	/**
	 * Holds one pushed-back character, or -1 when empty; a second pushc before a getc replaces the
	 * first.
	 */
	private int m_pushc = -1;
	/**
	 * Set by doSTag for a tag ending in "/>", then read and cleared by doElement so no content or
	 * end tag is parsed for it.
	 */
	private boolean m_emptyElement;
	private boolean m_xmlMode = true;
	/**
	 * Index of the top entry of the construct stack held in the three arrays below; -1 means
	 * empty.
	 */
	private int m_start = -1;
	private String[] m_startToken = new String[100];
	private Integer[] m_startLine = new Integer[100];
	private Integer[] m_startCol = new Integer[100];

	private static final String[] HELP_TEXT = { 
		"XML LiteParser, version " + REV,
		null 
	};

	/**
	 * Ignores its arguments and prints the version banner.
	 */
	public static void main(String[] args) {

		for (int i = 0; HELP_TEXT[i] != null; i++)
			System.out.println(HELP_TEXT[i]);
	}

	public void setLocale(Locale locale) throws SAXException {
	}

	public void setEntityResolver(EntityResolver resolver) {
	}

	public void setDTDHandler(DTDHandler handler) {
	}

	/**
	 * The locator passed here is the one getc keeps updated, so the handler sees the current
	 * position during every callback.
	 */
	public void setDocumentHandler(DocumentHandler handler) {

		m_docHandler = handler;

		m_docHandler.setDocumentLocator(m_locator); // Provide parser locator
	}

	public void setErrorHandler(ErrorHandler handler) {
	}

	public void parse(String uri) throws SAXParseException, IOException {
		parse(new InputSource(uri));
	}

	public void parse(InputSource source) throws SAXParseException, IOException {

		main(source);
	}

	/**
	 * Create an XML LiteParser.
	 */
	public LiteParser() {

		initialize();
	}

	public void setHtmlMode(boolean b) {

		m_xmlMode = !b;
	}

	/**
	 * State is reset first so one LiteParser can run several parses. An exception thrown by a
	 * handler callback is wrapped in a SAXParseException that carries the locator.
	 */
	protected void main(InputSource source) throws SAXParseException, IOException {

		initialize();
		// Validate input
		if (source == null)
			fatal("P-04"); // no input source provided
		// Without a byte stream the system id (a URI), as parse(String) builds, is opened instead.
		InputStream in = source.getByteStream();
		if (in == null && source.getSystemId() != null)
			in = new URL(source.getSystemId()).openStream();
		if (in == null)
			fatal("P-04"); // no input source provided
		m_in = new BufferedInputStream(in);

		try {
			// Verify DocumentHandler
			if (m_docHandler == null)
				fatal("P-02"); // no DocumentHandler provided

			// Assume Document
			try {
				m_docHandler.startDocument();
			} catch (Throwable e) {
				throw new SAXParseException("Exception in \"startDocument()\": "
						+ e.toString(), m_locator);
			}

			// Skip document prolog
			char ch = doProlog();

			// Process document
			startToken("Document");

			// Verify that we found the first tag.
			if (ch != '<')
				fatal("P-03", new Object[] { new Character('<'),
						new Character(ch),
						Integer.toHexString(ch) });

			// Process the element.
			doElement();

			stopToken();

			// Send end document to the document handler
			try {
				m_docHandler.endDocument();
			} catch (Throwable e) {
				throw new SAXParseException("Exception in \"endDocument()\": "
						+ e.toString(), m_locator);
			}
		} catch (EOFException e) {
			// In HTML mode, end of input anywhere is accepted silently: parsing just stops and
			// endDocument is not called.
			if (m_xmlMode)
				throw new SAXParseException(getMessage("P-17", null),
						m_locator);
		} catch (IOException e) {
			throw e;
		} catch (SAXParseException e) {
			throw e;
		} catch (Throwable e) {
			// Any other failure is reported with the construct being parsed when it happened,
			// taken from the top of the construct stack.
			throw new SAXParseException(getMessage("P-01", new Object[] {
					e.toString(), topToken(), topLine(), topColumn() }),
					m_locator);
		}
	}

	/**
	 * Returns the '<' that opens the root element. Each pass skips white space, requires a '<',
	 * and skips a "<?...>" directive, or in HTML mode also a "<!...>" one, up to its '>'. In XML
	 * mode a "<!" ends the prolog, so doSTag then reads '!' as the root's name and fails with
	 * P-16.
	 */
	protected char doProlog() throws IOException, SAXParseException {

		char ch;
		startToken("Prolog");

		while (true) {
			// Skip white space
			do {
				ch = getc();
			} while (isWhite(ch));

			// Verify that this is the first tag.
			if (ch != '<') {
				fatal("P-03", new Object[] { new Character('<'),
						new Character(ch),
						Integer.toHexString(ch) });
			}

			// Skip <? ?> directives
			if (peekc() == '?') {
				doIgnore();
				// Only white space is consumed here; the next non-white character stays pushed
				// back for the next pass's getc.
				while (isWhite(peekc())) {
					ch = getc();
				}
				continue;
			}

			// Skip <! > directives for HTML mode
			if (m_xmlMode || peekc() != '!') {
				break;
			}
			doIgnore();
			while (isWhite(peekc())) {
				ch = getc();
			}
		}
		stopToken();
		return ch;
	}

	/**
	 * Called with the opening '<' already consumed. doContent returns with the '/' of the end tag
	 * pushed back, so the getc below reads that '/' and pushes it back again for doETag. Example:
	 * "<a>x</a>" reports startElement a, characters "x", then endElement a.
	 */
	protected void doElement() throws IOException, SAXParseException {

		char ch;
		String name;

		startToken("Element");
		name = doSTag();
		if (name == null) {
			fatal("P-10", new Object[] { new Integer(m_lineNumber) });
		}

		if (m_emptyElement) {
			m_emptyElement = false;
			stopToken();
			return;
		} else {
			doContent();
			ch = getc();
			if (ch != '<') {
				pushc(ch);
			}
			doETag(name);
		}
		stopToken();
	}

	/**
	 * Reads the name, then attributes until '>' or '/', and reports startElement once all
	 * attributes are collected. For "/>" endElement follows at once and m_emptyElement is set. The
	 * name is returned for doETag's match check.
	 */
	protected String doSTag() throws IOException, SAXParseException {

		char ch;
		String name, prevName;
		AttributeListImpl att;

		// Grab attributes and process the tag
		m_emptyElement = false;
		name = doName();
		if (name == null) {
			fatal("P-16", new Object[] { topToken(), topLine() });
		}
		do {
			ch = getc();
		} while (isWhite(ch));

		// Process attributes
		att = new AttributeListImpl();
		while (ch != '>' && ch != '/') {
			pushc(ch);
			int n = att.getLength();
			// The previous attribute name, or the tag name for the first attribute, used only to
			// word the P-12 error when no attribute name follows.
			prevName = ((n == 0) ? name : att.getName(n - 1));

			ch = doAttribute(prevName, att);
		}

		// Report starting element
		try {
			m_docHandler.startElement(name, att);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new SAXParseException("Exception in \"startElement()\": "
					+ e.toString(), m_locator);
		}

		if (ch == '>')
			return name; // Normal Tag
		if ((ch = getc()) != '>')
			fatal("P-12", new Object[] { name });

		// Shortcut empty tag
		try {
			m_docHandler.endElement(name);
		} catch (Throwable e) {
			throw new SAXParseException("Exception in \"endElement()\": "
					+ e.toString(), m_locator);
		}
		m_emptyElement = true;

		eatWhitespace();

		return name;
	}

	/**
	 * @return char
	 */
	protected char doAttribute(String prevToken, AttributeListImpl att)
			throws IOException, SAXParseException {

		// Reads name="value" and adds it as CDATA, then returns the first non-white character
		// after the value for the caller to test for '>' or '/'. In HTML mode a value not starting
		// with '"' runs to white space or '>', and a value starting with another quote mark keeps
		// that mark. Example in HTML mode: "a=1>" adds a="1", pushes the '>' back, and returns it.
		char ch;
		char firstCh;
		StringBuffer attValue = new StringBuffer(MAXSYMBOLSIZE);
		String attName;

		// Get attribute name
		attName = doName();
		if (attName == null) {
			fatal("P-12", new Object[] { prevToken });
		}
		do {
			ch = getc();
		} while (isWhite(ch));

		// Verify attribute equal sign "="
		if (ch != '=') {
			fatal("P-13", new Object[] { attName });
		}
		do {
			ch = getc();
		} while (isWhite(ch));

		// Verify attribute value starts with a double quote
		if (m_xmlMode && ch != '"') {
			fatal("P-14", new Object[] { attName });
		}

		// Save the character
		firstCh = ch;

		// If it is a quote skip over it
		if (firstCh == '"')
			ch = getc();

		// Read attribute value
		try {
			// A quoted value may span lines and contain '>' or '/'; end of input before the
			// closing quote is reported as P-14.
			if (firstCh == '"') {
				while (ch != '"') {
					attValue.append(ch);
					ch = getc();
				}
			} else {
				while (!(isWhite(ch) || ch == '>')) {
					attValue.append(ch);
					ch = getc();
				}
				if (ch == '>') {
					pushc(ch);
				}
			}
		} catch (EOFException e) {
			fatal("P-14", new Object[] { attName });
		}

		att.addAttribute(attName, "CDATA", attValue.toString());

		// Eat whitespace
		do {
			ch = getc();
		} while (isWhite(ch));

		return ch;
	}

	/**
	 * Loops over text runs and child constructs until an end tag. Each text run, empty ones
	 * included, goes to characters() in chunks of at most MAXBUFFERSIZE. After a '<', a '/' ends
	 * the content with the '/' pushed back, "<!-" starts a comment in XML mode, other "<!" and
	 * "<?" forms are skipped to '>', and anything else is a child element.
	 */
	protected void doContent() throws IOException, SAXParseException {

		char ch;

		startToken("Content");
		while (true) {
			int i = 0;
			char[] data = new char[MAXBUFFERSIZE];

			// Save chars until we find an element
			ch = getc();
			while (ch != '<') {
				// The buffer is full: it is handed over and reused from the start, so text of any
				// length needs no further memory.
				if (i == data.length) {
					// Pass on a full buffer and keep reading
					try {
						m_docHandler.characters(data, 0, i);
					} catch (Throwable e) {
						throw new SAXParseException("Exception in \"characters()\": "
								+ e.toString(), m_locator);
					}
					i = 0;
				}
				data[i++] = ch;
				ch = getc();
			}

			// Process the characters
			try {
				m_docHandler.characters(data, 0, i);
			} catch (Throwable e) {
				throw new SAXParseException("Exception in \"characters()\": "
						+ e.toString(), m_locator);
			}

			ch = getc();
			switch (ch) {
			case '/':
				pushc(ch);
				stopToken();
				return;
			case '!':
				// In HTML mode every "<!" form, comments included, goes to doIgnore, which stops
				// at the first '>'.
				if (m_xmlMode && peekc() == '-') {
					doComment();
				} else {
					doIgnore();
				}
				break;
			case '?':
				doIgnore();
				break;
			default:
				pushc(ch);
				doElement();
				break;
			}
		}
	}

	/**
	 * Called after "<!" with a '-' pending. It requires "--" and then consumes up to the first
	 * "-->"; comments are never passed to the handler.
	 */
	protected void doComment() throws IOException, SAXParseException {

		char ch;

		try {
			startToken("Comment");

			if (getc() != '-' || getc() != '-') {
				fatal("P-05", new Object[] { topLine(), topColumn() });
			}

			while (true) {
				// Eat comment
				if ((ch = getc()) == '-' && (ch = getc()) == '-') {
					if ((ch = getc()) == '>') {
						break;
					}
					// The character after "--" was not '>', so it is returned to the stream to be
					// scanned again.
					pushc(ch);
				}
			}
		} catch (EOFException e) {
			fatal("P-06", new Object[] { topLine(), topColumn() });
		}
		stopToken();
	}

	/**
	 * Consumes everything up to and including the next '>', without regard to quotes or nesting.
	 */
	protected void doIgnore() throws IOException, SAXParseException {

		try {
			startToken("Ignore");

			while (getc() != '>')
				; // Ignore
		} catch (EOFException e) {
			fatal("P-15", new Object[] { topLine(), topColumn() });
		}
		stopToken();
	}

	/**
	 * Expects "/name", optional white space and '>'. XML mode requires the name to equal the start
	 * tag's; HTML mode accepts any name and reports endElement with the end tag's name.
	 */
	protected void doETag(String stag) throws IOException, SAXParseException {

		char ch;
		String name;

		// The following eats an endtag. Assumes '<' has been eaten.
		ch = getc();
		if (ch != '/')
			fatal("P-11", new Object[] { new Character(ch),
					Integer.toHexString(ch) });

		name = doName();

		do {
			ch = getc();
		} while (isWhite(ch));
		if (ch != '>') {
			fatal("P-08", new Object[] { name, new Character(ch),
					Integer.toHexString(ch) });
		}

		if (m_xmlMode && !stag.equals(name)) {
			fatal("P-09", new Object[] { stag, topLine() });
		}

		try {
			m_docHandler.endElement(name);
		} catch (Throwable e) {
			throw new SAXParseException("Exception in \"endElement()\": "
					+ e.toString(), m_locator);
		}

		eatWhitespace();
	}

	/**
	 * Eats the white space after an end tag or an empty-element tag. The root's tag may be the last
	 * thing in the input, so end of input here is not an error.
	 */
	protected void eatWhitespace() throws IOException {

		char ch;

		try {
			// Eat whitespace
			do {
				ch = getc();
			} while (isWhite(ch));
			pushc(ch);
		} catch (EOFException e) {
			;
		}
	}

	/**
	 * Collects the characters that isValidName accepts and pushes back the first other one.
	 * Returns null rather than an empty string when none were read. Example: for "item id=" it
	 * returns "item" and leaves the space pending.
	 */
	protected String doName() throws IOException {

		char ch;
		StringBuffer name = new StringBuffer(MAXSYMBOLSIZE);

		for (ch = getc(); isValidName(ch); ch = getc()) {
			name.append(ch);
		}
		pushc(ch);

		if (name.length() == 0)
			return null;
		return name.toString();
	}

	// Character helpers
	protected boolean isValidName(char ch) {
		// Accepts only ASCII letters, digits and ". - _ :", with no separate rule for the first
		// character, so "1a" counts as a name here.
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z')
				|| (ch >= '0' && ch <= '9') || (ch == '.') || (ch == '-')
				|| (ch == '_') || (ch == ':');
	}

	protected boolean isWhite(char ch) {
		return (ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r');
	}

	/**
	 * Resets position, pushback and the construct stack; called by the constructor and again at
	 * the start of every parse.
	 */
	protected void initialize() {

		m_lineNumber = 1;
		m_columnNumber = 0;
		m_pushc = -1;
		m_start = -1;
		// The handler keeps the locator it was given, so a second parse resets that same one.
		if (m_locator == null)
			m_locator = new LocatorImpl();
		m_locator.setLineNumber(m_lineNumber);
		m_locator.setColumnNumber(m_columnNumber);
	}

	/**
	 * Returns the next character without consuming it; a pending pushback is returned and kept.
	 */
	protected char peekc() throws EOFException, IOException {

		char c = getc();
		pushc(c);
		return c;
	}

	/**
	 * The pushed-back character is served first, and only fresh bytes move the locator, so
	 * re-reading a pushed-back '\n' does not count the line twice. Each byte becomes one char with
	 * no charset decoding. A '\r' is dropped by reading the next byte in its place: "a\r\nb"
	 * yields 'a', '\n', 'b', with the line raised once at '\n' and the column reset to 0.
	 */
	protected char getc() throws EOFException, IOException {

		// Get a character
		int c = m_pushc;
		m_pushc = -1;
		if (c == -1) {
			c = m_in.read();
			// End of input is signalled only by EOFException; callers catch it where the end is
			// legal.
			if (c == -1)
				throw new EOFException();
			m_locator.setColumnNumber(++m_columnNumber);
			if (c == '\r' ) {
				// Strip out CR's
				c = getc();
			} else if (c == '\n') {
				m_locator.setLineNumber(++m_lineNumber);
				m_columnNumber = 0;
				m_locator.setColumnNumber(m_columnNumber);
			}
		}
		return (char) c;
	}

	protected void pushc(char c) {

		if (c != -1)
			m_pushc = c;
	}

	/**
	 * Pushes a construct name with the line and column where it began, for use in error messages.
	 * Once 100 entries are open, each deeper one overwrites the last slot instead of growing the
	 * stack.
	 */
	protected void startToken(String token) {

		if (++m_start >= 100)
			m_start--;
		m_startToken[m_start] = new String(token);
		m_startLine[m_start] = new Integer(m_lineNumber);
		m_startCol[m_start] = new Integer(m_columnNumber);
	}

	/**
	 * Pops one entry; popping an empty stack leaves it empty.
	 */
	protected void stopToken() {

		--m_start;
		if (m_start < 0)
			m_start = -1;
	}

	/**
	 * The three top accessors give "???" or 0 when the stack is empty.
	 */
	protected String topToken() {

		return ((m_start < 0) ? "???" : m_startToken[m_start]);
	}

	protected Integer topLine() {

		return ((m_start < 0) ? new Integer(0) : m_startLine[m_start]);
	}

	protected Integer topColumn() {

		return ((m_start < 0) ? new Integer(0) : m_startCol[m_start]);
	}

	protected void fatal(String msgKey) throws SAXParseException {

		fatal(msgKey, null);
	}

	protected void fatal(String msgKey, Object[] args)
			throws SAXParseException {

		throw new SAXParseException(getMessage("E-00", new Object[] {
				new Integer(m_lineNumber), new Integer(m_columnNumber),
				getMessage(msgKey, args) }), m_locator);
	}

	/**
	 * The catalog is loaded on first use. An unknown key still yields a message naming the key,
	 * which then goes through MessageFormat like any pattern.
	 */
	protected String getMessage(String msgKey, Object[] args) {

		if (m_catalog == null) {
			initCatalog();
		}

		// Look up specified key in the catalog
		String s = (String) m_catalog.get(msgKey);
		if (s == null)
			s = "Error: " + msgKey + ", (no catalog entry for this error)";

		// Format and substitute parameters
		MessageFormat f = new MessageFormat(s);
		return f.format(args);
	}

	/**
	 * In defaultCatalog, keys and patterns alternate, and a null ends the list. If the system
	 * property names a file, that file is read as Properties and replaces the built-ins entirely,
	 * so a key missing from it gets the "no catalog entry" text.
	 */
	protected void initCatalog() {

		String[] defaultCatalog = { "E-00",
				"[l={0,number},c={1,number}]: {2}", "P-00",
				"{0}: Fatal error at line {1,number}, column {2,number}",
				"P-01",
				"Exception: {0} in processing \"{1}\" from line {2,number}, column {3,number}",
				"P-02",
				"Interface \"DocumentHandler\" must be set before calling parse()",
				"P-03", "Looking for \"{0}\", found \"{1}\" (0x{2})", "P-04",
				"No input source provided",
				"P-05",
				"Invalid comment from line {0,number}, column {1,number}",
				"P-06",
				"Unexpected EOF encountered in comment from line {0,number}, column {1,number}",
				"P-07", "Expected matching </{0}> from line {1,number}",
				"P-08",
				"End tag {0} must terminate with \">\" instead of \"{1}\" (0x{2})",
				"P-09",
				"Expected </{0}> to terminate tag from line {1,number}",
				"P-10", "Invalid STag at line {0,number}", "P-11",
				"End tag must start with \"/\" instead of \"{0}\" (0x{1})",
				"P-12", "Expected an attribute name or \">\" after \"{0}\" ",
				"P-13", "Expected \"=\" after attribute \"{0}\" ",
				"P-14",
				"Attribute value following \"{0}\" must be quoted",
				"P-15",
				"Unexpected EOF encountered while skipping XML directive from line {0,number}, column {1,number}",
				"P-16",
				"Missing starting tag while parsing \"{0}\" from line {1,number}",
				"P-17", "Unexpected EOF encountered ", null };

		// Create the catalog
		m_catalog = new Properties();

		// Use the default catalog unless one is specified
		String catalogFile = System.getProperty("com.hp.sanmgr.xml.CATALOG");
		if (catalogFile == null || catalogFile.trim().equals("")) {
			for (int i = 0; defaultCatalog[i] != null; i += 2)
				m_catalog.put(defaultCatalog[i], defaultCatalog[i + 1]);
			return;
		}

		// Load the specified catalog
		try (FileInputStream in = new FileInputStream(catalogFile)) {
			m_catalog.load(in);
		} catch (Exception e) {
			System.err.println("Cannot load catalog \"" + catalogFile + "\" "
					+ e.toString());
			// A catalog that cannot be loaded is reported, and the built-in messages are used.
			for (int i = 0; defaultCatalog[i] != null; i += 2)
				m_catalog.put(defaultCatalog[i], defaultCatalog[i + 1]);
		}
	}
}
