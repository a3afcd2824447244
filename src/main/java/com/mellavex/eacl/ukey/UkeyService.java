package com.mellavex.eacl.ukey;

import com.mellavex.eacl.UserInfo;

public interface UkeyService {
    /**
     * 是否启用U-key。<br>
     * 返回是否启用U-key登陆
     *
     * @return boolean
     */
    public boolean isUseUkey();

    /**
     * 根据U-key序列号获取机构用户或者管理员用户。
     * <br>ukey序列号在管理员用户与机构用户间唯一
     *
     * @param serialNo U-key序列号
     * @return 若是管理员用户返回AdminUser <br>
     *         若是机构用户返回User <br>
     *         未绑定ukey返回null
     */
    public UserInfo getUserInfo(String serialNo);

    /**
     * 校验ukey锁绑定的用户是否为当前用户。
     * <br>若未绑定ukey或ukey绑定为当前用户，则不校验
     *
     * @param ukeyno U-key序列号
     * @param userId 当前用户id
     */
    void checkUkey(String ukeyno, String userId);
}
