/*
 * OrgConfig holds the organisation-management settings: data source, org storage type, and
 * slow-change frequency and history flag. The constructor loads them from the VFS config file,
 * falling back to the bundled default. saveConfig writes a fresh XML document back to the VFS.
 * When the type has just switched to the third-party kind, it first backs up the old file and
 * clears category and sort settings. useThirdDbImpl writes both mapping files, switches the type,
 * saves and reloads the shared org service.
 */
package com.mellavex.eacl;

import com.mellavex.eacl.org.BaseConfig;
import com.mellavex.eacl.org.tree.OrgEntityInfoBean;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.ecore.util.VfsUtils;
import com.mellavex.exception.Exception4I18N;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.vfs2.VfsFile2;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OrgConfig {

	//服务器端的缓慢增长机构配置文件
	public static final String DEFAULTORGCONFIG = "/config/org/orgmgr-config.xml";
	public static final String ORGMGR_BAK_FILE = "root/config/org/orgmgr-config-bak.xml";
	private String dsname;// 保存的数据源
	private OrgType orgType;//机构保存类型：普通表树形结构、缓慢增长树形结构 和 第三方机构
	/**
	 * Tracks the type as last loaded or saved. setOrgType sets both fields, while setSlowchange
	 * and useThirdDbImpl change only orgType, which lets saveConfig see a type switch.
	 */
	private OrgType oldOrgType;
	private String freq;// Y、Q、M：按年、季度、月
	private boolean canModifyHistory;//能否处理历史数据
	/**
	 * The loaded document is kept so reInit can parse it again. It stays null if nothing was
	 * loaded, in which case reInit does nothing.
	 */
	private Document doc;
	
	public OrgConfig() {
		init();
	}

	/**
	 * Exceptions are printed and swallowed, so construction never fails. On failure, or when
	 * neither file exists, the fields keep their defaults and orgType stays null.
	 */
	public void init(){
		try{
			Document doc = VfsHelper.loadConfigFile(DEFAULTORGCONFIG);
			if(doc==null){//config目录下没有配置文件，读jar包下的配置文件
				doc = VfsHelper.loadConfigFileDefault(DEFAULTORGCONFIG);
			}
			if(doc!=null){
				load(doc);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public void setDsname(String dsname) {
		this.dsname = dsname;
	}
	
	public String getDsname() {
		return dsname;
	}
	
	public void setOrgType(OrgType orgType) {
		this.orgType = orgType;
		this.oldOrgType = orgType;;
	}
	
	public OutputStream getOrgMapping() {
		String orgMapping = "";
		if (orgType == OrgType.Org_Tree) {
			orgMapping = "org-tree-mapping.xml";
		} else if (orgType == OrgType.Org_ScTree) {
			orgMapping = "org-sctree-mapping.xml";
		} else if (orgType == OrgType.Org_ThirdTree) {
			orgMapping = "org-thirddb-mapping.xml";
		}
		
		VfsFile2 file = VfsUtils.getVfsFile("/root/products/eacl/" + orgMapping);
		return file.getOutputStream();
	}
	
	public OrgType getOrgType() {
		return orgType;
	}
	
	public void setCanModifyHistory(boolean canModifyHistory) {
		this.canModifyHistory = canModifyHistory;
	}
	
	public boolean canModifyHistory() {
		return canModifyHistory;
	}
	
	private String[] freqs = {"Y", "Q", "M"};
	
	/**
	 * Only "Y", "Q" or "M" are accepted, matched case-sensitively; any other value, including
	 * null, throws. The XML loader assigns freq directly and skips this check.
	 */
	public void setFreq(String freq) {
		for(String fq : freqs) {
			if(fq.equals(freq)) {
				this.freq = fq;
				return;
			}
		}
		
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.orgconfig.wronggrow","错误的缓慢增长频次值：<freq>{0}</freq>，缓慢增长频次值必须是\"Y\", \"Q\", \"M\"中的一个",new Object[]{freq});
	}
	
	public String getFreq() {
		return freq;
	}

	public static String getVfsOrgConfig() {
		return "root//config/org/orgmgr-config.xml";
	}
	
	public boolean isThirdDb() {
		return orgType == OrgType.Org_ThirdTree;
	}
	
	public boolean isSlowchange() {
		return orgType == OrgType.Org_ScTree;
	}
	
	public void setSlowchange(boolean slowchange) {
		if(slowchange){
			orgType = OrgType.Org_ScTree;
		} else {
			orgType = OrgType.Org_Tree;
		}
	}

	/**
	 * 从doc加载属性
	 * @param doc
	 */
	public void load(Document doc) {
		if(doc==null) return ;
		this.doc = doc;
		Element root = doc.getDocumentElement();
		this.setDsname(root.getAttribute("dsname"));
		this.setOrgType(OrgType.getEnum(root.getAttribute("orgtype")));
		
		NodeList elems = root.getElementsByTagName("slowChangeDim");
		if (elems != null && elems.getLength() > 0) {
			this.parseSlowchangeNode((Element)elems.item(0));
		}
	}
	
	private void parseSlowchangeNode(Element element) {
		NodeList childNodes = element.getChildNodes();
		
		// The counter advances only past element nodes. Removing a text node from the live child
		// list shifts the next node into slot i. This also strips whitespace nodes from the stored
		// document itself.
		for(int i=0;i<childNodes.getLength();){
			Node node = childNodes.item(i);
			if(node.getNodeType()!=Element.ELEMENT_NODE){//去掉空格，移除后下一个节点移到当前位置
				element.removeChild(node);
				continue;
			}
			Element elem = (Element)node;
			String tagName = elem.getTagName();
			if(StrFunc.compareStr(tagName, "freq")){
				this.freq = elem.getTextContent();
			}
			else if(StrFunc.compareStr(tagName, "canModifyHistory")){
				this.canModifyHistory = StrFunc.str2boolean(elem.getTextContent());
			}
			i++;
		}
	}
	
	/**
	 * 保存配置到VFS
	 * @throws ParserConfigurationException
	 */
	public void saveConfig() throws ParserConfigurationException{
		//机构类型改为第三方机构时，把原来的配置文件备份到bak文件中
		if(!StrFunc.compareStr(oldOrgType.getType(), orgType.getType())){
			if(isThirdDb()){
				Document doc = VfsHelper.loadConfigFile(DEFAULTORGCONFIG);
				VfsHelper.saveConfigFile2Vfs(ORGMGR_BAK_FILE, doc);
				//清空类别设置和排序条件
				BaseConfig baseconfig = (BaseConfig) SpringContextHolder.getBean(BaseConfig.class);
				baseconfig.clearCategorys();
				baseconfig.clearSortConditions();
			}
		}
		Document doc = createDocument();
		VfsHelper.saveConfigFile2Vfs(OrgConfig.getVfsOrgConfig(), doc);
		// After a save, further calls see no type change, so the backup is not repeated.
		oldOrgType = orgType;
	}
	public Document createDocument() throws ParserConfigurationException{
		final Document doc = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().newDocument();

		/** 新建根node */
		Element root = doc.createElement("orgmgr");
		root.setAttribute("dsname", this.getDsname());
		root.setAttribute("orgtype", this.getOrgType().getType());
		
		Element slowChangeElem = doc.createElement("slowChangeDim");
		// The slowchange attribute is written but never read by load; the type comes from the
		// orgtype attribute.
		slowChangeElem.setAttribute("slowchange", Boolean.toString(this.isSlowchange()));
		
		Element freqElem = doc.createElement("freq");
		freqElem.setTextContent(this.getFreq());
		
		Element canModifyHistoryElem = doc.createElement("canModifyHistory");
		canModifyHistoryElem.setTextContent(Boolean.toString(this.canModifyHistory()));
		
		slowChangeElem.appendChild(freqElem);
		slowChangeElem.appendChild(canModifyHistoryElem);
		root.appendChild(slowChangeElem);
		doc.appendChild(root);
		return doc;
	}
	/**
	 * 释放配置
	 */
	public void release(){
		/** 重新加载机构bean */
		reInitUserOrg();
	}
	/**
	 * 清缓存
	 */
	public void cacheRelease(){
		/** 重新加载机构bean */
		UserOrgServiceFactory serviceFactory = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
		serviceFactory.cacheReInit();
	}
	/**
	 * 重载orgService配置文件，保证增量更新的时候需要
	 */
	private void reInitUserOrg(){
		UserOrgServiceFactory serviceFactory = SpringContextHolder.getBean("userOrgServiceFactory", UserOrgServiceFactory.class);
		serviceFactory.reInit();
	}
	public void reInit(){
		load(doc);
	}
	
	/**
	 * 使用第三方机构用户的mapping，并且保存到配置文件
	 * @param orgEntity
	 * @param userEntity
	 * @throws Exception
	 */
	public void useThirdDbImpl(OrgEntityInfoBean orgEntity, UserEntityInfoBean userEntity) throws Exception{
		// Both entity beans must be present; if either is null, nothing is written and an
		// Exception4I18N is thrown.
		boolean isThirdDbOrg = orgEntity != null;
		boolean isThirdDbUser = userEntity != null;
		
		//机构和用户必须一起使用第三方
		if(isThirdDbOrg && isThirdDbUser){
			//1.机构mapping文件保存
			Document orgDoc = OrgUtil.createOrgThirdDbMapping(orgEntity);
			
			VfsHelper.saveConfigFile2Vfs("root/config/org/org-thirddb-mapping.xml", orgDoc);
			
			//2.用户mapping文件保存
			Document userDoc = OrgUtil.createUserThirdDbMapping(userEntity.getProperties(), userEntity.getTable(), userEntity.getEncryptType());
			VfsHelper.saveConfigFile2Vfs("root/config/org/user-thirddb-mapping.xml", userDoc);
			
			// Only orgType is set here, so saveConfig sees the switch and backs up the previous
			// config when the prior type was not third-party.
			this.orgType = OrgType.Org_ThirdTree;
			this.saveConfig();
			
			/** 重新加载机构用户bean */
			reInitUserOrg();
			
		}else{
			throw new Exception4I18N("com.mellavex.eacl.orgconfig.lackgroup", "应用组织机构第三方机构库失败，缺少组织机构/用户的映射信息！");
		}
		
	}

}
