/*
 * Stores one login password state per user id through LoginPwdStateRepository, coded 0 for normal,
 * 1 for first login and 2 for password change required. The setters write with modifyOrAdd, so
 * they overwrite any existing state for that user.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.user.usersecurity.LoginPwdState;
import com.mellavex.eacl.user.usersecurity.LoginPwdStateRepository;
import com.mellavex.ecore.annotation.ApplicationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 用户登录密码状态服务
 */
@ApplicationService
public class LoginPwdStateService {

    @Autowired
    private LoginPwdStateRepository rep;

    // 添加用户登录密码状态记录
    public void addLoginPwdState(String userId, int state) {
        // Uses add rather than the modifyOrAdd the setters below use.
        LoginPwdState loginPwdState = new LoginPwdState(userId, state);
        rep.add(loginPwdState);
    }

    // 判断用户是否第一次登录
    public boolean isFirstLogin(String userId) {
        // A user with no record counts as a first login. isPwdChange also answers true in that
        // case, so both checks hold for users without a record.
        LoginPwdState loginPwdState = rep.find(userId);
        if (loginPwdState == null) {
            return true;
        }
        return loginPwdState.getState() == 1;
    }

    // 判断用户是否需要修改密码
    public boolean isPwdChange(String userId) {
        LoginPwdState loginPwdState = rep.find(userId);
        if (loginPwdState == null) {
            return true;
        }
        return loginPwdState.getState() == 2;
    }

    // 设置用户第一次登录
    public void setFirstLogin(String userId) {
        LoginPwdState loginPwdState = new LoginPwdState(userId, 1);
        rep.modifyOrAdd(loginPwdState);
    }

    // 设置用户需要修改密码
    public void setPwdChange(String userId) {
        LoginPwdState loginPwdState = new LoginPwdState(userId, 2);
        rep.modifyOrAdd(loginPwdState);
    }

    // 设置用户密码状态正常
    public void setPwdNormal(String userId) {
        LoginPwdState loginPwdState = new LoginPwdState(userId, 0);
        rep.modifyOrAdd(loginPwdState);
    }

    // 取得用户登录状态记录
    public LoginPwdState getLoginPwdState(String userId) {
        return rep.find(userId);
    }

    // 删除用户登录密码状态记录
    public void deleteLoginPwdState(List<String> users) {
        // A null list is ignored; ids are removed one at a time.
        if (users == null)
            return;
        for (String userId : users) {
            deleteLoginPwdState(userId);
        }
    }

    // 删除用户登录密码状态记录
    public void deleteLoginPwdState(String userId) {
        rep.remove(userId);
    }

    public void clearState() throws Exception {
        rep.clear();
    }
}
