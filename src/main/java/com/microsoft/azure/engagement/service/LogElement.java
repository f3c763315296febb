/*
 * Collects XmlElement entries and writes them inside a single log root element in the log
 * namespace. Each entry is followed by a newline.
 */
package com.microsoft.azure.engagement.service;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

public final class LogElement extends XmlNode {
  private final List<XmlElement> entries;

  public final List<XmlElement> getEntries() {
    // Returns the live list itself, so callers add entries by changing it directly.
    return this.entries;
  }

  @Override
  protected final void serialize(final XmlSerializer serializer) {
    try {
      serializer.setPrefix("", "urn:ubikod:ermin:0");
      serializer.startTag("urn:ubikod:ermin:0", "log");
      serializer.text("\n");
      for (XmlElement entry : this.entries) {
        // Each entry writes its own tag in the same namespace, so entries need no prefix of their
        // own.
        entry.serialize(serializer);
        serializer.text("\n");
      }
      
      serializer.endTag("urn:ubikod:ermin:0", "log");
    } catch (final IOException e) {
      throw rethrow(e);
    }
  }
  
  public LogElement() {
    this.entries = new LinkedList<>();
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
    throw (T) thrown;
  }
}
