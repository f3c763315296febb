/*
 * Holds a country code, region and locality, and writes them as a geoloc element in the geoloc
 * namespace. XmlElement embeds it in place of text, and ElementParser rebuilds it when parsing.
 */
package com.microsoft.azure.engagement.service;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public final class GeoLocation extends XmlNode {
	private String countryCode;
	private String locality;
	private String region;

	public final String getCountryCode() {
		return this.countryCode;
	}

	public final void setCountryCode(final String countryCode) {
		this.countryCode = countryCode;
	}

	public final String getLocality() {
		return this.locality;
	}

	public final void setLocality(final String locality) {
		this.locality = locality;
	}

	public final String getRegion() {
		return this.region;
	}

	public final void setRegion(final String region) {
		this.region = region;
	}

	/**
	 * The geoloc element and each child written are wrapped in newlines. A null field produces no
	 * child tag at all.
	 */
	@Override
	public final void serialize(final XmlSerializer serializer) {
		try {
			serializer.text("\n");
			serializer.setPrefix("", "http://jabber.org/protocol/geoloc");
			serializer.startTag("http://jabber.org/protocol/geoloc",
					"geoloc");
			serializer.text("\n");
			writeTag(serializer, "countrycode", this.countryCode);
			writeTag(serializer, "region", this.region);
			writeTag(serializer, "locality", this.locality);
			serializer.text("\n");
			serializer
					.endTag("http://jabber.org/protocol/geoloc",
							"geoloc");
			serializer.text("\n");
		} catch (final IOException e) {
			throw rethrow(e);
		}
	}

	private static void writeTag(final XmlSerializer serializer,
			final String name, final String text) throws IOException {
		if (text != null) {
			serializer.startTag(null, name);
			serializer.text(text);
			serializer.endTag(null, name);
			serializer.text("\n");
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// Erasure makes the cast to T a no-op, so the original checked exception propagates. The
		// RuntimeException return type only lets callers write "throw rethrow(e)".
		throw (T) thrown;
	}
}
