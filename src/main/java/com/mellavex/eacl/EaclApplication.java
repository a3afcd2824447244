package com.mellavex.eacl;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * The start of the eacl program: Spring Boot over the whole com.mellavex tree.
 */
@SpringBootApplication(scanBasePackages = "com.mellavex")
@EnableCaching
@EnableAspectJAutoProxy
public class EaclApplication {

	public static void main(String[] args) {
		SpringApplication.run(EaclApplication.class, args);
	}
}
