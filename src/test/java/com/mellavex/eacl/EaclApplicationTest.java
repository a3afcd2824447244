package com.mellavex.eacl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Starts the program as main() does and asks it over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "spring.datasource.url=jdbc:h2:mem:eacltest;DB_CLOSE_DELAY=-1")
class EaclApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void startsAndAnswersHttp() {
		assertEquals(404, rest.getForEntity("/no-such-page", String.class).getStatusCodeValue());
	}
}
