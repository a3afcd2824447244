/*
 * Decides, for each JSON resource entry of the main frame, whether to hide it, where returning
 * true means hidden. Entries with registration keys are hidden when none of their keys allows
 * standard use and paid resources are configured not to show. Every other entry is hidden unless
 * it has a resid and the current login holds VIEW permission on it. The class also sets the page
 * title attribute and adds the login-info script.
 */
package com.mellavex.eacl.web;

import com.mellavex.eacl.WebUtils;
import com.mellavex.eacl.constant.EaclConst;
import com.mellavex.ecore.server.ServerChecker;
import com.mellavex.ecore.server.ServerConfiguration;
import com.mellavex.eres.ResourceOper;
import com.mellavex.eweb.mainframe.MainFrameFilter;
import com.mellavex.util.StrFunc;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MainFrameResourceFilter implements MainFrameFilter {

    @Autowired(required = false)
    private ServerConfiguration serverConfig;

    @Autowired(required = false)
    private ServerChecker serverChecker;

    private static final String PMJS = "eacl/commonjs/logininfo.js";

    @Override
    public boolean filter(JSONObject obj) {
        if (obj.has(EaclConst.REGISTER_KEY)) {
            //带有注册码限制的资源
            boolean canStandard = false;
            String anthorkeys = obj.optString(EaclConst.REGISTER_KEY);
            String[] anthorkeyArr = anthorkeys.split(",");
            // Stops at the first key whose property value allows standard use; for example, with
            // keys a,b where only b allows it, canStandard ends true.
            for (int x = 0, len = anthorkeyArr.length; x < len; x++) {
                String anthorkey = anthorkeyArr[x];
                canStandard = serverChecker.getProperty(anthorkey).getProVal().canStandard();
                if (canStandard) {
                    break;
                }
            }

            //是否显示收费资源，默认为显示
            String ShowPay = serverConfig.getString(EaclConst.SHOWPAY_KEY, "true");
            boolean isShowPay = StrFunc.parseBoolean(ShowPay, true);
			/*anthorkeys为空时，表示不限制*/
            /* true 表示有收费模块功能，false 表示没有收费模块功能*/
            boolean havepay = StrFunc.isNull(anthorkeys) ? true : canStandard;
            if (!havepay && !isShowPay) {
                //不显示
                return true;
            }
        }
        String resid = obj.optString("resid");
        // An entry without a resid is kept visible.
        if (StrFunc.isNull(resid)) {
            return false;
        }
        // Permission is checked against the login from WebUtils.getLogin with no request argument,
        // using the VIEW operation id.
        boolean check = WebUtils.getLogin().getPmChecker().check(resid, ResourceOper.VIEW.getOperId());
        // 如果有权限返回false，然后获取就可以获取到该资源，如果没有权限，就获取不到了
        return check ? false : true;
    }

    @Override
    public void setAttr(HttpServletRequest req) {
        //使用配置中的服务器名称作为标题
        req.setAttribute("title", serverConfig.getServerName());
    }

    @Override
    public void setExpJs(List<String> jsList) {
        // The contains check keeps the script from being listed twice when this runs more than
        // once on the same list.
        if (!jsList.contains(PMJS)) {
            jsList.add(PMJS);
        }
    }

}
