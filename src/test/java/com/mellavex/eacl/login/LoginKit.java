package com.mellavex.eacl.login;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.eacl.user.UserPwdSecurity;
import com.mellavex.eacl.user.UserPwdSecurityMgr;
import com.mellavex.util.StrFunc;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Calendar;
import java.util.function.Consumer;

/** Test helpers: a browser with its own cookie jar, test accounts and a swap of the password policy. */
final class LoginKit {
	static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36";

	private LoginKit() {
	}

	/** A browser as a new user has one: cookies kept, redirects not followed, a Chrome User-Agent. */
	static final class Browser {
		final CookieManager jar = new CookieManager();
		final HttpClient http = HttpClient.newBuilder().cookieHandler(jar).followRedirects(HttpClient.Redirect.NEVER).build();
		final String base;

		Browser(int port) {
			base = "http://127.0.0.1:" + port;
		}

		HttpResponse<String> get(String path, String... headers) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(base + path)).GET(), headers);
		}

		HttpResponse<String> post(String path, String form) throws Exception {
			return send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(form)), "Content-Type",
					"application/x-www-form-urlencoded");
		}

		HttpResponse<String> login(String id, String pw) throws Exception {
			return post("/eacl/login", "loginid=" + id + "&pw=" + pw);
		}

		private HttpResponse<String> send(HttpRequest.Builder b, String... headers) throws Exception {
			b.header("User-Agent", CHROME);
			for (int i = 0; i < headers.length; i += 2)
				b.header(headers[i], headers[i + 1]);
			return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
		}

		String sessionId() {
			return jar.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID")).map(HttpCookie::getValue).findFirst().orElse(null);
		}
	}

	static void addOrg(UserOrgServiceFactory f, String orgid) {
		f.getOrgService().add(new Org(orgid, orgid, "--", false, true, null, null, null, null, null, Calendar.getInstance()));
	}

	static void removeOrg(UserOrgServiceFactory f, String orgid) {
		f.getOrgService().delete(new OrgContext(), orgid);
	}

	/** Adds a user through UserService; lastPwdDaysAgo sets when the password was last changed. */
	static void addUser(UserOrgServiceFactory f, String orgid, String userid, String pw, boolean enabled, int lastPwdDaysAgo) {
		Calendar now = Calendar.getInstance(), pwdTime = Calendar.getInstance();
		pwdTime.add(Calendar.DATE, -lastPwdDaysAgo);
		f.getUserService().add(new User(userid, userid, orgid, StrFunc.encryptPassword(pw), enabled, null, null, now, pwdTime, null));
	}

	static void removeUser(UserOrgServiceFactory f, String orgid, String userid) {
		if (f.getUserService().query(userid, false) != null)
			f.getUserService().delete(orgid, userid);
	}

	/** Puts a changed copy of the current password policy in force; returns the policy to restore. */
	static UserPwdSecurity swapPolicy(UserPwdSecurityMgr m, Consumer<UserPwdSecurity> change) {
		UserPwdSecurity old = m.getCurrentpwd(), p = new UserPwdSecurity();
		p.load(old.save2Json(), true);
		change.accept(p);
		m.setCurrentpwd(p);
		return old;
	}
}
