/*
 * Spring configuration, active only in a web application, that registers the injected login-check
 * and token-check filters for every URL pattern.
 */
package com.mellavex.eacl.webinit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnWebApplication()
public class EaclWebMvcConfigurer{

	@Autowired
	private FilterLoginCheck logincheck;

	@Autowired
	private FilterTokenCheck filterTokenCheck;
	
	@Bean
	public FilterRegistrationBean filterLoginRegistration() {
		FilterRegistrationBean registration = new FilterRegistrationBean();
		registration.setFilter(logincheck);
		registration.addUrlPatterns("/*");
		registration.setName("filterLoginCheck");
		return registration;
	}

	@Bean
	public FilterRegistrationBean filterTokenCheckRegistration() {
		FilterRegistrationBean registration = new FilterRegistrationBean();
		registration.setFilter(filterTokenCheck);
		registration.addUrlPatterns("/*");
		registration.setName("filterTokenCheck");
		//排在靠后的位置,尽量让其他的filter逻辑先执行
		registration.setOrder(Integer.MAX_VALUE - 4);
		return registration;
	}
}
