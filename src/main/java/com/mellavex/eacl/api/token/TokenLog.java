/*
 * Log entry for token-based interface access, whose setters return a TokenLog so calls can be
 * chained.
 */
package com.mellavex.eacl.api.token;

import com.mellavex.ecore.log.Log;
import com.mellavex.util.reflect.ExtProperties;

import java.io.Serializable;

public interface TokenLog extends Log, ExtProperties, Serializable {
	public TokenLog interfacePath(String interfacePath);
	
	public TokenLog token(String token);
}
