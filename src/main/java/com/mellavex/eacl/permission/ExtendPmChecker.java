/*
 * Base for extension permission checkers, holding only the user id taken from a Login or given
 * directly.
 */
package com.mellavex.eacl.permission;

import com.mellavex.eacl.Login;

/**
 * @description 扩展权限校验器
 */
public class ExtendPmChecker {
    
    protected String userid;

    public ExtendPmChecker(Login login) {
        this.userid = login.getId();
    }
    public ExtendPmChecker(String userid) {
        this.userid = userid;
    }
    
}
