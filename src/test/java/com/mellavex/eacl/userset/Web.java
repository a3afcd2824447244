package com.mellavex.eacl.userset;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** A browser of the started program on 127.0.0.1: keeps its cookies, follows no redirects. */
final class Web {
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String base;

	Web(int port) {
		base = "http://127.0.0.1:" + port;
	}

	Web login(String id, String pw) {
		post("/eacl/login", "loginid", id, "pw", pw);
		return this;
	}

	HttpResponse<String> get(String path) {
		return send(HttpRequest.newBuilder(URI.create(base + path)), HttpResponse.BodyHandlers.ofString());
	}

	HttpResponse<byte[]> bytes(String path) {
		return send(HttpRequest.newBuilder(URI.create(base + path)), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** POST of name/value pairs as a form. */
	HttpResponse<String> post(String path, String... nv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], StandardCharsets.UTF_8));
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(sb.toString())), HttpResponse.BodyHandlers.ofString());
	}

	/** POST of one file as multipart/form-data field "file". */
	HttpResponse<String> upload(String path, String fileName, byte[] data) {
		String b = "----t11boundary";
		byte[] head = ("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] tail = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] body = new byte[head.length + data.length + tail.length];
		System.arraycopy(head, 0, body, 0, head.length);
		System.arraycopy(data, 0, body, head.length, data.length);
		System.arraycopy(tail, 0, body, head.length + data.length, tail.length);
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)), HttpResponse.BodyHandlers.ofString());
	}

	private <T> HttpResponse<T> send(HttpRequest.Builder req, HttpResponse.BodyHandler<T> h) {
		try {
			return http.send(req.build(), h);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds a root org and one user in it through the services the program wires. */
	static void addOrgUser(UserOrgServiceFactory f, String orgid, String userid, String pw) {
		f.getOrgService().add(new Org(orgid, orgid, "--", false, true, null, null, null, null, null, Calendar.getInstance()));
		User u = new User(userid, userid, orgid, pw, true, null, null, null, null, null);
		u.setOrgcaption(orgid);
		f.getUserService().add(u);
	}

	static void removeOrgUser(UserOrgServiceFactory f, String orgid, String userid) {
		f.getUserService().delete(orgid, userid);
		f.getOrgService().delete(new OrgContext(), orgid);
	}
}
