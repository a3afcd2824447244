package com.mellavex.eacl.web.role;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.util.StrFunc;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

/** One browser of the started program: logs in through /eacl/login and keeps its session cookie. */
final class Web9 {
	private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private final String base;

	Web9(int port, String id, String pw) {
		base = "http://127.0.0.1:" + port;
		call("/eacl/login", "loginid", id, "pw", pw);
	}

	/** GET or (with name/value pairs) form POST; the status and body. */
	HttpResponse<String> call(String path, String... nv) {
		return send(req(path, nv), HttpResponse.BodyHandlers.ofString());
	}

	/** The body of a call that must answer 200. */
	String ok(String path, String... nv) {
		HttpResponse<String> r = call(path, nv);
		if (r.statusCode() != 200)
			throw new AssertionError(path + " -> " + r.statusCode() + " " + r.body());
		return r.body();
	}

	byte[] bytes(String path) {
		return send(req(path), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	/** POST of one file as the multipart field "file" (no file at all when data is null). */
	String upload(String path, byte[] data) {
		String b = "t9bnd";
		String head = data == null ? "--" + b + "\r\nContent-Disposition: form-data; name=\"x\"\r\n\r\n1"
				: "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"r.zip\"\r\nContent-Type: application/zip\r\n\r\n";
		byte[] h = head.getBytes(StandardCharsets.UTF_8), t = ("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8);
		byte[] d = data == null ? new byte[0] : data, body = new byte[h.length + d.length + t.length];
		System.arraycopy(h, 0, body, 0, h.length);
		System.arraycopy(d, 0, body, h.length, d.length);
		System.arraycopy(t, 0, body, h.length + d.length, t.length);
		return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", "multipart/form-data; boundary=" + b)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)), HttpResponse.BodyHandlers.ofString()).body();
	}

	private HttpRequest.Builder req(String path, String... nv) {
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path.replace("$", "%24")));
		if (nv.length == 0)
			return r;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nv.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(nv[i]).append('=').append(URLEncoder.encode(nv[i + 1], StandardCharsets.UTF_8));
		return r.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(sb.toString()));
	}

	private <T> HttpResponse<T> send(HttpRequest.Builder req, HttpResponse.BodyHandler<T> h) {
		try {
			return http.send(req.build(), h);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A root org and a user in it (password = userid), through the services the program wires. */
	static void addOrgUser(UserOrgServiceFactory f, String orgid, String... userids) {
		f.getOrgService().add(new Org(orgid, orgid, "--", false, true, null, null, null, null, null, Calendar.getInstance()));
		for (String userid : userids) {
			User u = new User(userid, userid, orgid, StrFunc.encryptPassword(userid), true, null, null, null, null, null);
			u.setOrgcaption(orgid);
			f.getUserService().add(u);
		}
	}

	static void removeOrgUser(UserOrgServiceFactory f, String orgid, String... userids) {
		for (String userid : userids)
			f.getUserService().delete(orgid, userid);
		f.getOrgService().delete(new OrgContext(), orgid);
	}

	/** One grant as the permission JSON the pages send. */
	static String pm(int authType, String authid, String rid, String oper) {
		int type = rid.startsWith("EACL$4$") ? 4 : rid.startsWith("EACL$9$") ? 9 : 16;
		return "{\"authType\":" + authType + ",\"authid\":\"" + authid + "\",\"resourceid\":\"" + rid + "\",\"operation\":\"" + oper
				+ "\",\"operarea\":" + ("owner".equals(oper) ? 2 : 0) + ",\"resourceType\":" + type + ",\"moduleType\":\"EACL\",\"ownerUserid\":\"admin\"}";
	}
}
