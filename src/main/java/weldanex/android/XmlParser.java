/*
 * Namespace-aware pull parser over an input stream, with helpers that walk forward to named
 * elements and read their text. The one-argument constructor buffers the input and reads the
 * encoding from the XML declaration before parsing starts. gotoTag and the goInto methods advance
 * the shared parser position. parseItem builds on them to collect one element's children into a
 * name-to-text map. Entity decoding, when switched on, changes what getText returns, and close
 * releases the stream.
 */
package weldanex.android;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser extends XmlPullParserWrapper implements Closeable {

	private boolean bDecodeEntity = false;
	private InputStream mInputStream;


	/**
	 * Reading the encoding looks at the input up to the first '>' and then steps back, so the
	 * parser starts at the beginning of the document.
	 */
	public XmlParser(InputStream input) throws XmlPullParserException, IOException {
		// Buffering provides the mark and reset the encoding probe needs, and the same buffered
		// stream is then parsed.
		this(input = new BufferedInputStream(input), getEncoding(input));
	}
	public XmlParser(InputStream input, String encoding) throws XmlPullParserException {
		super(getParser());
		setInput(input, encoding);
		mInputStream = input;
	}

	public void close() throws IOException {
		// Closes the stream given to setInput, which is the buffered wrapper when the one-argument
		// constructor was used.
		mInputStream.close();
	}

	private static XmlPullParser getParser() throws XmlPullParserException{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newPullParser();
	}
	public String getText(){
		String s = super.getText();
		if(bDecodeEntity){
			// Only &lt;, &gt; and decimal character references are decoded. For example, "&#65;"
			// becomes "A". Other entities stay as they are.
			s = s.replaceAll("&lt;", "<");
			s = s.replaceAll("&gt;", ">");
			Matcher m = Pattern.compile("&#(\\d+);").matcher(s);
			StringBuffer sb = new StringBuffer();
			while(m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(String.format("%c", Integer.parseInt(m.group(1)))));
			m.appendTail(sb);
			s = sb.toString();
		}
		return s;
	}

	public boolean gotoTag(final String tagName) throws XmlPullParserException, IOException{
		// Scanning starts at the current event, so a parser already on a matching start tag stays
		// there and returns true; false means the document ended.
		int eventType = getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			if((eventType == XmlPullParser.START_TAG) && tagName.equals(getName()))
				return true;
			eventType = next();
		}
		return false;
	}
	public String goIntoTag(final String tagName) throws XmlPullParserException, IOException{
		int eventType = getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			if((eventType == XmlPullParser.START_TAG) && getName().equals(tagName))
				return nextText();
			eventType = next();
		}
		return null;
	}
	public String goIntoNextTag() throws XmlPullParserException, IOException{
		int eventType = getEventType();
		while(eventType != XmlPullParser.END_DOCUMENT){
			if(eventType == XmlPullParser.START_TAG)
				return nextText();
			eventType = next();
		}
		return null;
	}
	@Override
	public String nextText() throws XmlPullParserException, IOException {
		// Advances one event only: it returns the text and leaves the parser on it, or returns
		// null for an empty element such as <a/>.
		return (next() == TEXT) ? getText() : null;
	}
	public HashMap<String, String> parseItem(String tagName) throws XmlPullParserException, IOException{
		// The second lookup finds the parser already on the start tag and returns at once.
		return gotoTag(tagName) ? parseItem(tagName, null) : null;
	}
	public HashMap<String, String> parseItem(String tagName, OnParseTagListener listener) throws XmlPullParserException, IOException{
		if(!gotoTag(tagName)) return null;

		HashMap<String, String> values = new HashMap<String, String>();

		// Reads the text of each child element until the end tag of tagName. Example:
		// <item><title>A</title><id>7</id></item> gives {title=A, id=7}, and a repeated child name
		// keeps its last value.
		int eventType = next();
		while(eventType != XmlPullParser.END_DOCUMENT){
			if(eventType == XmlPullParser.START_TAG){
				String name = getName();
				// A listener that returns true has handled the tag itself, and nothing is stored
				// for it.
				if((listener == null) || !listener.onParseTag(this, name))
					values.put(name, goIntoNextTag());
			}
			else if((eventType == XmlPullParser.END_TAG) && tagName.equals(getName()))
				break;
			eventType = next();
		}

		return values;
	}
	public void setDecodeEntity(boolean b){
		bDecodeEntity = b;
	}


	static private String getEncoding(InputStream is) throws IOException{
		// The mark limit is large enough that reset works however long the first tag is.
		is.mark(Integer.MAX_VALUE);
		String sXml = getLine(is);
		is.reset();
		Matcher m;

		// Double quotes become single so one pattern covers both quoting styles. Example:
		// encoding="UTF-8" becomes encoding='UTF-8' and yields UTF-8.
		sXml = sXml.replace('"', '\'');

		m = Pattern.compile("encoding *= *'([^']*)'").matcher(sXml);
		m.find();
		// With no match, group throws IllegalStateException and null is returned, which leaves the
		// pull parser to detect the encoding itself.
		try{
			return m.group(1);
		} catch (IllegalStateException e){
		}

		return null;
	}
	static private String getLine(InputStream is) throws IOException {
		// Reads one byte at a time, taking each as a character, and stops after the first '>' or
		// at the end of the stream.
		String s = "";

		int r = 0;
		while (r >= 0) {
			r = is.read();
			s += (char) r;
			if (r == '>')
				break;
		}

		return s;
	}

	/**
	 * Return true after handling the tag, for example by reading its nested content; false lets
	 * parseItem store the tag's text.
	 */
	public interface OnParseTagListener {
		boolean onParseTag(XmlParser parser, String name) throws XmlPullParserException, IOException;
	}
}
