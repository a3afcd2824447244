/*
 * Holds the password security policy for users (strength, length, content rules, expiry and its
 * action, image-check and error limits, wait time, window and login flags) and moves it between a
 * StringMap, a JSONObject and a VFS properties file. The load methods overwrite every numeric
 * field, using 0 for missing keys, and set the boolean flags with their own defaults. The key
 * constants give every form the same names, so a map from save2Map or a JSON object from save2Json
 * uses the names that the matching load method reads.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.util.MiniProperties;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.VfsFile2;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户密码安全策略
 * 
 */
public class UserPwdSecurity {
    /**
     * Key names shared by the map, JSON and VFS forms below; renaming one changes the stored files
     * and maps alike.
     */
    public static String PROP_PW0DSTRENGTH = "pwdstrength";// 强度

    public static String PROP_PW0DLENGTH = "pwdlength";// 长度

    public static String PROP_PW0DCONTENT = "pwdcontent";// 包含内容

    public static String PROP_PW0DEXPIRED = "pwdexpired";// 密码过期期限

    public static String PROP_PW0DEXPIREDACT = "pwdexpiredact";// 密码到期动作

    public static String PROP_PW0DVERIFYIMAGETIMES = "pwdverifyimagetimes";// 验证图片登录次数

    public static String PROP_PW0DERRORTIMES = "pwderrortimes";// 密码错误多次后账户就禁用

    public static String PROP_PW0DWAITTIME = "pwdwaittime";// 等待时间

    public static String PROP_MAXBROWSER = "maxbrowser";// 是否打开浏览器时最大化窗口

    /**
     * Keys for the display caption of a strength entry and for its i18n lookup key.
     */
    public static String STRENGTH_CAPTION = "caption";// 强度中的caption

    public static String STRENGTH_CAPTIONKEY = "captionkey";// 强度中的captionkey

    public static String PROP_FIRSTLOGINPW0DMODIFY = "firstloginpwdmodify";// 首次登录强制修改密码

    public static String PROP_PW0DCHANGEMODIFY = "pwdchangemodify";// 管理员修改用户密码后，用户登录强制修改密码

    // 密码强度
    private int pwdstrength;

    // 密码长度
    private int pwdlength;

    // 密码包含内容
    private int pwdcontent;

    // 密码过期期限
    private int pwdexpired;

    // 密码过期处理动作
    private int pwdexpiredact;

    // 登录输入图片校验次数
    private int pwdverifyimagetimes;

    // 密码输错多少次账户禁用
    private int pwderrortimes;

    // 等待时间
    private int pwdwaittime;

    // 浏览器最大最小化
    private boolean maxbrowser = true;

    /**
     * Plain caption text; getCaption either returns it directly or passes it to I18N together with
     * captionkey.
     */
    private String caption;

    private String captionkey;

    private String name;

    /**
     * Login flags read under PROP_FIRSTLOGINPW0DMODIFY and PROP_PW0DCHANGEMODIFY; they appear in
     * the map and JSON forms but not in the VFS file.
     */
    private boolean firstlogin = false;

    private boolean pwdchange = false;

    /**
     * All numeric settings start at 0, maxbrowser at true and both login flags at false until a
     * load method or setter changes them.
     */
    public UserPwdSecurity() {
    }

    /**
     * 将信息存入Vfs中
     */
    public void save2vfs() {
        // Writes only the eight numeric settings and maxbrowser; caption, captionkey, name and the
        // two login flags are not part of the file.
        MiniProperties props = new MiniProperties();
        props.setInt(PROP_PW0DSTRENGTH, getPwdstrength());
        props.setInt(PROP_PW0DLENGTH, getPwdlength());
        props.setInt(PROP_PW0DCONTENT, getPwdcontent());
        props.setInt(PROP_PW0DEXPIRED, getPwdexpired());
        props.setInt(PROP_PW0DEXPIREDACT, getPwdexpiredact());
        props.setInt(PROP_PW0DVERIFYIMAGETIMES, getPwdverifyimagetimes());
        props.setInt(PROP_PW0DERRORTIMES, getPwderrortimes());
        props.setInt(PROP_PW0DWAITTIME, getPwdwaittime());
        props.setBoolean(PROP_MAXBROWSER, getMaxbrowser());
        // The file pwdsecurity.conf is resolved through VfsHelper, and ensureExists runs before
        // the output stream is opened.
        VfsFile2 file = VfsHelper.getVfsFile("pwdsecurity.conf");
        file.ensureExists(true);
        OutputStream out = file.getOutputStream();
        try {
            // Stored as UTF-8; an IOException from store or close is printed and not rethrown, and
            // the finally block closes the stream on both paths.
            props.store(out, null, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void load(StringMap props) {
        // A null map leaves every field unchanged. Otherwise every field is overwritten: missing
        // numbers become 0, maxbrowser defaults to true and the two login flags to false, so
        // loading a partial map resets the settings it does not mention.
        if (props == null) {
            return;
        }
        setCaption(props.getString(STRENGTH_CAPTION));
        setCaptionkey(props.getString(STRENGTH_CAPTIONKEY));
        setPwdstrength(props.getInt(PROP_PW0DSTRENGTH, 0));
        setPwdlength(props.getInt(PROP_PW0DLENGTH, 0));
        setPwdcontent(props.getInt(PROP_PW0DCONTENT, 0));
        setPwdexpired(props.getInt(PROP_PW0DEXPIRED, 0));
        setPwdexpiredact(props.getInt(PROP_PW0DEXPIREDACT, 0));
        setPwdverifyimagetimes(props.getInt(PROP_PW0DVERIFYIMAGETIMES, 0));
        setPwderrortimes(props.getInt(PROP_PW0DERRORTIMES, 0));
        setPwdwaittime(props.getInt(PROP_PW0DWAITTIME, 0));
        setMaxbrowser(props.getBool(PROP_MAXBROWSER, true));
        setFirstlogin(props.getBool(PROP_FIRSTLOGINPW0DMODIFY, false));
        setPwdchange(props.getBool(PROP_PW0DCHANGEMODIFY, false));
    }

    /**
     * Same defaults as load(StringMap), except that caption and captionkey are set only when
     * containCaption is true. Booleans are read with optString and StrFunc.parseBoolean, so a JSON
     * boolean is first turned into its string form.
     */
    public void load(JSONObject json, boolean containCaption) {
        if (json == null) {
            return;
        }
        if (containCaption) {
            setCaption(json.optString(STRENGTH_CAPTION));
            setCaptionkey(json.optString(STRENGTH_CAPTIONKEY));
        }
        setPwdstrength(json.optInt(PROP_PW0DSTRENGTH, 0));
        setPwdlength(json.optInt(PROP_PW0DLENGTH, 0));
        setPwdcontent(json.optInt(PROP_PW0DCONTENT, 0));
        setPwdexpired(json.optInt(PROP_PW0DEXPIRED, 0));
        setPwdexpiredact(json.optInt(PROP_PW0DEXPIREDACT, 0));
        setPwdverifyimagetimes(json.optInt(PROP_PW0DVERIFYIMAGETIMES, 0));
        setPwderrortimes(json.optInt(PROP_PW0DERRORTIMES, 0));
        setPwdwaittime(json.optInt(PROP_PW0DWAITTIME, 0));
        setMaxbrowser(StrFunc.parseBoolean(json.optString(PROP_MAXBROWSER), true));
        setFirstlogin(StrFunc.parseBoolean(json.optString(PROP_FIRSTLOGINPW0DMODIFY), false));
        setPwdchange(StrFunc.parseBoolean(json.optString(PROP_PW0DCHANGEMODIFY), false));
    }

    /**
     * 将数据放入StringMap中
     */
    public StringMap save2Map() {
        StringMap map = new StringMap();
        // caption is written through getCaption, so the stored value is the I18N result whenever
        // captionkey is set, while captionkey is written from the raw field.
        map.setValue(STRENGTH_CAPTION, getCaption());
        map.setValue(STRENGTH_CAPTIONKEY, captionkey);
        map.setValue(PROP_PW0DSTRENGTH, getPwdstrength());
        map.setValue(PROP_PW0DLENGTH, getPwdlength());
        map.setValue(PROP_PW0DCONTENT, getPwdcontent());
        map.setValue(PROP_PW0DEXPIRED, getPwdexpired());
        map.setValue(PROP_PW0DEXPIREDACT, getPwdexpiredact());
        map.setValue(PROP_PW0DVERIFYIMAGETIMES, getPwdverifyimagetimes());
        map.setValue(PROP_PW0DERRORTIMES, getPwderrortimes());
        map.setValue(PROP_PW0DWAITTIME, getPwdwaittime());
        map.setValue(PROP_MAXBROWSER, getMaxbrowser());
        map.setValue(PROP_FIRSTLOGINPW0DMODIFY, isFirstlogin());
        map.setValue(PROP_PW0DCHANGEMODIFY, isPwdchange());
        return map;
    }

    public JSONObject save2Json() throws JSONException {
        // Same values as save2Map; because JSONObject.put removes a key when given null, a null
        // caption or captionkey leaves that key out of the JSON.
        JSONObject json = new JSONObject();
        json.put(STRENGTH_CAPTION, getCaption());
        json.put(STRENGTH_CAPTIONKEY, captionkey);
        json.put(PROP_PW0DSTRENGTH, getPwdstrength());
        json.put(PROP_PW0DLENGTH, getPwdlength());
        json.put(PROP_PW0DCONTENT, getPwdcontent());
        json.put(PROP_PW0DEXPIRED, getPwdexpired());
        json.put(PROP_PW0DEXPIREDACT, getPwdexpiredact());
        json.put(PROP_PW0DVERIFYIMAGETIMES, getPwdverifyimagetimes());
        json.put(PROP_PW0DERRORTIMES, getPwderrortimes());
        json.put(PROP_PW0DWAITTIME, getPwdwaittime());
        json.put(PROP_MAXBROWSER, getMaxbrowser());
        json.put(PROP_FIRSTLOGINPW0DMODIFY, isFirstlogin());
        json.put(PROP_PW0DCHANGEMODIFY, isPwdchange());
        return json;
    }

    public int getPwdstrength() {
        return pwdstrength;
    }

    public void setPwdstrength(int pwdstrength) {
        this.pwdstrength = pwdstrength;
    }

    public int getPwdlength() {
        return pwdlength;
    }

    public void setPwdlength(int pwdlength) {
        this.pwdlength = pwdlength;
    }

    public int getPwdcontent() {
        return pwdcontent;
    }

    public void setPwdcontent(int pwdcontent) {
        this.pwdcontent = pwdcontent;
    }

    public int getPwdexpired() {
        return pwdexpired;
    }

    public void setPwdexpired(int pwdexpired) {
        this.pwdexpired = pwdexpired;
    }

    public int getPwdexpiredact() {
        return pwdexpiredact;
    }

    public void setPwdexpiredact(int pwdexpiredact) {
        this.pwdexpiredact = pwdexpiredact;
    }

    public int getPwdverifyimagetimes() {
        return pwdverifyimagetimes;
    }

    public void setPwdverifyimagetimes(int pwdverifyimagetimes) {
        this.pwdverifyimagetimes = pwdverifyimagetimes;
    }

    public int getPwderrortimes() {
        return pwderrortimes;
    }

    public void setPwderrortimes(int pwderrortimes) {
        this.pwderrortimes = pwderrortimes;
    }

    public int getPwdwaittime() {
        return pwdwaittime;
    }

    public void setPwdwaittime(int pwdwaittime) {
        this.pwdwaittime = pwdwaittime;
    }

    public boolean getMaxbrowser() {
        return maxbrowser;
    }

    public void setMaxbrowser(boolean maxbrowser) {
        this.maxbrowser = maxbrowser;
    }

    public String getCaption() {
        // With no captionkey the plain caption is returned; otherwise the text comes from
        // I18N.getString with captionkey as the key and the plain caption as the second argument.
        if (StrFunc.isNull(this.captionkey)) {
            return caption;
        } else {
            return I18N.getString(captionkey, caption);
        }
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setCaptionkey(String captionkey) {
        this.captionkey = captionkey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFirstlogin() {
        return firstlogin;
    }

    public void setFirstlogin(boolean firstlogin) {
        this.firstlogin = firstlogin;
    }

    public boolean isPwdchange() {
        return pwdchange;
    }

    public void setPwdchange(boolean pwdchange) {
        this.pwdchange = pwdchange;
    }
}
