/*
 * Boots the whole Spring Boot application on a random port and checks, through a TestRestTemplate
 * bound to that port, that the login page is served.
 */
package com.mellavex.eacl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

/** Starts the program as main() does and asks it over HTTP. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class EaclApplicationTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void startsAndShowsTheLoginPage() {
		// The relative path is resolved against the random port; a 200 whose body holds the
		// loginid input shows the web layer is answering.
		ResponseEntity<String> page = rest.getForEntity("/eacl/login", String.class);
		assertEquals(200, page.getStatusCodeValue());
		assertTrue(page.getBody().contains("name=\"loginid\""));
	}
}
