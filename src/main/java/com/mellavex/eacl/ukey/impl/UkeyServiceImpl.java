/*
 * Decides at startup whether U-key login is on, and keeps the user mapping file in step with that
 * choice. It also resolves U-key serial numbers to the admin or organisation user that holds them.
 * init reads the showUkey flag, forces it off when the server check reports no U-key support, and
 * adds or removes the ukey property in the user mapping XML, saving only when it changed the
 * document. getUserInfo searches admins before organisation users, and checkUkey builds on it to
 * reject a serial number already bound to a different user id.
 */
package com.mellavex.eacl.ukey.impl;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserInfo;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.org.OrgConst;
import com.mellavex.eacl.ukey.UkeyService;
import com.mellavex.eacl.user.admin.AdminUser;
import com.mellavex.eacl.user.admin.AdminsManager;
import com.mellavex.eacl.util.VfsHelper;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.XmlFunc;
import com.mellavex.util.i18n.I18N;

import java.util.Collection;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@Component("ukeyService")
public class UkeyServiceImpl implements UkeyService {
    /**
     * Written only by init, so it stays false when the config file or its showUkey element is
     * missing.
     */
    private boolean isUseUkey = false;

    private static final String UKEY_CONFIG = "/config/ukey/ukey.xml";
    private static final String UKEY_ID = "showUkey";

    private static final String DOC_PROPERTIES = "properties";
    private static final String DOC_PROPERTIE = "property";
    private static final String DOC_CAPTION = "caption";
    private static final String DOC_FIELD = "field";
    private static final String DOC_LENGTH = "length";
    private static final String DOC_NAME = "name";
    private static final String DOC_NULLABLE = "nullable";
    private static final String DOC_TYPE = "type";

    @Autowired
    AdminsManager am;
    @Autowired
    private ServerChecker serverCheck;

    @PostConstruct
    public void init() {
        Document doc;
        try {
            doc = VfsHelper.loadConfigFile(UKEY_CONFIG);
            // A missing ukey config leaves U-key login off and the user mapping untouched.
            if (null == doc) {
                return;
            }
            // Only the first showUkey element is read; its text goes through StrFunc.parseBoolean
            // with false as the fallback.
            Element element = (Element) doc.getElementsByTagName(UKEY_ID).item(0);
            if (null == element) {
                return;
            }
            //解析是否开启ukey设置，若服务器不支持ukey则强制关闭ukey
            isUseUkey = StrFunc.parseBoolean(element.getTextContent(), false) && serverCheck.hasUkey();
            // The user mapping path comes from OrgConst, and its ukey and tel property elements
            // are found by their name attribute at any depth in the document.
            String usermapping = OrgConst.getUserMapping();
            Document user = VfsHelper.loadConfigFile(usermapping);
            Element properties = (Element) user.getElementsByTagName(DOC_PROPERTIES).item(0);
            Element ukeyElement = XmlFunc.getElementByAttributeInDepth(user, DOC_NAME, "ukey");
            Element telElement = XmlFunc.getElementByAttributeInDepth(user, DOC_NAME, "tel");
            // Each branch saves only when it edits the document: it adds a missing ukey property
            // when enabled, or removes an existing one when disabled. The other two cases return
            // early.
            if (isUseUkey) {
                //如果为使用并且用户映射文件里有ukey字段，那就不再做操作
                if (null != ukeyElement) {
                    return;
                } else {
                    // The new property maps to column UKEY_ as a nullable field of type C and
                    // length 100, with a localized caption.
                    ukeyElement = user.createElement(DOC_PROPERTIE);
                    ukeyElement.setAttribute(DOC_CAPTION, I18N.getString("com.mellavex.eacl.ukey.impl.ukeyserviceimpl.caption", "ukey代号"));
                    ukeyElement.setAttribute(DOC_FIELD, "UKEY_");
                    ukeyElement.setAttribute(DOC_LENGTH, "100");
                    ukeyElement.setAttribute(DOC_NAME, "ukey");
                    ukeyElement.setAttribute(DOC_LENGTH, "100");
                    ukeyElement.setAttribute(DOC_NULLABLE, "true");
                    ukeyElement.setAttribute(DOC_TYPE, "C");
                    // Placing it before the tel property keeps ukey just ahead of tel; with no tel
                    // property, the null reference child makes insertBefore append it at the end
                    // of properties.
                    properties.insertBefore(ukeyElement, telElement);
                    VfsHelper.saveConfigFile2Vfs(usermapping, user);
                }
            } else {
                //如果为不使用并且用户映射文件里有ukey字段，那就清除
                if (null != ukeyElement) {
                    // Removal goes through the element's own parent, so it works wherever the ukey
                    // property sits in the tree.
                    Node parentNode = ukeyElement.getParentNode();
                    parentNode.removeChild(ukeyElement);
                } else {
                    return;
                }
                VfsHelper.saveConfigFile2Vfs(usermapping, user);
            }
        } catch (Exception e) {
            // Any failure while loading or editing is printed and init returns normally, keeping
            // whatever isUseUkey value had already been assigned.
            e.printStackTrace();
        }
    }

    @Override
    public boolean isUseUkey() {
        return isUseUkey;
    }


    /**
     * Admins are checked first, so a serial number found on both sides resolves to the admin. A
     * serial that StrFunc.isNull rejects returns null before any lookup. The organisation user
     * comes from whichever UserService the factory supplies; AbstractUserService.getUserByUkeyNo
     * returns null unless a subclass overrides it.
     */
    @Override
    public UserInfo getUserInfo(String serialNo) {
        if (StrFunc.isNull(serialNo)) {
            return null;
        }
        Collection<AdminUser> admins = am.listAdmins();
        if (null != admins) {
            for (AdminUser admin : admins) {
                if (serialNo.equals(admin.getUkey())) {
                    return admin;
                }
            }
        }
        User user = getUserOrgServiceFactory().getUserService().getUserByUkeyNo(serialNo);
        if (null != user) {
            return user;
        }
        return null;
    }

    /**
     * Looked up from the Spring context on each call rather than injected.
     */
    private UserOrgServiceFactory getUserOrgServiceFactory() {
        return SpringContextHolder.getBean(UserOrgServiceFactory.class);
    }

    /**
     * Passes silently when the serial is empty, unbound, or bound to userId itself. Example: if
     * serial K1 is bound to admin a1, checkUkey(K1, a1) returns, while checkUkey(K1, u2) reports
     * the admin message naming a1. If K1 belongs to user u3 in org o1, the user message carries o1
     * and u3.
     */
    @Override
    public void checkUkey(String ukeyno, String userId) {
        if (StrFunc.isNull(ukeyno)) {
            return;
        }
        UserInfo userInfo = getUserInfo(ukeyno);
        if (null != userInfo && ukeyno.equals(userInfo.getUkey()) && !userInfo.getId().equals(userId)) {
            if (userInfo instanceof AdminUser) {
                ExceptionHandler.throwRuntimeException("com.mellavex.eacl.ukey.impl.ukeyserviceimpl.ukeyrepeatinadmin", "该Ukey已绑定管理员用户“{0}”，请先解绑！", userInfo.getId());
            } else {
                User user = ((User) userInfo);
                ExceptionHandler.throwRuntimeException("com.mellavex.eacl.ukey.impl.ukeyserviceimpl.ukeyrepeatinuser", "该Ukey已绑定机构“{0}”下用户“{1}”，请先解绑！", user.getOrgid(), user.getUserid());
            }
        }
    }

}
