/*
 * Drives the cluster sync handler and the message listener directly on a single-node cluster, with
 * the tests acting as the second node. A row is changed in the shared database through
 * JdbcTemplate; the test shows the cached value is still served, then sends the sync message that
 * names it and expects the fresh value. The listener is also asked for the online count and
 * logins, and a settings save is shown to wait on a resource lock held by another thread.
 * @BeforeEach adds org t12c_o and user t12c_u. @AfterEach deletes the raw grant row, clears the
 * permission cache and removes both.
 */
package com.mellavex.eacl.system;

import static com.mellavex.eacl.RestKit.post;
import static com.mellavex.eacl.RestKit.session;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.PmService;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.cluster.EaclClusterMessageListener;
import com.mellavex.eacl.cluster.EaclClusterResourceSyncHandler;
import com.mellavex.eacl.login.SessionManager;
import com.mellavex.eacl.org.OrgContext;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecluster.api.message.ClusterMessage;

/** Cluster sync on the one-node cluster: the tests play the other node. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ClusterSyncTest {
	@Autowired
	private TestRestTemplate rest;
	@Autowired
	private UserOrgServiceFactory factory;
	@Autowired
	private EaclClusterResourceSyncHandler handler;
	@Autowired
	private EaclClusterMessageListener listener;
	@Autowired
	private SessionManager sessions;
	@Autowired
	private PmService pms;
	@Autowired
	private Cluster cluster;
	@Autowired
	private JdbcTemplate jdbc;

	@BeforeEach
	void addOrgAndUser() {
		Org o = new Org();
		o.setOrgid("t12c_o");
		o.setCaption("T12 cluster org");
		o.setParentId("--");
		o.setEnabled(true);
		factory.getOrgService().add(o);
		User u = new User();
		u.setUserid("t12c_u");
		u.setCaption("T12 cluster user");
		u.setOrgid("t12c_o");
		u.setPassword("t12c_pw");
		u.setEnabled(true);
		factory.getUserService().add(u);
	}

	@AfterEach
	void removeThem() {
		// The grant was inserted with raw SQL, so it is deleted the same way and the cache is
		// cleared so it does not keep the row.
		jdbc.update("DELETE FROM EACL_PERMISSION WHERE RESOURCEID_ = 'EACL$16$t12c'");
		pms.removeCache();
		factory.getUserService().delete("t12c_o", "t12c_u");
		factory.getOrgService().delete(new OrgContext(), "t12c_o");
	}

	/**
	 * An anonymous ClusterMessage captures setResult in a one-element array, which the lambda-free
	 * inner class can write to. The value is read right after handleMessage returns, so null means
	 * no result had been set by then.
	 */
	private Object ask(String oper) {
		Object[] answer = new Object[1];
		listener.handleMessage(new ClusterMessage() {
			private static final long serialVersionUID = 1L;

			@Override
			public void setResult(Object result) {
				answer[0] = result;
			}
		}.setParam("oper", oper));
		return answer[0];
	}

	@Test
	void syncMessagesReloadWhatTheyName() {
		assertEquals("T12 cluster user", factory.getUserService().query("t12c_u", false).getCaption());
		// another node changes the shared store, then tells this node
		jdbc.update("UPDATE EACL_USER SET CAPTION_ = 'Renamed elsewhere' WHERE USERID_ = 't12c_u'");
		// The cache still holds the old caption after the direct update.
		assertEquals("T12 cluster user", factory.getUserService().query("t12c_u", false).getCaption());
		// removeOne for this userid drops the cached user, so the next query reads the renamed
		// row.
		handler.handle(null, "userservicecache", ClusterMessage.create().setParam("operation", "removeOne").setParam("userid", "t12c_u"));
		assertEquals("Renamed elsewhere", factory.getUserService().query("t12c_u", false).getCaption());

		assertTrue(pms.listPms("EACL$16$t12c").isEmpty());
		jdbc.update("INSERT INTO EACL_PERMISSION (ID_, AUTHID_, AUTHTYPE_, RESOURCEID_, OPERATION_, DENY_, MATCH_) VALUES ('t12c_pm', 't12c_u', 0, 'EACL$16$t12c', 'view', '0', '0')");
		assertTrue(pms.listPms("EACL$16$t12c").isEmpty());
		// The "permission" sync with no message reloads grants, so the inserted row becomes
		// visible.
		handler.handle(null, "permission", null);
		assertEquals(1, pms.listPms("EACL$16$t12c").size());
	}

	@Test
	void listenerAnswersWhoIsOnlineHere() {
		HttpHeaders h = session(rest, "t12c_u", "t12c_pw");
		try {
			// online answers with this node's session count, logins with a collection that
			// includes the logged-in user's org, and an unknown operation with null.
			assertEquals(sessions.getOnlineSize(), ask("online"));
			assertTrue(sessions.getOnlineSize() > 0);
			assertTrue(((Collection<?>) ask("logins")).contains("t12c_o"));
			assertEquals(null, ask("other"));
		} finally {
			post(rest, "/eacl/login?action=logout", h);
		}
	}

	@Test
	void aWriteJobWaitsForTheLockAnotherHolds() throws Exception {
		HttpHeaders h = session(rest, "t12c_u", "t12c_pw");
		ResLockManager locks = cluster.getResLockManager();
		// held tells the test the other thread has the lock; release tells that thread to unlock.
		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			locks.lock("EACL$9$personal", "t12 held by another", "t12c_other");
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			locks.unlock("EACL$9$personal", "t12c_other");
		});
		other.start();
		try {
			held.await();
			// The save runs on another thread; after a second it must still be pending because of
			// the held lock.
			CompletableFuture<ResponseEntity<String>> save = CompletableFuture.supplyAsync(() -> post(rest, "/eacl/userset/styles", h, "action", "save", "theme", "t12theme"));
			Thread.sleep(1000);
			assertFalse(save.isDone());
			release.countDown();
			// Once the lock is released, the save must finish within 20 seconds with status 200
			// and store the theme.
			assertEquals(200, save.get(20, TimeUnit.SECONDS).getStatusCodeValue());
			assertEquals("t12theme", jdbc.queryForObject("SELECT VALUE_ FROM EACL_USERSETTINGS WHERE USERID_ = 't12c_u' AND KEY_ = 'theme'", String.class));
		} finally {
			// Counted down again so the other thread unlocks and can be joined even when an
			// assertion failed.
			release.countDown();
			other.join();
			jdbc.update("DELETE FROM EACL_USERSETTINGS WHERE USERID_ = 't12c_u'");
			post(rest, "/eacl/login?action=logout", h);
		}
	}
}
