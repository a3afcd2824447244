// Stand-in for the platform's code-group manager factory: one public manager.
package com.mellavex.ecore.dim;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DimensionManagerFactory {
	@Autowired
	private IDimensionMgr mgr;

	public IDimensionMgr getPublicDimensionMgr() {
		return mgr;
	}
}
