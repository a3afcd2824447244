/*
 * Keeps the administrator accounts in an insertion-ordered map keyed by id and mirrors them to one
 * XML file in the VFS. On startup it loads the file. If the file is absent, unreadable, has the
 * wrong root or yields no admins, a default admin is added and the file is rewritten. Login,
 * lookup and password checks read the map, while changePwd and init write the whole file back.
 * addAdmin and reloadAdmin lock on the map.
 */
package com.mellavex.eacl.user.admin;

import com.mellavex.ecore.vfs.VfsServiceFactory;
import com.mellavex.exception.RuntimeException4I18N;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.VfsFile2;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Component
public class AdminsManager {
	@Autowired
	private VfsServiceFactory vfs;
	/**
	 * Insertion order follows the file, so writeToVfs keeps that order and getAdminOne returns the
	 * first enabled admin that was read.
	 */
	private Map<String, AdminUser> admins = new LinkedHashMap<String, AdminUser>();

	private static final String FILENAME = "/root/products/eacl/serveruser.xml";
	
	@PostConstruct
	public void init(){
		boolean hasvfs = false;
		try {
			hasvfs = loadFromVfs();
		} catch (Exception e) {
			e.printStackTrace();
		}//读取eacl的用户账号文件。
		if(!hasvfs){
			//  默认一个默认用户 admin
			addAdmin(AdminUser.makeDefaultAdmin());
			try {
				writeToVfs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void reloadAdmin(){
		// Unlike init, a failed or empty reload leaves the map empty, with no default admin added
		// and no file written.
		synchronized (admins) {
			admins.clear();
			try {
				loadFromVfs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private boolean loadFromVfs() throws Exception{
		VfsFile2 file = vfs.getVfsFile(FILENAME);
		if(file.exists()){
			InputStream in=file.getInputStream();
			try {
				Document doc= XmlFunc.getDocument(in);
				Element el = XmlFunc.getRootElement(doc);
				// A root element other than admins is rejected before any admin is added.
				if(isSupportNodeName(el.getNodeName())==false){
					return false;
				}
				List<Element> childNodes =XmlFunc.getChildElements(el);
				if(childNodes!=null&&childNodes.size()>0){
					for(Element item:childNodes){
						if(AdminUser.isSupportNodeName(item.getNodeName())){
							// A duplicate id in the file makes addAdmin throw, which ends the load
							// with an exception.
							addAdmin(AdminUser.readFromXml(item));
						}
					}
				}
				// Returns true only when at least one admin ended up in the map.
				if(admins==null||admins.size()==0){
					return false;
				}
				return true;
			} finally {
				in.close();
			}
		}else{
			return false;
		}
	}

	public boolean changePwd(String adminID, String oldpw, String newpw) throws Exception{
		AdminUser admin = getAdmin(adminID);
		// Throws NullPointerException if the id is unknown or the account is disabled, because
		// getAdmin then returns null.
		if (!StrFunc.comparePassword(admin.getPassword(), oldpw)) {
			return false;
		}
		// The new password is stored as given; wirteToXml passes it through encryptPassword when
		// the file is written.
		admin.setPwd(newpw);
		admin.setLastModityTime(System.currentTimeMillis());
		
		writeToVfs();
		return true;
	}
	
	public void writeToVfs() throws Exception{
		
		// Rebuilds the whole document from the map on each call, including disabled admins, and
		// overwrites the file with it.
		Document doc= XmlFunc.createDocument("admins");
		Element element = XmlFunc.getRootElement(doc);
		if(admins!=null&&admins.size()>0){
			Collection<AdminUser> colladmin=admins.values();
			for(AdminUser user:colladmin){
				element.appendChild(user.wirteToXml(doc));
			}
		}
		VfsFile2 file = vfs.getVfsFile(FILENAME);
		file.ensureExists(false);
		file.saveAsXml(doc, "UTF-8");
	}

	public AdminUser adminLogin(String id, String pawd, boolean checkPwd) {
		if(admins!=null&&admins.size()>0){
			AdminUser user=admins.get(id);
			// Unknown or disabled ids give null. When checkPwd is false, the password is not
			// compared at all.
			if(user!=null&&user.isEnabled()&&StrFunc.compareStr(id, user.getId())){
				if(checkPwd&&!StrFunc.comparePassword(user.getPassword(), pawd)){
					return null;
				}
				return user;
			}
		}
		return null;
	}

	public Collection<AdminUser> listAdmins() {
		if(admins==null){
			return null;
		}
		return admins.values();
	}
	
	public AdminUser getAdminOne(){
		// Walks in insertion order and skips disabled accounts; returns null when none is enabled.
		if(admins == null || admins.isEmpty()) return null;
		Iterator<AdminUser> it = admins.values().iterator();
		while(it.hasNext()){
			AdminUser user = it.next();
			if(user.isEnabled())
				return user;
		}
		return null;
	}
	
	public AdminUser getAdmin(String id) {
		if(admins==null){
			return null;
		}
		AdminUser user = admins.get(id);
		if(user==null||!user.isEnabled()){
			return null;
		}
		return user;
	}

	public void addAdmin(AdminUser admin) {
		synchronized (admins) {
			// An existing id throws an i18n runtime exception instead of replacing the entry.
			AdminUser user=admins.get(admin.getId());
			if(user!=null){
				throw new RuntimeException4I18N(
						"com.mellavex.eacl.user.admin.adminsmanager.accountalreadyexit",
						"已存在账号为：{0}的用户!", new Object[]{admin.getId()});
			}
			admins.put(admin.getId(), admin);
		}
	}
	
	//检测超级管理员密码强度
	public synchronized String checkAdminPassword(){
		StringBuffer log = new StringBuffer(32);
		// Collects one warning per admin with a weak password, separated by newlines; returns null
		// when no admin is flagged.
		Iterator<Map.Entry<String, AdminUser>> it = admins.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry<String, AdminUser> adm = it.next();
			AdminUser adu = adm.getValue();
			String logi = checkAdminPassword(adu);
			if(StrFunc.isNull(logi)) continue;
			log.append(logi);
			if(it.hasNext()) log.append("\n");
		}
		if(log.length()>0)return log.toString();
		return null;
	}
	
	private String checkAdminPassword(AdminUser adu){
		String pwd = adu.getPassword();
	    	// Flags a password that matches the admin's own id or any value in a fixed list of
	    	// common simple passwords, each compared through comparePassword.
	    	if(StrFunc.comparePassword(adu.getId(),pwd)//admin/admin
			||StrFunc.comparePassword(pwd,"")//""
			||StrFunc.comparePassword(pwd,"1")//"1"
			||StrFunc.comparePassword(pwd,"123")
			||StrFunc.comparePassword(pwd,"abc")
			||StrFunc.comparePassword(pwd,"111")
			||StrFunc.comparePassword(pwd,"admin")
			||StrFunc.comparePassword(pwd,"111111")
			||StrFunc.comparePassword(pwd,"123456")
			||StrFunc.comparePassword(pwd,"sanlink")
			||StrFunc.comparePassword(pwd,"acmesoft")
			){
			return I18N.getString("com.mellavex.eacl.user.admin.adminsmanager.adminpwdeasy", "超级管理员{0}的密码设置的太简单，建议字符或数字+符号+字符或数字组合； ", new Object[]{adu.getId()});
		 }
		return null;
	}

	private boolean isSupportNodeName(String nodeName){
		return StrFunc.compareStr("admins",nodeName);
	}
}
