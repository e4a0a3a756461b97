/*
 * Routes each Volley request by its method. Requests other than PATCH, and PATCH when the platform
 * connection accepts it, go to HurlStack unchanged. Otherwise executePatch rebuilds the request
 * for java.net.http and turns the reply back into Volley's HttpResponse. The probe result and the
 * HttpClient are created lazily, once, and shared by every instance under the class lock.
 */
package com.melvonix.android.framework.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Volley's HTTP stack for the REST clients. Requests go through {@link HurlStack}, except PATCH
 * where the platform's HttpURLConnection refuses that method (the JDK's does; Android's does not):
 * those are sent as real PATCH requests through the JDK's java.net.http client.
 */
public class CustomHurlStack extends HurlStack {
	/** Headers that java.net.http sets itself and refuses to take from the caller. */
	private static final TreeSet<String> RESTRICTED_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	static {
		RESTRICTED_HEADERS.addAll(Arrays.asList("Connection", "Content-Length", "Expect", "Host", "Upgrade"));
	}

	/**
	 * Null until the first PATCH request runs the probe; after that it stays fixed for the
	 * process.
	 */
	private static Boolean sPatchRefused;
	private static HttpClient sHttpClient;

	@Override
	public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		if (request.getMethod() == Request.Method.PATCH && isPatchRefused()) {
			return executePatch(request, additionalHeaders);
		}
		return super.executeRequest(request, additionalHeaders);
	}

	/** Asks an unconnected connection whether it takes PATCH (nothing is sent). */
	private static synchronized boolean isPatchRefused() throws IOException {
		if (sPatchRefused == null) {
			HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1/").openConnection();
			try {
				// setRequestMethod throws ProtocolException for a method the implementation does
				// not accept, and that outcome is what gets stored.
				connection.setRequestMethod("PATCH");
				sPatchRefused = false;
			} catch (ProtocolException e) {
				sPatchRefused = true;
			}
		}
		return sPatchRefused;
	}

	private static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			// HTTP/1.1 is forced; the NORMAL policy follows redirects except from HTTPS to HTTP.
			sHttpClient = HttpClient.newBuilder()
					.version(HttpClient.Version.HTTP_1_1)
					.followRedirects(HttpClient.Redirect.NORMAL)
					.build();
		}
		return sHttpClient;
	}

	private HttpResponse executePatch(Request<?> request, Map<String, String> additionalHeaders)
			throws IOException, AuthFailureError {
		// Same header order as HurlStack: the request's own headers win over the additional ones.
		HashMap<String, String> headers = new HashMap<>(additionalHeaders);
		headers.putAll(request.getHeaders());

		byte[] body = request.getBody();
		// A request timeout of zero is raised to 1 ms because HttpRequest.Builder.timeout rejects
		// a duration that is not positive.
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(request.getUrl()))
				.timeout(Duration.ofMillis(Math.max(request.getTimeoutMs(), 1)))
				.method("PATCH", body == null
						? HttpRequest.BodyPublishers.noBody()
						: HttpRequest.BodyPublishers.ofByteArray(body));
		for (Map.Entry<String, String> header : headers.entrySet()) {
			// Restricted names are skipped, because the builder would throw
			// IllegalArgumentException for them.
			if (!RESTRICTED_HEADERS.contains(header.getKey())) {
				builder.header(header.getKey(), header.getValue());
			}
		}
		// Content-Type comes from getBodyContentType only when there is a body and no header is
		// named exactly Content-Type.
		if (body != null && !headers.containsKey("Content-Type")) {
			builder.header("Content-Type", request.getBodyContentType());
		}

		java.net.http.HttpResponse<java.io.InputStream> response;
		try {
			response = getHttpClient().send(builder.build(), java.net.http.HttpResponse.BodyHandlers.ofInputStream());
		} catch (HttpTimeoutException e) {
			throw new SocketTimeoutException(e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new InterruptedIOException(e.getMessage());
		}

		List<Header> responseHeaders = new ArrayList<>();
		for (Map.Entry<String, List<String>> entry : response.headers().map().entrySet()) {
			// Null keys and pseudo-headers starting with ':' are skipped. A repeated header gives
			// one Header for each of its values.
			if (entry.getKey() == null || entry.getKey().startsWith(":")) {
				continue;
			}
			for (String value : entry.getValue()) {
				responseHeaders.add(new Header(entry.getKey(), value));
			}
		}
		// A missing Content-Length gives -1. The body stream is passed on unread, so whoever
		// receives the response reads and closes it.
		int contentLength = (int) response.headers().firstValueAsLong("Content-Length").orElse(-1L);
		return new HttpResponse(response.statusCode(), responseHeaders, contentLength, response.body());
	}
}
