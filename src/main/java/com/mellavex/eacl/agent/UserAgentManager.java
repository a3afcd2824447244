/*
 * Records one user-agent row per HTTP session and keeps the browser and OS lookup tables filled
 * from the Browser and OperatingSystem enumerations. At startup, the first cluster node rebuilds
 * each lookup table whose row count differs from its enumeration size. Every node then schedules a
 * UserAgentRunner on the idle thread. The addUserAgent methods parse the User-Agent header into a
 * UserAgentInfo and append it to the runner's buffer while holding that list's lock. Queries load
 * the stored row and then its browser and OS rows by id.
 */
package com.mellavex.eacl.agent;

import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.agent.entity.BrowserEntity;
import com.mellavex.eacl.agent.entity.OSystemEntity;
import com.mellavex.eacl.agent.entity.UserAgentEntity;
import com.mellavex.eacl.mobile.MobileEntity;
import com.mellavex.eacl.mobile.MobileService;
import com.mellavex.ecluster.api.Cluster;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.eweb.util.ServletFunc;
import com.mellavex.scheduling.IdleThread;
import com.mellavex.util.StrFunc;
import com.mellavex.util.i18n.I18N;
import com.mellavex.util.security.SecurityFunc;
import com.mellavex.util.useragent.Browser;
import com.mellavex.util.useragent.OperatingSystem;
import com.mellavex.util.useragent.UserAgent;
import com.mellavex.util.useragent.Version;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * 浏览器对象管理器（管理落地表与临时缓存），封装另一层
 *
 */
@Component
@Lazy(false)
@DependsOn({ "jdbc_connfactorymgr","springContextHolder" })
public class UserAgentManager{

	private static Logger log = LoggerFactory.getLogger(UserAgentManager.class);

	@Autowired
	private BrowserRepository browserRepository;
	@Autowired
	private OSystemRepository osystemRepository;
	@Autowired
	private UserAgentRepository useragentRepository;
	@Autowired
	private Cluster cluster;

	// 写日志任务
	private UserAgentRunner thCache;

	private static final int INSERT_PERIOD = 8000; // 写日志周期：毫秒
	// checkFlush tests size greater than this value. With 300 buffered entries nothing happens;
	// with 301, the next add runs the runner before it appends its own record.
	private static final int CACHE_SIZE_DEF = 300;

	@PostConstruct
	public void init() {
		
		// Only the first starting node removes and refills the lookup tables; other nodes skip the
		// rebuild.
		if(cluster.isFirstStartNode()){
			this.repairtTable();
		}
		// Built on every node; its buffer is the list the add methods fill. flush and checkFlush
		// use thCache without a null check, so they rely on init having run.
		this.thCache = new UserAgentRunner(this.useragentRepository);
		// 将日志记录任务放入定时器中
		IdleThread.getDefault().schedule(this.thCache, INSERT_PERIOD);
	}
	
	/**
	 * 1. 创建浏览器信息表 2. 创建操作系统信息表
	 */
	private void repairtTable() {
		// Each table is checked and rebuilt on its own. A count that throws is treated as needing
		// a rebuild.
		if (this.needUpdateBroTable()) {
			this.writeBrowserTable();
		}
		if (this.needUpdateOSTable()) {
			this.writeOSTable();
		}
	}

	/**
	 * 根据sessionId更新userAgent记录
	 * 
	 * @param sessionId
	 * @param browseWidth
	 * @param browseHeight
	 */
	public void updateBySessionId(String sessionId, int browseWidth, int browseHeight) {
		
		// Only the two size columns are named in save, so the other empty fields of this new
		// object are not written. The session id identifies the row, and save evicts that
		// session's cache entry. Errors are logged, not thrown.
		UserAgentInfo uae = new UserAgentInfo();
		uae.setBrowseWidth(browseWidth);
		uae.setBrowseHeight(browseHeight);
		uae.setSessionId(sessionId);

		try {
			useragentRepository.save(uae, "browseWidth", "browseHeight");

		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.updateuseragentfail", "更新UserAgent记录失败！", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
	}

	/**
	 * 写入一个缓存列表
	 */
	public void flush() {
		
		// Writes and empties the shared buffer under its lock, so adds wait until the write ends.
		// If the repository throws, clear is skipped and the buffered entries stay.
		ArrayList<UserAgentInfo> buf = this.thCache.getBuf();
		if(buf == null) return;
		synchronized (buf) {
			
			useragentRepository.flush(buf);
			buf.clear();
		}
	}

	/**
	 * 检查缓存大小是否达到上限，如果达到上限则进行flush
	 */
	private void checkFlush() {
		
		ArrayList<UserAgentInfo> buf = this.thCache.getBuf();
		// The add methods call this while they already hold the same lock, so the re-entrant
		// monitor does not block. The runner then runs on the caller's thread.
		synchronized (buf) {
		    
		    boolean need = false;
		    need = buf.size() > CACHE_SIZE_DEF;
		    if (need) {
		        // 缓存超过上限，直接刷新
		    	this.thCache.run();
		    }
		}
	}

	/**
	 * 根据sessionId查询UserAgent信息
	 * 
	 * @param sessionId
	 */
	public UserAgentInfo queryBySessionId(String sessionId) {
		
		UserAgentInfo uae = new UserAgentInfo();
		
		UserAgentEntity userAgentEntity = null;

		// Returns null only when no row exists for the session. If the find itself throws, the
		// error is logged and the empty object is returned. The browser and OS lookups catch their
		// own errors, so either entity may be null.
		try {
			userAgentEntity = useragentRepository.find(sessionId);
			if(userAgentEntity == null){
				return null;
			}
			//保存浏览器信息
			BrowserEntity be = this.queryByBrowserId(userAgentEntity.getBrowserId());
			uae.setBrowserInfo(be);

			//保存操作系统信息
			OSystemEntity os = this.queryByOsId(userAgentEntity.getOsId());
			uae.setOsInfo(os);
			
			uae.setUserAgentEntity(userAgentEntity);
			

		} catch (Exception e) {
			 String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.viewuseragentfail", "查询UserAgent记录失败！", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		return uae;
	}

	/**
	 * 根据浏览器Id查询浏览器信息
	 * 
	 * @param browserId
	 * @return BrowserEntity
	 */
	public BrowserEntity queryByBrowserId(String browserId) {
		BrowserEntity be = null;
		try {
			be = (BrowserEntity) browserRepository.find(browserId);
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.viewbrowserinfofail", "查询BrowserInfo信息失败！", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		return be;
	}

	/**
	 * 根据操作系统id查询操作系统信息
	 * 
	 * @param osId
	 * @return OSystemEntity
	 */
	public OSystemEntity queryByOsId(String osId) {

		OSystemEntity os = null;
		try {
			os = (OSystemEntity) osystemRepository.find(osId);
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.viewosysteminfofail", "查询OSystemInfo信息失败！", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		return os;
	}
	
	// Desktop entry point: the header is passed through SecurityFunc.checkHttpHeader, and -1 is
	// passed for both sizes, which updateBySessionId can later replace.
	public UserAgentInfo addUserAgent(HttpServletRequest req){
		String ip = ServletFunc.getRemoteAddress(req);
        String sessionid = req.getSession().getId();
        String userAgent = req.getHeader("User-Agent");
        userAgent =	SecurityFunc.checkHttpHeader(null, userAgent);
        String lang = WebUtils.getLocale(req).toString();
        return this.addUserAgent(sessionid,ip,userAgent,lang,-1,-1);
	}
	
	/**
	 * 用于移动端的添加登录日志
	 * 
	 * @param req
	 * @param device
	 * @return
	 */
	public UserAgentInfo addUserAgent(HttpServletRequest req, MobileEntity device){
		// Mobile entry point: it takes the same request values plus the device, with -1 for both
		// sizes.
		String ip = ServletFunc.getRemoteAddress(req);
        String sessionid = req.getSession().getId();
        String userAgent = req.getHeader("User-Agent");
        String lang = WebUtils.getLocale(req).toString();
        return this.addUserAgent(sessionid,ip,userAgent,lang,-1,-1, device);
	}
	
	/**
	 * 用于移动端的添加登录日志
	 * 
	 * @param sessionid
	 * @param ip
	 * @param userAgent
	 * @param lang
	 * @param browseWidth
	 * @param browseHeight
	 * @param device
	 * @return
	 */
	private UserAgentInfo addUserAgent(String sessionid, String ip, String userAgent, String lang, int browseWidth,
					int browseHeight, MobileEntity device)
	{
		// If the session already has a stored row, this returns null and adds nothing, so the same
		// stored session is not recorded twice.
		UserAgentInfo oldBroswer = this.queryBySessionId(sessionid);
		if (oldBroswer != null)
		    return null;
		UserAgentInfo uae = this.parseUserAgentStr(userAgent);
			
		// A blank header gives no parse result; a bare record marked unknown is used instead, so
		// the session is still logged.
		if (uae == null) {
			uae = new UserAgentInfo();
			uae.setOsId("unknown");
			uae.setUserAgent("unknown");
		}
		
		try{
			//添加浏览器信息的sessionId
			uae.setSessionId(sessionid);
			//添加IP来源
			uae.setIp(ip);
			//添加浏览器宽度
			uae.setBrowseWidth(browseWidth);
			//添加浏览器高度
			uae.setBrowseHeight(browseHeight);
			//添加区域化信息
			uae.setLang(lang);
			uae.setDate(new Date());
			
			// The device is saved through MobileService and its id stored. The text brand/os then
			// replaces the user-agent string, the description and the parsed browser name; brand B
			// with os O gives "B/O".
			if (device != null) {
				uae.setIsMobileDevice(true);
				uae.setMobileId(device.getMobileId());
				
				MobileService mobileService = SpringContextHolder.getBean(MobileService.class);
				MobileEntity mobileEntity = mobileService.add(device);
				
				uae.setDeviceId(mobileEntity.getId());
				String desc = device.getBrand() + "/" + device.getOs();
				uae.setUserAgent(desc);
				uae.setDesc(desc);
				
				BrowserEntity browserInfo = uae.getBrowserInfo();
				if(browserInfo != null){
					browserInfo.setName(desc);
				}
			}
			
			// checkFlush runs while this method holds the buffer lock, so no other add can come
			// between the size check and the append.
			if(thCache != null){
				ArrayList<UserAgentInfo> buf = this.thCache.getBuf();
				synchronized (buf) {
				    this.checkFlush();
				    buf.add(uae);
				}
			}
		}catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.login.agent.useragentmanager.adduseragentfail", "添加一条UserAgent记录失败", I18N.getDefaultLocale(), null);
			// Any failure, including one from MobileService, is only logged; the record is still
			// returned even if it was never buffered.
			log.error(errMsg, e);
		}
			
		return uae;
	}
	

	/**
	 * 更新区域化信息内容
	 * @param sessionid
	 * @param locale
	 */
	public void updateLocale(String sessionid, Locale locale){

		// Only the lang column is written. Unlike updateBySessionId, errors reach the caller.
		UserAgentInfo info = new UserAgentInfo();
		info.setSessionId(sessionid);
		info.setLang(locale.toString());

		try{
			 useragentRepository.save(info, "lang");
		}catch(Exception e){
			 throw e;
		}
	}
	
	/**
	 * 添加一条浏览器信息
	 * @param sessionid
	 * @param ip
	 * @param userAgent
	 * @param lang
	 */
	public UserAgentInfo addUserAgent(String sessionid, String ip, String userAgent, String lang, int browseWidth, int browseHeight){
		//截取到浏览器字符
		UserAgentInfo uae = this.parseUserAgentStr(userAgent);
				
		try{
			// This public variant has no existing-session check, so calling it twice for one
			// session buffers two records.
			if(uae == null){
				//user-agent 字符串为null的情况下，记录为unknown的情况
				uae = new UserAgentInfo();
				uae.setOsId("unknown");
				uae.setUserAgent("unknown");
			}
			//添加浏览器信息的sessionId
			uae.setSessionId(sessionid);
			//添加IP来源
			uae.setIp(ip);
			//添加浏览器宽度
			uae.setBrowseWidth(browseWidth);
			//添加浏览器高度
			uae.setBrowseHeight(browseHeight);
			//添加区域化信息
			uae.setLang(lang);
			uae.setDate(new Date());
	    	
	    	if(thCache != null){
				ArrayList<UserAgentInfo> buf = this.thCache.getBuf();
			    synchronized (buf) {
			    	this.checkFlush();
				    buf.add(uae);
				}
			}
		}catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.login.agent.useragentmanager.adduseragentfail", "添加一条UserAgent记录失败", I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		return uae;
	}

	/**
	 * 根据userAgent字符串，解析出浏览器信息与操作系统信息（浏览器ID、浏览器版本、操作系统ID）
	 * 
	 * @param userAgent
	 * @return
	 */
	private UserAgentInfo parseUserAgentStr(String userAgent){
		
		// When StrFunc.isNull accepts the header, this returns null and the callers fall back to
		// an unknown record.
		if (StrFunc.isNull(userAgent))
			return null;

		// 判断是否为app访问
		boolean isApp = false;
		// When the current request carries an os parameter, the string to parse is built from
		// parameters as brand, space, deviceVersion and the os in parentheses. Brand B, version 2
		// and os O give "B 2 (O)", and the browser name later keeps that whole string.
		HttpServletRequest request = WebUtils.getRequest();
		String parameterOs = SecurityFunc.checkXSSParam(request, "os");
		if (!StrFunc.isNull(parameterOs)) {
			String brand = SecurityFunc.checkXSSParam(request, "brand");
			String deviceVersion = request.getParameter("deviceVersion");
			userAgent = brand + " " + deviceVersion + " (" + parameterOs + ")";
			isApp = true;
		}
		//用于存放浏览器信息与操作系统信息的对象
		UserAgentInfo info = new UserAgentInfo();
		
		//获取操作系统信息
		OperatingSystem os = OperatingSystem.parseUserAgentString(userAgent);
		// The same fields as OSystemRepository.addBatchOS are filled, so the parsed entity has the
		// same shape as a stored row.
		OSystemEntity ose = new OSystemEntity();
    	ose.setId(StrFunc.long2str(os.getId(), 0));
    	ose.setName(os.getName());
    	ose.setParent(os.getGroup().getId());
    	ose.setManufacturer(os.getManufacturer().toString());
    	ose.setDeviceType(os.getDeviceType().getName());
    	ose.setIsMobileDevice(os.isMobileDevice());
    	info.setOsInfo(ose);
    	
    	//获取浏览器信息
    	Browser browser = Browser.parseUserAgentString(userAgent);
    	// The combined id comes from the OS and browser pair. The browser id is turned into a
    	// string with long2str, as the lookup table ids are.
    	UserAgent ua = new UserAgent(os,browser);
    	info.setUserAgentId(ua.getId());
    	info.setBrowserId(StrFunc.long2str(browser.getId(), 0));
    	
    	BrowserEntity browserInfo = new BrowserEntity();
    	browserInfo.setId(StrFunc.long2str(browser.getId(), 0));
		if (isApp) {
			browserInfo.setName(userAgent);
		} else {
			browserInfo.setName(browser.getName());
		}
		// Unlike addBatchBrowser, the parent here is always the group id, even for a browser that
		// is its own group, and no parent name is set.
		browserInfo.setParent(Integer.toString(browser.getGroup().getId()));
		browserInfo.setBrowserType(browser.getBrowserType().getName());
		browserInfo.setManufacturer(browser.getManufacturer().getName());
		browserInfo.setRenderingEngine(browser.getRenderingEngine().toString());
        info.setBrowserInfo(browserInfo);
        
        //获取浏览器版本信息
        Version version = browser.getVersion(userAgent);
        // Without version data both version fields stay unset. The minor version is never set in
        // this method.
        if (version != null) { // 浏览器中包含版本信息才赋值
        	//版本全信息
        	info.setBrowserVersion(version.getVersion());
        	info.setBrowserMajorVersion(version.getMajorVersion());
        }
        info.setOsId(StrFunc.long2str(os.getId(), 0));
        
        //存入原始userAgent字符串
        info.setUserAgent(userAgent);
        //相关描述
        String desc = os.getName() + ";" + browser.getName() + ";" + (os.isMobileDevice() ? "(mobile)" : "");
        info.setDesc(desc);
		return info;
	}

	// 写配置browser-mapping表
	private void writeBrowserTable() {
		try {
			// A failed clear is only logged, and the batch insert still runs on whatever rows
			// remain.
			browserRepository.removeAll();// 清除数据表中所有的数据
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.autowritefail", "根据Browser的枚举值集合自动填写浏览器信息表失败！",
							I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		// 以批量添加的方式将枚举值Browser中的数据批量添加到browser-mapping.xml配置表中
		browserRepository.addBatchBrowser(Browser.values());
	}

	// 判断浏览器信息表是否需要更新
	private boolean needUpdateBroTable() {
		try {
			long temp = this.browserRepository.count();
			// Only counts are compared, so a table with the same number of rows as the enumeration
			// is left as it is.
			return temp != Browser.values().length;
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.viewinforowfail", "查询浏览器信息表记录条数失败",
							I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
			return true;
		}
	}

	// 根据OperatingSystem的枚举值向操作系统存储表中填写数据
	private void writeOSTable() {
		try {
			// As with the browser table, a failed clear is logged and the insert still runs.
			osystemRepository.removeAll();// 清除数据表中所有的数据
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.browsewritefail", "向浏览器信息表写入记录失败",
							I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
		}
		// 以批量添加的方式将枚举值OperatingSystem中的数据批量添加到操作系统信息表中
		osystemRepository.addBatchOS(OperatingSystem.values());
	}

	// 判断操作系统是否更新
	private boolean needUpdateOSTable() {
		try {
			long temp = osystemRepository.count();
			return temp != OperatingSystem.values().length;
		} catch (Exception e) {
			String errMsg = I18N.getString("com.mellavex.eacl.login.agent.useragentmanager.viewopertesystemrowfail", "查询操作系统记录条数失败！",
							I18N.getDefaultLocale(), null);
			log.error(errMsg, e);
			return true;
		}
	}

	// Has no body; nothing is cancelled or written when it is called.
	public void destroy() {
	}


}
