/*
 * Parses one XML string into an XmlElement. The element takes the first tag's name and attributes,
 * then either a GeoLocation built from geoloc-namespace children or the text gathered from the
 * rest of the document. Events are read until the document ends, so nested tags are flattened into
 * that single text.
 */
package com.microsoft.azure.engagement.service;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class ElementParser {
	public static XmlElement parse(final String xml) throws IOException,
			XmlPullParserException {
		final XmlPullParser parser = XmlParserProvider.getFactory()
				.newPullParser();
		parser.setInput(new StringReader(xml));
		// This skips any leading whitespace to reach the root start tag.
		parser.nextTag();
		final XmlElement element = new XmlElement(parser.getName());
		for (int i = 0; i < parser.getAttributeCount(); ++i) {
			element.setAttribute(parser.getAttributeName(i),
					parser.getAttributeValue(i));
		}
		final StringBuilder builder = new StringBuilder();
		boolean wrapText = false;
		GeoLocation geoloc = null;
		while (true) {
			final int type = parser.next();
			if (type == XmlPullParser.END_DOCUMENT) {
				break;
			}
			if (type == XmlPullParser.START_TAG) {
				if ("x".equals(parser.getName())) {
					// Any "x" tag anywhere marks the text as wrapped, matching what
					// XmlElement.serialize writes.
					wrapText = true;
				} else if ("http://jabber.org/protocol/geoloc"
						.equals(parser.getNamespace())) {
					if ("geoloc".equals(parser.getName())) {
						geoloc = new GeoLocation();
					} else if ("countrycode".equals(parser.getName())) {
						geoloc.setCountryCode(parser.nextText());
					} else if ("region".equals(parser.getName())) {
						geoloc.setRegion(parser.nextText());
					} else if ("locality".equals(parser.getName())) {
						geoloc.setLocality(parser.nextText());
					}
				}
			} else if (type == XmlPullParser.TEXT) {
				// All text events are joined, including whitespace between tags. nextText above
				// consumes the geoloc children's text, so that text never reaches the builder.
				builder.append(parser.getText());
			}
		}
		// A geoloc wins over text. Text made only of whitespace still counts, while no text at all
		// leaves the element without any.
		if (geoloc != null) {
			element.setGeoloc(geoloc);
		} else if (builder.length() > 0) {
			element.setText(builder.toString(), wrapText);
		}
		return element;
	}
}
