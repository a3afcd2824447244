/*
 * Loads the password-policy levels from a UTF-8, tag-structured text config at startup and turns
 * them into per-login prompts asking the user to change their password. The no-argument init()
 * reads the VFS copy if it exists, else the bundled default resource, parses each tagged block
 * into a UserPwdSecurity, and then writes the result back. The block tagged currentpwd becomes the
 * active policy, and every other block goes into the level list. getPwdMessage reads a session
 * attribute and runs the first-login, admin-reset, expiry and strength checks in that order,
 * putting the first hit under data.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.util.IOUtils;
import com.mellavex.io.TxtLoader;
import com.mellavex.io.TxtSaver;
import com.mellavex.util.StrFunc;
import com.mellavex.util.StringMap;
import com.mellavex.util.i18n.I18N;
import com.mellavex.vfs2.VfsFile2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserPwdSecurityMgr {
	//用户属性设置的文件名
	public static final String USERPW0D_CONF="pwdsecurity.conf";
	
	//全部级别的设置
	private List<UserPwdSecurity> pwdsecs;
	//当前级别的密码设置
	private UserPwdSecurity currentpwd=new UserPwdSecurity();
	
	@Autowired
	private LoginPwdStateService stateService;

	@Autowired
	private LoginPwdStateService lgService;
	/**
	 * Parses one block per tag: readTag and getTagName give the block name, blank names are
	 * skipped, and getContentMap2 reads the block content up to the closing tag built by
	 * getTagEnd. currentpwd is reset first, so a file without a currentpwd block leaves a fresh
	 * default policy. pwdsecs must already exist, which the no-argument init() ensures.
	 */
	private void init(InputStream in) throws IOException {
		TxtLoader loader=new TxtLoader();
		String ln=null;
		StringMap map=null;
		currentpwd=new UserPwdSecurity();
		try {
			loader.prepareRead(in, "UTF-8");
			while(loader.hasLine()){
				ln=loader.readTag();
				ln=loader.getTagName(ln);
				if(StrFunc.isNull(ln))
					continue;
				map=loader.getContentMap2(getTagEnd(ln));
				UserPwdSecurity pwdsec=new UserPwdSecurity();
				pwdsec.setName(ln);
				pwdsec.load(map);
				if(StrFunc.compareStr(ln, "currentpwd")){
					setCurrentpwd(pwdsec);
				}else{
					// Names are not deduplicated, so a repeated tag adds a second entry, and the
					// lookup methods return the first match.
					pwdsecs.add(pwdsec);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	private String getTagEnd(String s){
		return "</"+s+'>';
	}
	private VfsFile2 getFile(String name){
		return VfsHelper.getVfsFile(name);
	}
	/**
	 * Writes every level and then the current policy, each as a start tag, one map line and an end
	 * tag, which is the layout init(InputStream) reads back. The stream is closed even when
	 * writing throws.
	 */
	public void save2Vfs() throws IOException{
		VfsFile2 file=getFile(USERPW0D_CONF);
		file.ensureExists(false);
		OutputStream out=file.getOutputStream();
		try{
			TxtSaver saver=new TxtSaver();
			saver.prepareWrite(out, "UTF-8");
			for(int i=0;i<pwdsecs.size();i++){
				UserPwdSecurity pwdsec=pwdsecs.get(i);
				saver.writeTagStart(pwdsec.getName());
				saver.writeLine(pwdsec.save2Map());
				saver.writeTagEnd(pwdsec.getName());
			}
			saver.writeTagStart(currentpwd.getName());
     		StringMap currMap = currentpwd.save2Map();
			saver.writeLine(currMap);
			saver.writeTagEnd(currentpwd.getName());
			saver.flush();
		}finally{
			out.close();
		}
	}
	/**
	 * 根据名称获得不同的等级的配置 如果有返回配置对象，没有返回null 
	 * 名称为空时返回null
	 * @param name
	 * @return
	 */
	public UserPwdSecurity getPwdSecByName(String name){
		if(StrFunc.isNull(name)){
			return null;
		}
		UserPwdSecurity pwdsec=null;
		for(int i=0;i<pwdsecs.size();i++){
			pwdsec=pwdsecs.get(i);
			if(StrFunc.compareStr(pwdsec.getName(), name)){
				return pwdsec;
			}
		}
		return null;
	}
	/**
	 * 获得指定等级的密码配置对象
	 * @param strength
	 * @return
	 */
	public UserPwdSecurity getPwdSecByStrength(int strength){
		// Scans in list order and returns the first level whose strength equals the argument, or
		// null when none matches.
		for(int i=0;i<pwdsecs.size();i++){
			UserPwdSecurity pwdsec=pwdsecs.get(i);
			if(pwdsec.getPwdstrength()==strength){
				return pwdsec;
			}
		}
		return null;
	}
	
	/**
	 * 获得在使用的密码配置
	 * @return
	 */
	public UserPwdSecurity getCurrentpwd() {
		return currentpwd;
	}
	/**
	 * 设置当前使用的密码配置对象
	 * @param currentpwd
	 */
	public void setCurrentpwd(UserPwdSecurity currentpwd) {
		synchronized (this.currentpwd) {
			this.currentpwd=currentpwd;
			// The fixed name makes save2Vfs write this policy under the tag that init(InputStream)
			// treats as the active one.
			this.currentpwd.setName("currentpwd");
		}
	}
	
	private JSONObject checkFirstLogin(Login login){
		//首次登录的强制修改密码
		if(currentpwd.isFirstlogin()&&lgService.isFirstLogin(login.getId())){
			JSONObject json = new JSONObject();
			json.put("isForce", true);
			json.put("message",I18N.getString("com.mellavex.eacl.user.userpwdsecuritymgr.firstlogin", "首次登录，需要修改密码。"));
			return json;
		}
		return null;
	}
	
	private JSONObject checkPwdChange(Login login){
		//管理员修改密码的强制修改密码
		if(currentpwd.isPwdchange()&&lgService.isPwdChange(login.getId())){
			JSONObject json = new JSONObject();
			json.put("isForce", true);
			json.put("message",I18N.getString("com.mellavex.eacl.user.userpwdsecuritymgr.ispwdchange", "管理员修改了您的密码，您需重新修改自己的密码。"));
			return json;
		}
		return null;
	}

	private JSONObject checkOverdue(Login login){
		//过期的强迫修改密码
		UserPwdSecurity userPwdSecurity = currentpwd;
		// The day count is converted to milliseconds with long factors, so large values do not
		// overflow int; for example, 90 days gives 7,776,000,000 ms. A value of 0 or less disables
		// the expiry check.
		long pwdexpired = userPwdSecurity.getPwdexpired()*24L*60L*60L*1000L;
		if(pwdexpired>0){
			UserInfo lgUser=login.getUserInfo();
			Calendar time=lgUser.getLastpwdmodifytime();
			// A user with no recorded change time is never prompted about expiry.
			if(time == null) {
				return null;
			}
			long lastpwdmodifytime= time.getTimeInMillis();
			// The overdue day count rounds partial days up. With a 90-day limit and 90.5 days
			// since the last change, the excess of half a day divides to 0, plus 1 gives 1 day.
			if(lastpwdmodifytime>0&&(System.currentTimeMillis()-lastpwdmodifytime)>pwdexpired){
				//过期天数
				long day = ((System.currentTimeMillis()-lastpwdmodifytime-pwdexpired)/(24*60*60*1000))+1;
				//是否强迫修改密码   1不强迫 其它强迫
				int pwdExpiredAct = userPwdSecurity.getPwdexpiredact();
				//过期消息
				String message = I18N.getString("com.mellavex.eacl.user.userpwdsecuritymgr.pwdovertime", "当前密码已过期{0}天，请修改！",new Object[]{day});
				
				JSONObject json = new JSONObject();
				// Only action value 1 gives a soft reminder; any other value forces the change.
				if(pwdExpiredAct==1){
					json.put("isForce", false);
				}else{
					json.put("isForce", true);
				}
 				json.put("message",message);
				return json;
			}
		}
		return null;
	}

	private JSONObject checkPwdStrength(JSONObject pwdJson){
		//密码强度或长度不够，提示修改密码
		int pwdStrength=StrFunc.parseInt(pwdJson.get("pwdstrength"),0);
		int pwdLength=StrFunc.parseInt(pwdJson.get("pwdlength"),0);

		// A policy with both length and strength set to 0 disables this check.
		if(currentpwd.getPwdlength()==0 && currentpwd.getPwdstrength()==0){
			return null;
		}

		if(pwdLength >= currentpwd.getPwdlength() && pwdStrength >= currentpwd.getPwdcontent()){
			return null;
		}

		// A short or weak password only produces a soft reminder, never a forced change.
		JSONObject json = new JSONObject();
		json.put("isForce", false);
		json.put("message",I18N.getString("com.mellavex.eacl.user.userpwdsecuritymgr.isstrength", "当前密码强度较低，为了您账号的安全，建议您修改密码。"));
		return json;
	}
	
	public JSONObject getPwdMessage(Login login){
		JSONObject json=null;
		HttpServletRequest req= WebUtils.getRequest();
		// Without this session attribute nothing is returned. With it, the parsed attribute is
		// always returned, and data is null when isCheck is false or no check fires.
		Object obj = req.getSession().getAttribute("eacl_shouldsetpwd");
		if(obj==null){
			return null;
		}
		JSONObject pwdJson = new JSONObject(StrFunc.object2str(obj));
		boolean isCheck=StrFunc.parseBoolean(pwdJson.get("isCheck"),false);
		if(isCheck){
			// The first non-null result wins, so first-login and admin-reset prompts take
			// precedence over expiry and strength.
			json= checkFirstLogin(login);
			if(json==null){
				json= checkPwdChange(login);
			}
			if(json==null){
				json=checkOverdue(login);
			}
			if(json==null){
				json=checkPwdStrength(pwdJson);
			}
		}

		pwdJson.put("data",json);
		return pwdJson;
	}

	public List<UserPwdSecurity> getPwdsecs() {
		return pwdsecs;
	}
	@PostConstruct
	public void init(){
		// The list is created before the early return, so getPwdsecs gives an empty list rather
		// than null when no config is found.
		pwdsecs=new ArrayList<UserPwdSecurity>();
		InputStream in = null;
		VfsFile2 file = getFile(USERPW0D_CONF);
		if(file!=null && file.exists() && file.isFile()) { //文件存在,先读Vfs文件
			in = file.getInputStream();
		} else{ //否则用默认配置
			in = getClass().getResourceAsStream("/config/org/"+USERPW0D_CONF);
		}
		if(in==null)
			return;
		try {
			init(in);
			// Writing back right after the load creates the VFS copy from the bundled default on
			// the first run.
			save2Vfs();
		} catch (Exception e) {
			// Failures are printed and swallowed, leaving whatever blocks were parsed before the
			// error.
			e.printStackTrace();
		}finally{
			IOUtils.closeQuietly(in);
		}
		
	}

	public void destroy() {
		// After this call the getters return null until init runs again; reInit does both steps.
		pwdsecs=null;
		currentpwd=null;
	}

	public void reInit() {
		destroy();
		init();
	}

	public Serializable getHashDetails() {
		return null;
	}

	public void release() { 
		reInit();
	}

	public void updateChildrenResource(int oper, String resourceid,Map<Object, Object> params) {
		// The operation and its arguments are ignored; any children-resource update reloads the
		// whole config.
		release();
	}
}
