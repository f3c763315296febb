/*
 * Sends requests to the configured endpoint over HTTP in the background and hands each final
 * result to a Callback. Each public send method calls enqueue, which records a PendingRequest in
 * pendingRequests and starts it. An AsyncTask runs sendRequest off the caller's thread, and
 * onPostExecute either schedules a retry on HANDLER or removes the request and calls its callback.
 * setAppId and setConfig must be called before any send, because sendRequest reads the endpoint
 * and credentials from them. close stops every pending request at once.
 */
package com.microsoft.azure.engagement.service;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import com.microsoft.azure.engagement.EngagementNativePushToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
	public enum HttpMethod {
		GET, POST,
	}

	/**
	 * The constructors fill exactly one of json, body or error. statusCode is -1 when the INTERNET
	 * permission is refused, and 0 when no HTTP status could be read.
	 */
	public static final class Response {
		public int statusCode;
		public JSONObject json;
		public String body;
		public Exception error;

		public Response(final int statusCode, final String body) {
			this.statusCode = statusCode;
			this.body = body;
		}

		public Response(final int statusCode, final JSONObject json) {
			this.statusCode = statusCode;
			this.json = json;
		}

		public Response(final int statusCode, final Exception error) {
			this.statusCode = statusCode;
			this.error = error;
		}

		/**
		 * This is true only for a failed call whose status was 410. A 410 body read without an
		 * exception leaves error null.
		 */
		public final boolean isGone() {
			return error != null && statusCode == HttpURLConnection.HTTP_GONE;
		}
	}

	/**
	 * Called once per request: after its final attempt from onPostExecute, or from close(true).
	 */
	public interface Callback {
		void onResponse(Response response);
	}

	// ----------------------------------------------------------------------------------------------
	// Fields
	// ---

	private static final Random RANDOM = new Random();
	/**
	 * Retry runnables are posted here with a delay, and close removes them by identity.
	 */
	private static Handler HANDLER = AppContext.getMainHandler();
	private String appId;
	private ConnectionString config;
	/**
	 * Holds each request from enqueue until its callback runs or close clears it. PendingRequest
	 * keeps Object equality, so a request can never be a duplicate, and insertion order sets the
	 * order of close's callbacks.
	 */
	private final Set<PendingRequest> pendingRequests = new LinkedHashSet<>();
	private final EngagementLogger logger = new EngagementLogger();

	// ----------------------------------------------------------------------------------------------
	// Properties
	// ---

	public final void setAppId(final String appId) {
		this.appId = appId;
	}

	public final ConnectionString getConfig() {
		return this.config;
	}

	public final void setConfig(final ConnectionString config) {
		this.config = config;
	}

	// ----------------------------------------------------------------------------------------------
	// Methods
	// ---

	public final void close(final boolean cleanup) {
		// The callbacks are collected before the set is cleared and called only afterwards. This
		// stops a callback that enqueues again from changing the set mid-loop, and its new request
		// is not wiped.
		final List<Callback> callbacks = new ArrayList<>(this.pendingRequests
				.size());
		for (final PendingRequest pendingRequest : this.pendingRequests) {
			if (pendingRequest.task != null && !pendingRequest.task.isCancelled()) {
				// Cancelling an AsyncTask stops onPostExecute from running, so a cancelled request
				// neither retries nor reports.
				pendingRequest.task.cancel(true);
				pendingRequest.task = null;
			}
			if (pendingRequest.retryRunnable != null) {
				HANDLER.removeCallbacks(pendingRequest.retryRunnable);
				pendingRequest.retryRunnable = null;
			}
			callbacks.add(pendingRequest.callback);
		}
		this.pendingRequests.clear();
		if (cleanup) {
			for (final Callback callback : callbacks) {
				callback.onResponse(new Response(0, new IllegalStateException(
						"closed")));
			}
		}
	}

	public final void fetchIpToCountry(final Callback callback) {
		// With no params, the GET URL ends in a bare "?".
		this.enqueue(HttpMethod.GET, null, "ip-to-country", callback, new String[0]);
	}

	public final void sendLog(final LogElement log, final Callback callback) {
		// A non-form POST sends params[0] verbatim as the body.
		this.enqueue(HttpMethod.POST, "application/xml", "log", callback,
				new String[] { log.toXml() });
	}

	public final void registerPushToken(final EngagementNativePushToken token, final Callback callback) {
		final String type = token.getType().toString();
		// These form pairs encode as "type=<type>&token=<token>".
		this.enqueue(HttpMethod.POST, "application/x-www-form-urlencoded",
				"token", callback, "type", type, "token",
				token.getToken());
	}

	public final void sendRealtimeLocation(final JSONObject location, final long timeOffset, final Callback callback) {
		this.enqueue(HttpMethod.POST, "application/x-www-form-urlencoded", "rtloc",
				callback, "geoloc", location.toString(), "toffset",
				String.valueOf(timeOffset));
	}

	public final void fetchMessage(final String messageId, final Callback callback) {
		// The request becomes "message?id=<messageId>" with the id URL-encoded.
		this.enqueue(HttpMethod.GET, null, "message", callback, "id", messageId);
	}

	private void enqueue(final HttpMethod method, final String contentType,
			final String path, final Callback callback, final String... params) {
		final PendingRequest pendingRequest = new PendingRequest(method,
				contentType, path, callback, params);
		// The request is added before it starts, so close can cancel it even while its first
		// attempt is running.
		this.pendingRequests.add(pendingRequest);
		pendingRequest.execute();
	}

	private Response sendRequest(final HttpMethod method,
			final String contentType, final String path, final String... params) {
		HttpURLConnection connection = null;
		try {
			String url = this.config.getEndpoint();
			String protocol = (url.startsWith("http") ? "" : "https://");
			StringBuilder builder = new StringBuilder(protocol).append(url)
					.append("/").append(path);
			// GET carries the params in the query string. POST puts them in the body below.
			if (method == HttpMethod.GET) {
				builder.append("?");
				encodeParams(builder, params);
			}

			final URL u = new URL(builder.toString());
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(20000);
			connection.setRequestMethod(method.toString());
			connection.setRequestProperty("Content-Type", contentType);
			// The credentials take the form appId.keyId:keySecret. NO_WRAP keeps Base64 from
			// adding a line break, which would corrupt the header.
			final String creds = new StringBuilder(appId).append(".")
					.append(this.config.getKeyId()).append(":")
					.append(this.config.getKeySecret()).toString();
			connection.setRequestProperty("Authorization",
					"Basic "
							+ Base64.encodeToString(creds.getBytes("UTF-8"),
									Base64.NO_WRAP));
			if (method == HttpMethod.POST) {
				connection.setDoOutput(true);
				String postData = "";
				// Form posts encode key/value pairs. Every other content type sends the first
				// param raw.
				if ("application/x-www-form-urlencoded".equals(contentType)) {
					builder = new StringBuilder();
					encodeParams(builder, params);
					postData = builder.toString();
				} else {
					postData = params[0];
				}

				final byte[] postBytes = postData.getBytes("UTF-8");
				// The exact length is declared up front, so the body streams without being
				// buffered.
				connection.setFixedLengthStreamingMode(postBytes.length);
				final OutputStream out = connection.getOutputStream();
				out.write(postBytes);
				out.close();
			}

			final int statusCode = connection.getResponseCode();
			// For status codes of 400 and up, getInputStream throws IOException, so those replies
			// end in the IOException branch.
			final String responseString = readStream(connection, connection.getInputStream());
			final String responseContentType = connection
					.getHeaderField("Content-Type");
			// Only a JSON content type is parsed. Any other reply keeps the raw text in body.
			if (responseContentType != null
					&& responseContentType.startsWith("application/json")) {
				final JSONObject jsonResponse = new JSONObject(responseString);
				return new Response(statusCode, jsonResponse);
			}
			return new Response(statusCode, responseString);
		} catch (final SecurityException e) {
			logger.error("android.permission.INTERNET permission is missing or denied by a custom/rooted firmware");
			// -1 marks a permission problem, and onPostExecute never retries it.
			return new Response(-1, e);
		} catch (final JSONException e) {
			// A malformed JSON body gives status 0 with no error. This is not retried, and the
			// callback receives it.
			return new Response(0, (String) null);
		} catch (final IOException e) {
			// If the server answered, its real code is kept and its error stream is drained. If no
			// code can be read, the status is 0, which onPostExecute treats as retryable.
			if (connection != null) {
				try {
					final int code = connection.getResponseCode();
					readStream(connection, connection.getErrorStream());
					return new Response(code, e);
				} catch (Exception ignore) {
				}
			}
			return new Response(0, e);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Returns "" for a null stream.
	 */
	private static String readStream(final URLConnection connection,
			final InputStream stream) throws IOException {
		// A reply without a body has no error stream.
		if (stream == null) {
			return "";
		}
		// getContentLength returns -1 when the length is unknown, so the initial capacity never
		// drops below 16.
		int contentLength = connection.getContentLength();
		final StringBuilder builder = new StringBuilder(Math.max(
				contentLength, 16));
		final InputStreamReader in = new InputStreamReader(stream, "UTF-8");
		final char[] buffer = new char[1024];
		int c;
		while ((c = in.read(buffer)) > 0) {
			builder.append(buffer, 0, c);
		}
		return builder.toString();
	}

	private static void encodeParams(final StringBuilder builder,
			final String... params) throws UnsupportedEncodingException {
		// params must alternate key and value. For example, ("geoloc", "{..}", "toffset", "500")
		// gives "geoloc=%7B..%7D&toffset=500", and spaces become "+".
		int index = 0;
		while (index < params.length) {
			final String key = params[index++];
			final String value = params[index++];
			builder.append(URLEncoder.encode(key, "UTF-8"));
			builder.append("=");
			builder.append(URLEncoder.encode(value, "UTF-8"));
			// "&" goes only between pairs, never after the last one.
			if (index < params.length) {
				builder.append("&");
			}
		}
	}

	/**
	 * A request's inputs, plus its retry state. task is set while an attempt runs, retryRunnable
	 * while a retry waits, and retryDelayMillis carries the backoff from one attempt to the next.
	 */
	final class PendingRequest {
		final HttpMethod method;
		final String contentType;
		final String path;
		final Callback callback;
		final String[] params;
		AsyncTask<Void, Void, Response> task;
		Runnable retryRunnable;
		int retryDelayMillis;

		PendingRequest(final HttpMethod method,
				final String contentType, final String path,
				final Callback callback, final String... params) {
			this.method = method;
			this.contentType = contentType;
			this.path = path;
			this.callback = callback;
			this.params = params;
		}

		final void execute() {
			// Each attempt builds a new AsyncTask, because an AsyncTask instance can run only
			// once.
			PendingRequest.this.task = new AsyncTask<Void, Void, Response>() {
				@Override
				protected final Response doInBackground(final Void... unused) {
					return sendRequest(method, contentType, path, params);
				}

				@Override
				protected final void onPostExecute(final Response response) {
					final PendingRequest pendingRequest = PendingRequest.this;
					pendingRequest.task = null;

					boolean jitter = true;
					// Only failures with an error are retried, and status -1 never is. Status 0
					// (no response), 408 and 5xx are retried. Other 3xx and 4xx codes go straight
					// to the callback; for example, a 404 is reported and a 503 is retried.
					if (response.error != null
							&& response.statusCode != -1
							&& (response.statusCode < 300
									|| response.statusCode >= 500
									|| response.statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)) {
						// The first retry starts from 60000 ms. Later retries double the stored
						// delay, up to 3600000. If the stored delay already equals 3600000
						// exactly, jitter is skipped.
						if (pendingRequest.retryDelayMillis == 0) {
							pendingRequest.retryDelayMillis = 60000;
							jitter = true;
						} else if (pendingRequest.retryDelayMillis != 3600000) {
							pendingRequest.retryDelayMillis = Math
									.min(pendingRequest.retryDelayMillis * 2,
											3600000);
							jitter = true;
						} else {
							jitter = false;
						}
						if (jitter) {
							// The delay becomes a random value from half up to just under the full
							// amount. For example, 60000 gives half = 30000 and a delay in [30000,
							// 59999], and that jittered value is what the next doubling starts
							// from.
							final int half = pendingRequest.retryDelayMillis / 2;
							pendingRequest.retryDelayMillis = RANDOM
									.nextInt(half)
									+ half;
						}

						pendingRequest.retryRunnable = new Runnable() {
							@Override
							public final void run() {
								// Cleared before re-running, so close does not try to remove a
								// runnable that has already fired.
								pendingRequest.retryRunnable = null;
								pendingRequest.execute();
							}
						};
						HANDLER.postDelayed(pendingRequest.retryRunnable,
								pendingRequest.retryDelayMillis);
						return;
					}
					// Removed before the callback runs, so the callback may enqueue again or call
					// close without meeting this request.
					pendingRequests.remove(pendingRequest);
					pendingRequest.callback.onResponse(response);
				}
			};

			// From Honeycomb on, plain execute() runs tasks one at a time. The thread pool lets
			// pending requests run in parallel.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				PendingRequest.this.task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				PendingRequest.this.task.execute();
			}
		}
	}
}
