package weldanex.android;

import org.xmlpull.v1.XmlPullParser;

/**
 * Passes each XmlPullParser call to the parser it wraps.
 */
public class XmlPullParserWrapper extends com.android.internal.util.XmlPullParserWrapper {

	public XmlPullParserWrapper(XmlPullParser parser) {
		super(parser);
	}
}
