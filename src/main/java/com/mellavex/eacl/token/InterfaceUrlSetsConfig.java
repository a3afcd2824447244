/*
 * Resolves an interface url id by scanning, on each call, the url list of every
 * TokenRestInitListener bean in injection order and returning the first match.
 */
package com.mellavex.eacl.token;

import com.mellavex.eacl.api.token.InterfaceUrl;
import com.mellavex.eacl.api.token.TokenRestInitListener;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The interface urls registered by all TokenRestInitListener beans.
 */
@Component
public class InterfaceUrlSetsConfig {
	@Autowired(required = false)
	private List<TokenRestInitListener> listeners;

	/**
	 * The registered url with this id; fails when no module registers it.
	 */
	public InterfaceUrl getInterfaceUrlById(String id) {
		// Null when no listener bean exists, and then every id ends in the exception.
		if (listeners != null) {
			for (TokenRestInitListener listener : listeners) {
				List<InterfaceUrl> urls = listener.listInterfaceUrls();
				// A listener that returns null is skipped rather than failing the lookup.
				if (urls == null) {
					continue;
				}
				for (InterfaceUrl url : urls) {
					if (StrFunc.compareStr(url.getId(), id)) {
						return url;
					}
				}
			}
		}
		// Reached when no listener registers the id; the message carries the id.
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.interfaceurlsetsconfig.urlidnoexist",
				"接口地址[{0}]没有注册。", new Object[]{id});
		return null;
	}
}
