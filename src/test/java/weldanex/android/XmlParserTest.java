/*
 * Tests XmlParser on UTF-8 documents held in memory. goIntoTag moves to the next element with a
 * given name and gives its text. parseItem reads the next element with a given name into a map
 * from child name to text, and gives null when none is left. setDecodeEntity(true) also turns
 * entities left in the text into characters.
 */
package weldanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	private static XmlParser parser(String xml) throws Exception {
		return new XmlParser(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsTheItemsOfADocument() throws Exception {
		XmlParser p = parser("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss><channel><title>News</title>"
				+ "<item><title>Caf\u00e9 opens</title><link>http://example.com/1</link></item>"
				+ "<item><title>Second</title><link>http://example.com/2</link></item></channel></rss>");
		// Finds the channel's title first; the items after it are then read in order.
		assertEquals("News", p.goIntoTag("title"));
		HashMap<String, String> first = p.parseItem("item");
		assertEquals("Caf\u00e9 opens", first.get("title"));
		assertEquals("http://example.com/1", first.get("link"));
		assertEquals("Second", p.parseItem("item").get("title"));
		// No third item is left, so parseItem gives null.
		assertNull(p.parseItem("item"));
		p.close();
	}

	@Test
	public void decodesEscapedEntitiesOnlyWhenAsked() throws Exception {
		// &amp;lt; parses to the text &lt;, so these entities are still there after parsing;
		// decoding turns &lt;i&gt;&#65; into <i>A, and without it they stay as they are.
		String xml = "<?xml version='1.0' encoding='UTF-8'?><a><b>&amp;lt;i&amp;gt;&amp;#65;</b><b>&amp;lt;i&amp;gt;</b></a>";
		XmlParser p = parser(xml);
		p.setDecodeEntity(true);
		assertEquals("<i>A", p.goIntoTag("b"));
		p = parser(xml);
		assertEquals("&lt;i&gt;&#65;", p.goIntoTag("b"));
	}

	@Test
	public void decodesReferencesToADollarAndABackslash() throws Exception {
		// &#36; and &#92; must decode to a plain $ and a plain backslash, giving $5, a space, a
		// backslash and n.
		XmlParser p = parser("<?xml version='1.0' encoding='UTF-8'?><a><b>&amp;#36;5 &amp;#92;n</b></a>");
		p.setDecodeEntity(true);
		assertEquals("$5 \\n", p.goIntoTag("b"));
	}

	@Test
	public void aDocumentWithoutDeclarationIsReadFromItsRoot() throws Exception {
		// With no declaration, the first parseItem can match the root element itself.
		assertEquals("x", parser("<a><b>x</b></a>").parseItem("a").get("b"));
	}

	@Test
	public void aDocumentWithoutDeclarationReadInAGivenEncodingGivesNullForEmptyTags() throws Exception {
		// Uses the constructor that takes an encoding. An empty element such as <b/> maps to null,
		// not to an empty string, and a name that never occurs gives null from goIntoTag.
		XmlParser p = new XmlParser(new ByteArrayInputStream("<a><b/><c>x</c></a>".getBytes("UTF-8")), "UTF-8");
		HashMap<String, String> a = p.parseItem("a");
		assertNull(a.get("b"));
		assertEquals("x", a.get("c"));
		assertNull(p.goIntoTag("missing"));
	}
}
