package com.microsoft.azure.engagement.service;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A node that writes itself with an XmlSerializer.
 */
public abstract class XmlNode {
    /**
     * Writes only the node's own tags; toXml neither starts a document nor adds a declaration.
     */
    protected abstract void serialize(XmlSerializer serializer);

    /**
     * The node as XML text, without an XML declaration.
     */
    public final String toXml() {
        try {
            XmlSerializer serializer = XmlParserProvider.getFactory().newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            serialize(serializer);
            // endDocument closes any open tags and flushes the serializer into the writer.
            serializer.endDocument();
            return writer.toString();
        } catch (IOException | XmlPullParserException e) {
            // Rethrown unchecked, so callers of toXml handle no checked exception.
            throw new RuntimeException(e);
        }
    }
}
