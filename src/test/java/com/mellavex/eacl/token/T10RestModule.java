package com.mellavex.eacl.token;

import com.mellavex.eacl.api.token.InterfaceUrl;
import com.mellavex.eacl.api.token.TokenRestInitListener;

import java.util.List;

import org.springframework.stereotype.Component;

/** Plays another module that registers an interface url for token access (J92); found by the scan of com.mellavex. */
@Component
public class T10RestModule implements TokenRestInitListener {
	public String getMoudleId() {
		return "t10_module";
	}

	public String getMoudleName() {
		return "t10";
	}

	public String getMoudleNameKey() {
		return null;
	}

	public List<InterfaceUrl> listInterfaceUrls() {
		return List.of(new InterfaceUrl("t10_list", TokenApiTest.LIST, "app list", null));
	}
}
