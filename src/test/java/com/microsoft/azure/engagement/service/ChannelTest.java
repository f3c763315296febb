/*
 * Checks SpoolingChannel through a running EngagementService and the test backend. Each test
 * drives the channel, waits on the main looper, and then asserts on what the backend received, the
 * spool table, the preferences, the broadcasts and the channel's state name. Together the tests
 * cover sending and deleting rows, spooling before a connection string, losing and regaining the
 * network, throttling, push tokens and settings. They also cover release, oversized messages and
 * refusals from the backend.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.microsoft.azure.engagement.EngagementNativePushToken;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.w3c.dom.Element;

public class ChannelTest extends BackendTestBase {
    private static final String APPID_GOT = "com.microsoft.azure.engagement.intent.action.APPID_GOT";
    private static final String MESSAGE = "com.microsoft.azure.engagement.intent.action.MESSAGE";

    private List<String> received() {
        // Copied while holding the monitor of the entries list, the lock this test shares with the
        // backend for that list.
        synchronized (backend.entries) {
            return backend.entries.stream().map(e -> e.getAttribute("name")).collect(Collectors.toList());
        }
    }

    private String state() {
        return channel.state.toString();
    }

    @Test
    public void sendsBatchAndDeletesRowsOnlyAfterSuccess() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        assertEquals("Enabled", state());

        channel.send(event("launch"));
        // The row is written before send returns, and it is removed only after the backend answers
        // 200.
        assertEquals(1, spooled());
        await(() -> spooled() == 0);

        Element entry = backend.entries.get(0);
        assertEquals("urn:ubikod:ermin:0", entry.getNamespaceURI());
        assertEquals("launch", entry.getAttribute("name"));
        // The channel adds toffset; the event was built with only a name.
        assertFalse(entry.getAttribute("toffset").isEmpty());
        assertEquals(List.of("POST /log 200"), backend.requests);
    }

    @Test
    public void uninitSpoolsUntilConnectionStringThenEnableReplaysEverything() throws Exception {
        startService((String) null);
        channel.send(event("a"));
        channel.send(event("b"));
        channel.setPushToken(new EngagementNativePushToken("token-1", EngagementNativePushToken.Type.GCM));
        channel.storeSetting("welcome");
        // Without a connection string nothing is sent: the events wait in the spool, and the token
        // and setting wait in the preferences.
        assertEquals("Uninit", state());

        channel.setConnectionString(new ConnectionString(connectionString(APP_ID, KEY_SECRET)));
        await(() -> spooled() == 0 && preferences().getAll().isEmpty());

        assertEquals("Enabled", state());
        assertEquals(List.of("a", "b"), received());
        // One request for the two events together, one for the push token and one for the setting.
        assertEquals(3, backend.requests.size());
        assertTrue(backend.requests.contains("POST /log 200"));
        assertEquals("token-1", backend.tokens.get(0).get("token"));
        assertEquals(APP_ID, broadcasts(APPID_GOT).get(0).getStringExtra("appId"));
        assertEquals("welcome", broadcasts(MESSAGE).get(0).getStringExtra("id"));
    }

    @Test
    public void networkLossDropsTheRequestInFlightAndKeepsRowsForTheNextEnable() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        channel.send(event("a"));
        // Disabling drops the request in flight, so row a stays and is sent again later.
        channel.setEnabled(false);
        assertEquals("Disconnected", state());
        channel.send(event("b"));
        Thread.sleep(300);
        // The sleep and one looper pass let any late reply arrive, to show that it deletes
        // nothing.
        await(() -> true);
        assertEquals(2, spooled());

        channel.setEnabled(true);
        await(() -> spooled() == 0);
        List<String> received = received();
        // Only the last two are checked, since the dropped request for a may also have reached the
        // backend.
        assertEquals(List.of("a", "b"), received.subList(received.size() - 2, received.size()));
    }

    @Test
    public void throttlingSendsWhatWaitsFromTheScheduledFlush() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        channel.send(event("a"));
        await(() -> spooled() == 0);

        channel.setRetryDelay(5000);
        channel.send(event("b"));
        Thread.sleep(300);
        // After 4900 ms of looper time b still waits. The last 100 ms reach the 5000 ms delay, and
        // the flush sends it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(List.of("a"), received());
        assertEquals(1, spooled());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> spooled() == 0);
        assertEquals(List.of("a", "b"), received());
    }

    @Test
    public void pushTokenIsRegisteredAndClearedOnSuccess() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        channel.setPushToken(new EngagementNativePushToken("token-1", EngagementNativePushToken.Type.ADM));
        // The token is kept in the preferences until the backend accepts it, and is then removed.
        assertEquals("token-1", preferences().getString("token.value", null));

        await(() -> !preferences().contains("token.value"));
        assertEquals("ADM", backend.tokens.get(0).get("type"));
        assertEquals("token-1", backend.tokens.get(0).get("token"));
    }

    @Test
    public void settingIsBroadcastAndA404IsIgnored() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        channel.storeSetting("welcome");
        channel.storeSetting("missing");
        assertTrue(preferences().contains("welcome"));

        // A 404 for missing is not an error: it is still broadcast without a payload, its
        // preference entry is removed and the channel stays Enabled.
        await(() -> preferences().getAll().isEmpty() && broadcasts(MESSAGE).size() == 2);
        assertEquals("Enabled", state());
        for (Intent intent : broadcasts(MESSAGE)) {
            assertEquals("dlc", intent.getStringExtra("type"));
            if ("welcome".equals(intent.getStringExtra("id"))) {
                assertTrue(intent.getStringExtra("payload").contains("\"title\":\"Welcome\""));
            } else {
                assertEquals("missing", intent.getStringExtra("id"));
                assertNull(intent.getStringExtra("payload"));
            }
        }
    }

    @Test
    public void broadcastsTheAppId() {
        startService(connectionString(APP_ID, KEY_SECRET));
        // Counted first, because the service may already have sent one when it started.
        int before = broadcasts(APPID_GOT).size();
        channel.broadcastAppId();
        List<Intent> intents = broadcasts(APPID_GOT);
        assertEquals(before + 1, intents.size());
        assertEquals(APP_ID, intents.get(before).getStringExtra("appId"));
    }

    @Test
    public void releaseSendsWhatWaitsAndStopsTheServiceOnceNothingIsLeft() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        channel.send(event("a"));
        // the batch in flight is not sent again
        channel.release();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // The service stops itself once the reply to the pending batch arrives.
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, spooled());
        assertEquals(List.of("POST /log 200"), backend.requests);

        // what waits for a throttled flush is sent at once
        channel.setRetryDelay(5000);
        channel.send(event("b"));
        // await runs only tasks that are already due, so b being sent without idleFor shows that
        // release flushed it at once rather than after the 5000 ms delay.
        channel.release();
        await(() -> spooled() == 0);
        assertEquals(List.of("a", "b"), received());
    }

    @Test
    public void aMessageThatFillsABatchAloneIsStillSent() throws Exception {
        XmlElement big = event("x");
        // The new name replaces the one-character x, so the event's XML becomes 65535 characters
        // long.
        big.setAttribute("name", "x".repeat(65536 - big.toXml().length()));
        startService((String) null);
        channel.send(big);
        // replayed by enable, then sent after that batch's reply
        channel.setConnectionString(new ConnectionString(connectionString(APP_ID, KEY_SECRET)));
        channel.send(big);
        await(() -> spooled() == 0);
        // Each copy went alone in its own request.
        assertEquals(List.of("POST /log 200", "POST /log 200"), backend.requests);
        assertEquals(2, received().size());
    }

    @Test
    public void goneAppWipesDataAndHardDisables() throws Exception {
        startService(connectionString("other-app", KEY_SECRET));
        channel.send(event("a"));
        await(() -> "HardDisabled".equals(state()));
        // A 410 reply wipes the spool, leaves the channel HardDisabled and stops the service.
        assertEquals(List.of("POST /log 410"), backend.requests);
        assertEquals(0, spooled());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void refusedKeySoftDisablesUntilANewConnectionString() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        // a changed connection string restarts the channel through Uninit with the new key
        channel.setConnectionString(new ConnectionString(connectionString(APP_ID, "wrong")));
        assertEquals("Enabled", state());
        channel.send(event("a"));
        await(() -> "SoftDisabled".equals(state()));
        assertEquals(List.of("POST /log 401"), backend.requests);
        // A 401 keeps the row, and SoftDisabled lasts until a connection string is set again.
        assertEquals(1, spooled());

        channel.setConnectionString(new ConnectionString(connectionString(APP_ID, KEY_SECRET)));
        await(() -> spooled() == 0);
        assertEquals("Enabled", state());
        assertEquals(List.of("a"), received());
    }

    @Test
    public void closeKillsTheChannel() throws Exception {
        startService(connectionString(APP_ID, KEY_SECRET));
        controller.destroy();
        assertEquals("Killed", state());
        channel.send(event("a"));
        // Once closed, the channel is Killed and writes nothing new.
        assertEquals(0, spooled());
    }
}
