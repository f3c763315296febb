/*
 * Round-trips elements through toXml and ElementParser.parse: an event with an attribute and
 * escaped text, a location holding a GeoLocation, and a log holding both. It pins exact serialized
 * forms, including the ermin namespace on top-level elements and the geoloc namespace on the
 * nested element, and shows where parsing is not an exact inverse.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlTest {
    @Test
    public void elementsSerializeAndParseBack() throws Exception {
        XmlElement event = new XmlElement("event");
        // The padded value is written as launch, so the attribute is trimmed on output.
        event.setAttribute("name", " launch ");
        // The text is written inside an <x> child, with < escaped as &lt;.
        event.setText("a < b", true);
        XmlElement location = new XmlElement("location");
        GeoLocation geoloc = new GeoLocation();
        geoloc.setCountryCode("FR");
        geoloc.setLocality("Paris");
        location.setGeoloc(geoloc);
        LogElement log = new LogElement();
        log.getEntries().add(event);
        log.getEntries().add(location);

        String eventXml = event.toXml();
        assertEquals("<event name=\"launch\" xmlns=\"urn:ubikod:ermin:0\">\n<x>a &lt; b</x>\n</event>", eventXml);
        XmlElement parsedEvent = ElementParser.parse(eventXml);
        assertEquals("event", parsedEvent.getTagName());
        assertEquals("launch", parsedEvent.getAttribute("name"));
        // the parser keeps the newlines around the text, and the <x> wrapper
        assertEquals("<event name=\"launch\" xmlns=\"urn:ubikod:ermin:0\">\n<x>\na &lt; b\n</x>\n</event>", parsedEvent.toXml());

        String locationXml = location.toXml();
        assertTrue(locationXml, locationXml.contains("<geoloc xmlns=\"http://jabber.org/protocol/geoloc\">\n<countrycode>FR</countrycode>\n<locality>Paris</locality>"));
        // Unlike the event, a location survives parse and toXml unchanged.
        assertEquals(locationXml, ElementParser.parse(locationXml).toXml());

        String logXml = log.toXml();
        assertTrue(logXml, logXml.startsWith("<log xmlns=\"urn:ubikod:ermin:0\">\n<event"));
        assertTrue(logXml, logXml.endsWith("</location>\n</log>"));
        // Only the root tag name of the parsed log is checked.
        assertEquals("log", ElementParser.parse(logXml).getTagName());
    }
}
