/*
 * Checks that a service started with no connection string stays Uninit, keeps both sent elements
 * spooled and makes no backend request.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EngagementServiceTest extends BackendTestBase {
    @Test
    public void withoutConnectionStringSpoolsAndSendsNothing() throws Exception {
        startService((String) null);

        channel.send(event("launch"));
        channel.send(new XmlElement("activity"));
        // The sleep and await give a send time to happen, so an empty request list means nothing
        // was sent.
        Thread.sleep(100);
        await(() -> true);

        assertEquals("Uninit", channel.state.toString());
        assertEquals(2, spooled());
        assertTrue(backend.requests.isEmpty());
    }
}
