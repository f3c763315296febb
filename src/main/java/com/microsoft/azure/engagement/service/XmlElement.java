/*
 * One element in the log namespace, holding trimmed attributes and either text or a GeoLocation.
 * serialize writes whichever of the two is set, and ElementParser builds instances back from XML.
 */
package com.microsoft.azure.engagement.service;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public final class XmlElement extends XmlNode {
	private final Map<String, String> attributes;
	private final String tagName;
	private String text;
	private boolean wrapText;
	private GeoLocation geoloc;
	/**
	 * Stored only, and never written by serialize.
	 */
	private Long sequence;

	public XmlElement(final String tagName) {
		this.attributes = new HashMap<>();
		this.tagName = tagName;
	}

	public final String getAttribute(final String name) {
		return this.attributes.get(name);
	}

	public final void setAttribute(final String name, final String value) {
		if (value == null) {
			this.attributes.remove(name);
		} else {
			// Values are stored trimmed; for example, "  42 " is kept as "42". A null value
			// removes the attribute, while a value of only whitespace throws.
			final String s = value.trim();
			if (s.length() <= 0) {
				throw new IllegalArgumentException(
						"Whitespace only value is not allowed.");
			}
			this.attributes.put(name, s);
		}
	}

	public final void setText(final String text, final boolean wrap) {
		this.text = text;
		this.wrapText = wrap;
		// Text and geoloc are mutually exclusive, and setting either one clears the other.
		this.geoloc = null;
	}

	public final void setGeoloc(final GeoLocation geoloc) {
		this.setText(null, false);
		this.geoloc = geoloc;
	}

	public final Long getSequence() {
		return this.sequence;
	}

	public final void setSequence(final Long sequence) {
		this.sequence = sequence;
	}

	public final String getTagName() {
		return this.tagName;
	}

	@Override
	public final void serialize(final XmlSerializer serializer) {
		try {
			serializer.setPrefix("", "urn:ubikod:ermin:0");
			serializer
					.startTag("urn:ubikod:ermin:0", this.tagName);
			// Attributes come out in HashMap order, not in the order they were set.
			for (Map.Entry<String, String> entry : this.attributes.entrySet()) {
				serializer.attribute(null, entry.getKey(), entry.getValue());
			}
			if (this.text != null) {
				serializer.text("\n");
				// With wrap set, the text is enclosed in an "x" tag. Either way it is framed by
				// newlines, which ElementParser keeps as part of the text.
				if (this.wrapText) {
					serializer.startTag(null, "x");
				}
				serializer.text(this.text);
				if (this.wrapText) {
					serializer.endTag(null, "x");
				}
				serializer.text("\n");
			} else if (this.geoloc != null) {
				this.geoloc.serialize(serializer);
			}
			serializer
					.endTag("urn:ubikod:ermin:0", this.tagName);
		} catch (final IOException e) {
			throw rethrow(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
