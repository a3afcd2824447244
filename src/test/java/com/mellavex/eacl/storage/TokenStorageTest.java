/*
 * Round-trips tokens and secret keys through their repositories. A token is added, read, partly
 * updated and found again by its refresh token. Three secret keys are counted, paged newest first
 * over two pages and partly updated. Creation times are offset by whole seconds, so sorting by
 * createDate gives a fixed order, and finally blocks remove every row.
 */
package com.mellavex.eacl.storage;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.eacl.token.repository.SecretKeyRepository;
import com.mellavex.eacl.token.repository.TokenRepository;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.Sort;
import com.mellavex.util.exp.Expression;

/** Tokens and secret keys through their repositories, with the conditions and sorts the token services pass. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TokenStorageTest {
	@Autowired
	private TokenRepository tokens;
	@Autowired
	private SecretKeyRepository keys;

	@Test
	void tokenIsStoredFoundByRefreshTokenSpentAndRemoved() {
		// A token for app t3_app that needs a session; the id and refresh token used below are
		// read from the entity after add.
		TokenEntity t = new TokenEntity(2, null, 3, 10, 10, "t3_app", true);
		t.setCreateDate(new Date());
		t.setModifyDate(new Date());
		tokens.add(t);
		try {
			TokenEntity got = tokens.find(t.getId());
			assertEquals("t3_app", got.getAppid());
			assertTrue(got.isNeedSession());
			assertNotNull(got.getModifyDate());
			got.setRemainTimes(9);
			// Only remainTimes is written, so maxTimes still reads 10 afterwards.
			tokens.save(got, new String[] { "remainTimes" });
			// A null page request with a refreshToken condition finds exactly this token.
			PageResult<TokenEntity> byRefresh = tokens.findAll(null, new Expression("refreshToken = ?"), t.getRefreshToken());
			assertEquals(1, byRefresh.getTotalCount());
			assertEquals(9, byRefresh.list().get(0).getRemainTimes());
			assertEquals(10, byRefresh.list().get(0).getMaxTimes());
		} finally {
			// The first remove returns true; the repeat after finally must return false.
			assertTrue(tokens.remove(t.getId()));
		}
		assertNull(tokens.find(t.getId()));
		assertFalse(tokens.remove(t.getId()));
	}

	@Test
	void secretKeysAreListedAndCountedAsTheTokenPageAsks() throws Exception {
		for (int i = 1; i <= 3; i++) {
			SecretKeyEntity k = new SecretKeyEntity("t3_key" + i, "t3 app " + i, "secret", 3, 10);
			k.setCreateDate(new Date(System.currentTimeMillis() + i * 1000L));
			keys.add(k);
		}
		try {
			assertEquals(1, keys.count(new Expression("appName = ?"), "t3 app 2"));
			// Page 0 of size 2, newest first: key3 and key2 here, key1 on page 1.
			PageRequest page = new PageRequest(0, 2, new Sort(Sort.Direction.DESC, "createDate"));
			// The same pattern fills both placeholders; it matches the ids, as the app names
			// contain no "key".
			PageResult<SecretKeyEntity> p = keys.findAll(page, new Expression("appName like ? or id like ?"), "%t3_key%", "%t3_key%");
			assertEquals(3, p.getTotalCount());
			assertEquals(List.of("t3_key3", "t3_key2"), p.list().stream().map(SecretKeyEntity::getId).collect(Collectors.toList()));
			// The second page uses the app-name pattern instead and holds the oldest key.
			PageResult<SecretKeyEntity> second = keys.findAll(new PageRequest(1, 2, new Sort(Sort.Direction.DESC, "createDate")),
					new Expression("appName like ? or id like ?"), "%t3 app%", "%t3 app%");
			assertEquals(List.of("t3_key1"), second.list().stream().map(SecretKeyEntity::getId).collect(Collectors.toList()));
			SecretKeyEntity k = keys.find("t3_key1");
			k.setFreeLoginUrls("a,b");
			// Only freeLoginUrls is written; appName is read back to show it is unchanged.
			keys.save(k, new String[] { "freeLoginUrls" });
			assertEquals("a,b", keys.find("t3_key1").getFreeLoginUrls());
			assertEquals("t3 app 1", keys.find("t3_key1").getAppName());
		} finally {
			for (int i = 1; i <= 3; i++)
				keys.remove("t3_key" + i);
		}
		// A count of zero after cleanup shows that all three keys are gone.
		assertEquals(0, keys.count(new Expression("appName like ?"), "t3 app%"));
	}
}
