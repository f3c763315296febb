package com.microsoft.azure.engagement.service;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The namespace-aware factory of the parsers and serializers that the XML nodes use.
 */
public final class XmlParserProvider {
    private static XmlPullParserFactory factory;

    private XmlParserProvider() {
    }

    /**
     * Made on first use and then shared; synchronized so concurrent first calls create one
     * factory.
     */
    public static synchronized XmlPullParserFactory getFactory() throws XmlPullParserException {
        if (factory == null) {
            factory = XmlPullParserFactory.newInstance();
            // Set before any parser is made, because parsers take the factory's features when they
            // are created.
            factory.setNamespaceAware(true);
        }
        return factory;
    }
}
