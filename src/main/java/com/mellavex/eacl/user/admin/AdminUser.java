/*
 * Represents a built-in administrator account stored as an admin XML element, holding its id,
 * password, enable flag, last change time and address, and an optional ukey. readFromXml and
 * wirteToXml are the load and save halves used by AdminsManager. changePwd lets the manager verify
 * the old password and persist the change before it updates this object. The name is neither read
 * from nor written to XML, so getName falls back to a localized default label.
 */
package com.mellavex.eacl.user.admin;

import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.exp.ExtPropertiesAccessableBeanObj;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;

import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdminUser extends ExtPropertiesAccessableBeanObj implements
		UserInfo {
     
	
	private static final long serialVersionUID = 1104239722943887526L;

	/**
	 * 每个Admin的唯一ID
	 */
	private String id;

	/**
	 * 管理记录的描述
	 */
	private String name;

	/**
	 * 密码
	 */
	private String pwd;

	/**
	 * 最后修改时间
	 */
	private long lastModityTime;

	/**
	 * 最后修改的服务器地址
	 */
	private String lastModityAddress;

	/**
	 * 是否可用
	 */
	private boolean enable;
    
	/**
	 * Ukey编号
	 */
	private String ukey;
	/**
	 * Exact match on the element name admin; the manager uses it to filter child elements before
	 * parsing them.
	 */
	public static boolean isSupportNodeName(String nodeName){
		return StrFunc.compareStr("admin",nodeName);
	}
	
	public static final AdminUser makeDefaultAdmin(){
		// The default account uses admin as both id and password, is enabled, and takes the
		// creation time as its last change time.
		return new AdminUser("admin", null,StrFunc.encryptPassword("admin"), System.currentTimeMillis(),
				 null, true);
	}
	
	public static final AdminUser readFromXml(Element el){
		// Returns null for any other element name, so callers must filter or check the result.
		if(isSupportNodeName(el.getNodeName())==false){
			return null;
		}
		AdminUser user = new AdminUser();
		user.id=el.getAttribute("id");
		// Defaults apply when an attribute is absent or unparseable: enabled becomes true and the
		// time becomes 0.
		user.enable=StrFunc.parseBoolean(el.getAttribute("enable"), true);
		user.lastModityTime=StrFunc.str2long(el.getAttribute("last_modity_time"), 0);
		user.lastModityAddress=el.getAttribute("last_modity_address");
		user.ukey=el.getAttribute("ukey");
		List<Element> childNodes= XmlFunc.getChildElements(el);
		if(childNodes==null||childNodes.size()<=0){
			return user;
		}
		// Only the first passw0rd child is used; without one, pwd stays null.
		for(Element child:childNodes){
			if(StrFunc.compareStr(child.getNodeName(),"passw0rd")){
				user.pwd=child.getTextContent();
				break;
			}
		}
		return user;
	}
	
	public AdminUser() {
		
	}
	
	/**
	 * 
	 * @param id
	 *            用户名
	 * @param name
	 *            用户的描述
	 * @param md5Psw
	 *            加密后的密码
	 * @param lastEditTime
	 * @param lastEditAddress
	 * @param enable
	 */
	public AdminUser(String id, String name, String md5Psw,
			long lastEditTime, String lastEditAddress, boolean enable) {
		super();
		this.id = id;
		this.name = name;
		this.pwd = md5Psw;
		this.lastModityTime = lastEditTime;
		this.lastModityAddress = lastEditAddress;
		this.enable = enable;
	}

	public String getId() {
		return id;
	}
	public String getLastModityAddress() {
		return lastModityAddress;
	}
	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
	public void setLastModityTime(long lastModityTime) {
		this.lastModityTime = lastModityTime;
	}

	public void setLastModityAddress(String lastModityAddress) {
		this.lastModityAddress = lastModityAddress;
	}
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	public Element wirteToXml(Document doc){
		Element adminel=doc.createElement("admin");
		adminel.setAttribute("id", id);
		// A time of 0 or less and an empty address or ukey are left out, so readFromXml later
		// falls back to its defaults for them.
		if(lastModityTime>0){
			adminel.setAttribute("last_modity_time", String.valueOf(lastModityTime));
		}
		if(!StrFunc.isNull(lastModityAddress)){
			adminel.setAttribute("last_modity_address", lastModityAddress);
		}

		if(!StrFunc.isNull(ukey)){
			adminel.setAttribute("ukey", ukey);
		}

		adminel.setAttribute("enable", String.valueOf(enable));
		Element elment=doc.createElement("passw0rd");
		//存在xml中的，一直是加密格式的密码
		elment.setTextContent(StrFunc.encryptPassword(pwd));
		adminel.appendChild(elment);
		return adminel;
	}
	public String getName() {
		if (StrFunc.isNull(name)) {
			return I18N.getString("ES.COMMON.ADMIN",  "超级管理员");
		}
		return name;
	}
	
	
	public String getName(boolean isDefaultLocale) {
		if (StrFunc.isNull(name)) {
			return isDefaultLocale ? I18N.getString("ES.COMMON.ADMIN",  
					"超级管理员", I18N.getDefaultLocale(), null) : I18N
					.getString("ES.COMMON.ADMIN",  "超级管理员");
		}
		return name;
	}
	
	
	public String getPassword() {
		return pwd;
	}

	public Calendar getLastpwdmodifytime() {
		// A time of 0 yields a calendar at the epoch rather than null.
		Calendar cal=Calendar.getInstance();
		cal.setTimeInMillis(lastModityTime);
		return cal;
	}

	public boolean isEnabled() {
		return enable;
	}
	
	public boolean changePwd(String oldpwd, String newpwd) throws Exception {
		AdminsManager adm = (AdminsManager) SpringContextHolder.getBean(AdminsManager.class);
		// The manager checks the old password, stores the new one and writes the file; this object
		// is updated only when that succeeds.
		boolean check = adm.changePwd(getId(), oldpwd, newpwd);
		if(!check)
			return false;
		setPwd(newpwd);
		return true;
	}

	public void setUkeyNo(String ukey) {
		this.ukey=ukey;
	}

	public String getUkey() {
		return ukey;
	}

}
