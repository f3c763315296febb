/*
 * Drives ApiClient directly against the test backend. A request that cannot reach the backend is
 * retried after a delay on the main looper, and a refused key is reported without a retry.
 * close(true) fails and cancels what is pending, and the country lookup returns the backend's
 * answer.
 */
package com.microsoft.azure.engagement.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ApiClientTest extends BackendTestBase {
    private final List<ApiClient.Response> responses = new ArrayList<>();

    private ApiClient client(String keySecret) {
        ApiClient client = new ApiClient();
        client.setAppId(APP_ID);
        client.setConfig(new ConnectionString(connectionString(APP_ID, keySecret)));
        return client;
    }

    /**
     * Stops the stand-in, then has the client fail once to reach it, so that a retry waits.
     */
    private ApiClient failToReachBackend() throws InterruptedException {
        ApiClient client = client(KEY_SECRET);
        backend.stop();
        client.fetchMessage("welcome", responses::add);
        // A future task time on the main looper shows that the retry is waiting. await's idle()
        // runs only tasks that are due now, so the retry does not fire during it.
        await(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        return client;
    }

    @Test
    public void retriesALostConnectionAfterTheDelayButNotARefusal() throws Exception {
        int port = backend.getPort();
        failToReachBackend();
        assertTrue(responses.isEmpty());
        startBackend(port);

        // 29 s of looper time is not enough for the retry. The sleep gives a request, had one been
        // made on another thread, time to reach the backend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        Thread.sleep(200);
        assertTrue(backend.requests.isEmpty());
        // 31 s more, 60 s in all, lets the retry run against the backend restarted on the same
        // port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        await(() -> responses.size() == 1);
        assertEquals(200, responses.get(0).statusCode);
        assertEquals("Welcome", responses.get(0).json.getString("title"));

        client("wrong").fetchMessage("welcome", responses::add);
        await(() -> responses.size() == 2);
        assertEquals(401, responses.get(1).statusCode);
        assertTrue(responses.get(1).error != null);
        // One request comes from the retry, and one was refused with 401 and not repeated.
        assertEquals(2, backend.requests.size());
    }

    @Test
    public void closeWithCleanupFailsWhatWasPending() throws Exception {
        int port = backend.getPort();
        ApiClient client = failToReachBackend();
        // The pending request is failed at once, before close returns, with status 0 and an
        // IllegalStateException.
        client.close(true);
        assertEquals(1, responses.size());
        assertEquals(0, responses.get(0).statusCode);
        assertTrue(responses.get(0).error instanceof IllegalStateException);

        startBackend(port);
        // Two hours of looper time show that the scheduled retry was cancelled too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
        Thread.sleep(200);
        assertTrue(backend.requests.isEmpty());
    }

    @Test
    public void fetchesTheCountryOfThisAddress() throws Exception {
        client(KEY_SECRET).fetchIpToCountry(responses::add);
        await(() -> responses.size() == 1);
        assertNull(responses.get(0).error);
        assertEquals("FR", responses.get(0).json.getString("countrycode"));
    }
}
