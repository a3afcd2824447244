package com.mellavex.eacl;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * A browser of the started program on 127.0.0.1: keeps its cookies, follows no redirects and sends a Chrome User-Agent unless
 * a request names its own; a '$' in a path goes as %24.
 */
public final class WebClient {
	public static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";
	private final CookieManager jar = new CookieManager();
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(jar).followRedirects(HttpClient.Redirect.NEVER).build();
	private final String base;

	public WebClient(int port) {
		base = "http://127.0.0.1:" + port;
	}

	/** A browser logged in as id. */
	public WebClient(int port, String id, String pw) {
		this(port);
		login(id, pw);
	}

	/** Logs in through /eacl/login. */
	public HttpResponse<String> login(String id, String pw) {
		return post("/eacl/login", "loginid", id, "pw", pw);
	}

	/** GET with extra headers as name/value pairs. */
	public HttpResponse<String> get(String path, String... headers) {
		return send(req(path), HttpResponse.BodyHandlers.ofString(), headers);
	}

	public HttpResponse<byte[]> bytes(String path) {
		return send(req(path), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** POST of name/value pairs as a form. */
	public HttpResponse<String> post(String path, String... nv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], StandardCharsets.UTF_8));
		return send(req(path).POST(HttpRequest.BodyPublishers.ofString(sb.toString())), HttpResponse.BodyHandlers.ofString(), "Content-Type",
				"application/x-www-form-urlencoded");
	}

	/** GET or (with name/value pairs) form POST. */
	public HttpResponse<String> call(String path, String... nv) {
		return nv.length == 0 ? get(path) : post(path, nv);
	}

	/** The body of a call that must answer 200. */
	public String ok(String path, String... nv) {
		HttpResponse<String> r = call(path, nv);
		if (r.statusCode() != 200)
			throw new AssertionError(path + " -> " + r.statusCode() + " " + r.body());
		return r.body();
	}

	/** POST of one file as the multipart field "file" (no file at all when data is null). */
	public HttpResponse<String> upload(String path, String fileName, byte[] data) {
		String b = "----webclientboundary";
		String head = data == null ? "--" + b + "\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n1"
				: "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		byte[] h = head.getBytes(StandardCharsets.UTF_8), t = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] d = data == null ? new byte[0] : data, body = new byte[h.length + d.length + t.length];
		System.arraycopy(h, 0, body, 0, h.length);
		System.arraycopy(d, 0, body, h.length, d.length);
		System.arraycopy(t, 0, body, h.length + d.length, t.length);
		return send(req(path).POST(HttpRequest.BodyPublishers.ofByteArray(body)), HttpResponse.BodyHandlers.ofString(), "Content-Type",
				"multipart/form-data; boundary=" + b);
	}

	/** The JSESSIONID cookie, or null. */
	public String sessionId() {
		return jar.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).map(HttpCookie::getValue).findFirst().orElse(null);
	}

	private HttpRequest.Builder req(String path) {
		return HttpRequest.newBuilder(URI.create(base + path.replace("$", "%24"))).setHeader("User-Agent", CHROME);
	}

	private <T> HttpResponse<T> send(HttpRequest.Builder b, HttpResponse.BodyHandler<T> h, String... headers) {
		for (int i = 0; i < headers.length; i += 2)
			b.setHeader(headers[i], headers[i + 1]);
		try {
			return http.send(b.build(), h);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
