/*
 * Issues, checks, refreshes and removes access tokens stored through the inherited entity service.
 * A token is issued in one of three ways: from a third-party appid and secret, from a user id and
 * password checked against the admin manager and then the business user service, or from the
 * current web login. Each new token gets its create and modify dates set to now before it is
 * added. Validation checks the remaining use count and a lifetime in minutes measured from
 * modifyDate, which is why refreshToken restarts both by resetting remainTimes and modifyDate.
 * Counted checks decrement remainTimes under one cluster-wide lock.
 */
package com.mellavex.eacl.token.impl;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.token.SecretKeyService;
import com.mellavex.eacl.token.TokenService;
import com.mellavex.eacl.token.business.TokenState;
import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecluster.api.lock.ResLockManager;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.service.AbstractService;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;
import com.mellavex.util.i18n.I18N;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TokenServiceImpl extends AbstractService<TokenEntity> implements TokenService {
    public static final Logger logger = LoggerFactory.getLogger(TokenServiceImpl.class);
    /**
     * Name of the cluster lock used for every token's use-count update. It is not keyed per token,
     * so all counted checks across the cluster wait on each other.
     */
    private static final String TOKEN_ACCESS_LOCK = "esentokenlock";
    @Autowired
    private SecretKeyService secretKeyService;
    @Autowired
    private UserOrgServiceFactory userOrgServiceFactory;
    @Autowired
    private Cluster cluster;
    @Autowired
    private AdminsManager adminsManager;

    @Override
    public TokenState checkTokenValid(String esentoken, boolean needCount) {
        TokenState state = TokenState.STATE_SUC;
        ResLockManager resLockManager = cluster.getResLockManager();
        TokenEntity tokenEntity = find(esentoken);
        if (tokenEntity == null) {
            state = TokenState.STATE_NOEXIST;
            return state;
        }
        // 判断访问次数
        long remainTimes = tokenEntity.getRemainTimes();
        if (remainTimes == 0) {
            state = TokenState.STATE_NOCOUNT;
            return state;
        }
        // 判断访问时长
        long longTime = tokenEntity.getLongTime();
        // A negative longTime skips the lifetime check entirely. A longTime of 0 expires just
        // after modifyDate.
        if (longTime >= 0) {
            Date modifyDate = tokenEntity.getModifyDate();
            // Lifetime is in minutes. For example, longTime 30 with modifyDate 10:00:00 gives
            // maxTimeLong 10:30:00, so a call at 10:30:00.001 is expired. The test is strict, so a
            // call at exactly 10:30:00 still passes.
            long maxTimeLong = modifyDate.getTime() + longTime * 60 * 1000;
            long currentTimeLong = System.currentTimeMillis();
            if (currentTimeLong > maxTimeLong) {
                state = TokenState.STATE_NOTIMELONG;
                return state;
            }
        }
        // 扣减剩余访问次数，负数表示不限次数
        if (needCount) {
            // One cluster-wide lock with an empty owner for all tokens; remainTimes is read
            // again under the lock so concurrent calls each spend their own use.
            resLockManager.lock(TOKEN_ACCESS_LOCK, I18N.getString("com.mellavex.eacl.token.impl.tokenserviceimpl" +
                    ".updatetokentimeslock", "修改令牌token有效次数上锁。"), "");
            // Unlocking in finally releases the lock even if find or save throws, so one failure
            // does not leave other counted checks waiting.
            try {
                tokenEntity = find(esentoken);
                if (tokenEntity == null) {
                    return TokenState.STATE_NOEXIST;
                }
                // Reading the count again under the lock matters when two callers both saw
                // remainTimes 1 before locking. The first gets STATE_SUC and the second gets
                // STATE_NOCOUNT, instead of both succeeding.
                remainTimes = tokenEntity.getRemainTimes();
                if (remainTimes == 0) {
                    return TokenState.STATE_NOCOUNT;
                }
                // Negative counts skip this branch, so a token without a use limit is never
                // written here.
                if (remainTimes > 0) {
                    tokenEntity.setRemainTimes(remainTimes - 1);
                    save(tokenEntity, new String[]{"remainTimes"});
                }
            } finally {
                resLockManager.unlock(TOKEN_ACCESS_LOCK, "");
            }
        }
        return state;
    }

    @Override
    public boolean checkTokenValid(TokenEntity tokenEntity) {
        // 判断访问次数
        long remainTimes = tokenEntity.getRemainTimes();
        if (remainTimes == 0) {
            return false;
        }
        // 判断访问时长
        long longTime = tokenEntity.getLongTime();
        if (longTime >= 0) {
            Date modifyDate = tokenEntity.getModifyDate();
            long maxTimeLong = modifyDate.getTime() + longTime * 60 * 1000;
            long currentTimeLong = System.currentTimeMillis();
            if (currentTimeLong > maxTimeLong) {
                return false;
            }
        }
        return true;
    }

    @Override
    public TokenEntity getTokenBySecretKey(String appid, String appsecret, boolean needSession) {
        // An unknown appid or a wrong secret each throws through ExceptionHandler with a message
        // key. The given secret is passed through encryptPassword before the comparison, so the
        // stored appSecret must be in that encrypted form.
        SecretKeyEntity secretKeyEntity = secretKeyService.find(appid);
        if (secretKeyEntity == null) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.impl.tokenserviceimpl.appidnoexistnogain",
                    "第三方用户名appid不存在，无法正常获取token。");
        }
        String md5Pw = StrFunc.encryptPassword(appsecret);
        String appSecret = secretKeyEntity.getAppSecret();
        if (!StrFunc.compareStr(md5Pw, appSecret)) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.impl.tokenserviceimpl.secretkeyerrornogain",
                    "第三方秘钥不正确，无法正常获取token。");
        }
        long longTime = secretKeyEntity.getLongTime();
        long maxTimes = secretKeyEntity.getMaxTimes();
        // Lifetime and use limit come from the secret-key record, not from the caller.
        TokenEntity token = new TokenEntity(2, null, longTime, maxTimes, maxTimes, appid, needSession);
        // Create and modify dates share one instant, so the lifetime starts counting at issue
        // time.
        Date date = new Date();
        token.setCreateDate(date);
        token.setModifyDate(date);
        add(token);
        return token;
    }

    @Override
    public TokenEntity getTokenByUser(String userid, String pwd, long longTime, long maxTimes,
                                      boolean needSession) {
        // 验证密码是否正确
        String password = "";
        // Admin accounts take precedence. The business user service is consulted only when
        // adminsManager has no entry for the id.
        AdminUser adminUser = adminsManager.getAdmin(userid);
        if (adminUser != null) {
            // 说明基于平台用户进行验证的
            password = adminUser.getPassword();
        }else{
            // 基于业务用户进行验证
            UserService userService = userOrgServiceFactory.getUserService();
            User user = userService.query(userid,true);
            password = user.getPassword();
        }
        // Both lookups end in this one comparison, so a wrong password gives the same error for an
        // admin or a business user.
        String md5Pw = StrFunc.encryptPassword(pwd);
        if (!StrFunc.compareStr(md5Pw, password)) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.impl.tokenserviceimpl.useridpwderror",
                    "用户名或密码错误，无法正常获取token。");
        }
        TokenEntity token = new TokenEntity(1, userid, longTime, maxTimes, maxTimes, null, needSession);
        Date date = new Date();
        token.setCreateDate(date);
        token.setModifyDate(date);
        add(token);
        return token;
    }

    @Override
    public TokenEntity getTokenByLogin(long longTime, long maxTimes, boolean needSession) {
        Login login = WebUtils.getLogin();
        // Requires an active web login and throws before anything is stored.
        if (!login.isLogined()) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.impl.tokenserviceimpl.nouserloginerror",
                    "没有用户登录，无法正常获取当前用户对应的token令牌。");
        }
        TokenEntity token = new TokenEntity(1, login.getId(), longTime, maxTimes, maxTimes, null, needSession);
        Date date = new Date();
        token.setCreateDate(date);
        token.setModifyDate(date);
        // Unlike the other issuers, this token records the login's session id as well as the user
        // id.
        token.setSessionId(login.getSessionId());
        add(token);
        return token;
    }

    @Override
    public TokenEntity refreshToken(String refreshToken) {
        // Finds the token by its refreshToken value. If several match, only the first in the
        // returned list is refreshed.
        PageResult<TokenEntity> pageResult = findAll(null, new Expression("refreshToken = ?"),
                new Object[]{refreshToken});
        if (pageResult.getTotalCount() == 0) {
            ExceptionHandler.throwRuntimeException("com.mellavex.eacl.token.impl.tokenserviceimpl.refreshtokennoexist",
                    "refreshToken参数不存在，无法进行该操作。");
        }
        // 重置剩余访问次数和修改时间
        Date date = new Date();
        TokenEntity tokenEntity = pageResult.list().get(0);
        // Only the id and the two reset values are set on this new entity before the save with the
        // named fields. The same partial object is returned with refreshToken copied in, so its
        // other fields are not filled from the stored token.
        TokenEntity newToken = new TokenEntity();
        newToken.setId(tokenEntity.getId());
        // Resetting remainTimes to the maximum and modifyDate to now restarts both limits. For
        // example, a 30-minute token refreshed at 11:00 is valid until 11:30 with its full use
        // count.
        newToken.setRemainTimes(tokenEntity.getMaxTimes());
        newToken.setModifyDate(date);
        save(newToken, new String[]{"remainTimes", "modifyDate"});
        newToken.setRefreshToken(refreshToken);
        return newToken;
    }

    @Override
    public void invalidToken(String esentoken) {
        // Deletes by primary key, so a later checkTokenValid with the same string returns
        // STATE_NOEXIST.
        remove(esentoken);
    }

}
