package com.mellavex.eacl;

import com.mellavex.eacl.exp.ExtPropertiesAccessableBeanObj;
import com.mellavex.eacl.exp.ServerExpCompilerHelper;
import com.mellavex.eacl.exp.ServerExpHelper;
import com.mellavex.ecore.domain.IdEntity;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.i18n.I18N;

import java.io.Serializable;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * User record exposed to the expression engine; extra fields live in the parent's ext-value map,
 * not in fields here.
 */
public class User extends ExtPropertiesAccessableBeanObj implements UserInfo, IdEntity, Serializable, Cloneable {

	private static final long serialVersionUID = 4778967347654560934L;

	private static final Logger log = LoggerFactory.getLogger(User.class);

	private String            userid;          // 用户id
	private String            caption;         // 用户名称
	private String            orgid;           // 所属组织id
	private String            orgcaption;      // 所属组织名称
	private String            password;        // 用户密码
	/**
	 * New users are enabled unless set otherwise.
	 */
	private boolean           enabled = true;                 // 用户是否有效
	private String            email;           // 电子邮箱
	private String            tel;             // 联系方式
	private Calendar          lastmodifytime;  // 用户信息的最后修改时间
	private Calendar          lastpwdmodifytime; // 密码的最后修改时间
	private Calendar          effectivedate;   // 用户的有效期
	private String            ukey;            // 用户ukey编码

	public User() {
		super();
	}

	/** 构造时，不会创建额外字段对象。 */
	public User(String userid, String caption, String orgid, String password, boolean enabled, String email, String tel, Calendar lastmodifytime, Calendar lastpwdmodifytime, Calendar effectivedate) {

		super();
		this.userid = userid;
		this.caption = caption;
		this.orgid = orgid;
		this.password = password;
		this.enabled = enabled;
		this.email = email;
		this.tel = tel;
		this.lastmodifytime = lastmodifytime;
		this.lastpwdmodifytime = lastpwdmodifytime;
		this.effectivedate = effectivedate;
	}

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the caption
	 */
	public String getCaption() {
		return caption;
	}

	/**
	 * @param caption
	 *            the caption to set
	 */
	public void setCaption(String caption) {
		this.caption = caption;
	}

	/**
	 * @return the orgid
	 */
	public String getOrgid() {
		return orgid;
	}

	/**
	 * @param orgid
	 *            the orgid to set
	 */
	public void setOrgid(String orgid) {
		this.orgid = orgid;
	}

	public String getOrgcaption() {
		return orgcaption;
	}

	/**
	 * @param orgcaption
	 */
	public void setOrgcaption(String orgcaption) {
		this.orgcaption = orgcaption;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled
	 *            the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}

	/**
	 * @param email
	 *            the email to set
	 */
	public void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @return the tel
	 */
	public String getTel() {
		return tel;
	}

	/**
	 * @param tel
	 *            the tel to set
	 */
	public void setTel(String tel) {
		this.tel = tel;
	}

	/**
	 * @return the lastmodifytime
	 */
	public Calendar getLastmodifytime() {
		return lastmodifytime;
	}

	/**
	 * @param lastmodifytime
	 *            the lastmodifytime to set
	 */
	public void setLastmodifytime(Calendar lastmodifytime) {
		this.lastmodifytime = lastmodifytime;
	}

	/**
	 * @return the lastpwdmodifytime
	 */
	public Calendar getLastpwdmodifytime() {
		return lastpwdmodifytime;
	}

	/**
	 * @param lastpwdmodifytime
	 *            the lastpwdmodifytime to set
	 */
	public void setLastpwdmodifytime(Calendar lastpwdmodifytime) {
		this.lastpwdmodifytime = lastpwdmodifytime;
	}

	/**
	 * @return the effectivedate
	 */
	public Calendar getEffectivedate() {
		return effectivedate;
	}

	/**
	 * @param effectivedate
	 *            the effectivedate to set
	 */
	public void setEffectivedate(Calendar effectivedate) {
		this.effectivedate = effectivedate;
	}

	/**
	 * @return the extfields
	 */
	public Map<String, Object> getExtfields() {
		return getExtValues();
	}

	/**
	 * 设置扩展字段。 内部可能用到 this.getExtfields(); 因此此处用parent方法来 修改
	 * 
	 * @param extfields
	 *            the extfields to set
	 */
	public void setExtfields(Map<String, Object> extfields) {
		// Merges into the existing map rather than replacing it, so keys not in extfields survive;
		// a null map throws.
		this.getExtfields().putAll(extfields);
	}

	/**
	 * 判断用户是否有效。
	 * 
	 * @return
	 */
	public boolean isEffective() {
		// No effective date means the user never expires; otherwise it expires once the current
		// time reaches that date.
		return effectivedate == null ? true : effectivedate.after(Calendar.getInstance());
	}

	/**
	 * 会clone额外字段。
	 */
	public User clone() {
		// Calendar fields are shared with the copy, so changing one mutates both users; only the
		// ext-field map is copied.
		User user = new User(userid, caption, orgid, password, enabled, email, tel, lastmodifytime, lastpwdmodifytime, effectivedate);
		Map<String, Object> fields = new HashMap<String, Object>(getExtfields());
		user.setExtfields(fields);
		// orgcaption and ukey are not constructor arguments and must be copied separately.
		user.setOrgcaption(orgcaption);
		user.setUkey(ukey);
		return user;
	}

	/**
	 * 支持子对象属性
	 */
	public Object _exp_getProperty(String name, ExpEvaluateHelper vx) {
		//为了跟org.caption之类的格式兼容,所以在此处转为小写
		name = StrFunc.toLowerCase(name);
		// Lower-casing first lets ORG, Org and org all reach getOrg.
		if ("org".equals(name)) {
			return getOrg();
		}
		// Only a null result tries the server-side extended property; a failed lookup is logged
		// and null is returned.
		Object prop = super._exp_getProperty(name, vx);
		if (prop == null && vx != null) {//有可能是额外属性
			Object serverExp = null;
			try {
				serverExp = vx.getObject(ServerExpCompilerHelper.VAR_SERVEREXP, vx);
			} catch (Exception e) {
				log.error(I18N.getString("com.mellavex.eacl.user.getserverexperror","获取serverexp对象失败"), e);
			}
			if (serverExp != null && serverExp instanceof ServerExpHelper) {
				return ((ServerExpHelper) serverExp).getUserExtProp(this, name, vx);
			}
		}
		return prop;
	}

	/**
	 * Returns null here, so org-based expressions yield null unless a subclass overrides this.
	 */
	protected Object getOrg() {
		return null;
	}

	public String getId() {
		return this.getUserid();
	}

	public void setId(String id) {
		this.setUserid(id);
	}

	public String getName() {
		return this.getCaption();
	}

	/**
	 * The locale flag is ignored; both variants return the caption.
	 */
	public String getName(boolean isDefaultLocale) {
		return this.getCaption();
	}

	public void setName(String name) {
		setCaption(name);
	}

	@Override
	public boolean changePwd(String oldpwd, String newpwd) throws Exception {
		// The old password is checked before changing; a wrong one returns false without calling
		// changePassword.
		UserService service = SpringContextHolder.getBean(UserOrgServiceFactory.class).getUserService();
		if (!service.checkPassword(this, oldpwd)) {
			return false;
		}

		// Uses the current request's login as the actor, so calling this outside a request depends
		// on WebUtils.getLogin.
		service.changePassword(WebUtils.getLogin(), getId(), oldpwd, newpwd);
		// Stores the plain new password on this object only after the service call succeeds.
		this.setPassword(newpwd);
		return true;
	}

	@Override
	public String getUkey() {
		return ukey;
	}
	
	public void setUkey(String ukey) {
		this.ukey = ukey;
	}
}
