/*
 * Org-specific subtype of ConditionParams that adds no fields or behaviour of its own.
 */
package com.mellavex.eacl.org;

import com.mellavex.ecore.repository.ConditionParams;

/**
 * 机构查询条件，各条件之间是并且的关系。
 */
public class OrgConditionParams extends ConditionParams {
	private static final long serialVersionUID = 1L;
}
