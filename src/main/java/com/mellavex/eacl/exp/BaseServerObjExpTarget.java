/*
 * Exposes a "Server" object to expressions. Its properties include CPU count, memory figures, MAC
 * addresses, online user and session counts, authorizer name and version, and they are matched by
 * lowercased name. Any other property, and every method call, goes first to a ServerExpHelper
 * fetched from the evaluation helper's serverexp variable. Without such a helper, a method named
 * get... reads the property named after the prefix, and an unknown property is reported as
 * unsupported.
 */
package com.mellavex.eacl.exp;

import com.mellavex.eacl.login.SessionManager;
import com.mellavex.ecore.server.ServerVersion;
import com.mellavex.ecore.server.impl.ServerEnvChecker;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.MacAddress;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionAccessable;
import com.mellavex.util.exp.ExpressionNode;
import com.mellavex.util.i18n.I18N;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("BaseServerObjExpTarget")
public class BaseServerObjExpTarget implements ExpressionAccessable{

	private static final Logger log = LoggerFactory.getLogger(BaseServerObjExpTarget.class);
	
	public Object _exp_getProperty(String p, ExpEvaluateHelper h) {
		// Lowercasing first lets "CpuCount" and "cpucount" both hit the same branch.
		p=StrFunc.toLowerCase(p);
		/**授权商名称*/
		if ("customername".equals(p)) {//$NON-NLS-1$
			ServerEnvChecker sec = (ServerEnvChecker)SpringContextHolder.getBean(ServerEnvChecker.class);
			return sec.getAuthorizerName();
			
		/**可用处理器个数*/
		} else if ("cpucount".equals(p)) {//$NON-NLS-1$
			// Processors currently available to the JVM, boxed as an Integer.
			return new Integer(Runtime.getRuntime().availableProcessors());
			
		/**程序可获取最大内存*/
		} else if ("maxmem".equals(p)) {//$NON-NLS-1$
			// Memory figures come from Runtime and are in bytes, boxed as Long.
			return new Long(Runtime.getRuntime().maxMemory());
			
		/**程序空闲内存*/
		} else if ("freemem".equals(p)) {//$NON-NLS-1$
			return new Long(Runtime.getRuntime().freeMemory());
			
		/**程序已经获取的内存*/
		} else if ("totalmem".equals(p)) {//$NON-NLS-1$
			return new Long(Runtime.getRuntime().totalMemory());
			
		/**本机MAC地址*/
		} else if ("mac".equals(p)) {//$NON-NLS-1$
			return MacAddress.getMacAddresses();
			
		/**系统在线用户数*/
		} else if ("onlinesize".equals(p)) {//$NON-NLS-1$
			// Session manager beans are fetched from the Spring context on each read, not held in
			// fields.
			SessionManager sesMgr = (SessionManager)SpringContextHolder.getBean(SessionManager.class);
			return sesMgr.getOnlineSize();
			
		/**系统session数*/
		} else if ("sessioncount".equals(p)) {//$NON-NLS-1$
			SessionManager sesMgr = (SessionManager)SpringContextHolder.getBean(SessionManager.class);
			return sesMgr.getSessionCount();
			
		/**系统的版本号*/
		} else if ("version".equals(p)) {//$NON-NLS-1$
			return ServerVersion.getInstance().getVersionDesc();
		}
		
		// Failures while fetching serverexp are only logged, so the lookup goes on as if no helper
		// existed.
		Object serverExp = null;
		try {
			if (h != null) {
				serverExp = h.getObject(ServerExpCompilerHelper.VAR_SERVEREXP, h);
			}
		} catch (Exception e) {
			//容错
			log.error(I18N.getString("com.mellavex.eacl.exp.baseserverobjexptarget.getserverexperror", "获取serverexp对象失败"),e);
		}
		// instanceof is already false for null, and any object that is not a ServerExpHelper is
		// ignored.
		if (serverExp != null && serverExp instanceof ServerExpHelper) {
			return ((ServerExpHelper) serverExp).getServerExtProp(p, h);
		}
		
		// Reports the unsupported property p through ExceptionHandler, with p filled into the
		// message. The return below runs only if that call returns.
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.exp.baseserverobjexptarget.unsupportedserverppt", "服务器对象server不支持属性{0}", new Object[]{p});
		return null;
	}

	public Object _e_x_p_invokeMethod(String m, ExpressionNode node, ExpEvaluateHelper h) {
		m=m.toLowerCase();
		Object serverExp = null;
		try {
			if (h != null) {
				serverExp = h.getObject(ServerExpCompilerHelper.VAR_SERVEREXP, h);
			}
		} catch (Exception e) {
			//容错
			log.error(I18N.getString("com.mellavex.eacl.login.eslogin.getserverexperror", "获取serverexp对象失败"),e);
		}
		if (serverExp != null && serverExp instanceof ServerExpHelper) {
			return ((ServerExpHelper) serverExp).getServerExtMethod(m, node, h);
		} else if (m != null && m.length() > 3) {
			if ( Character.toLowerCase(m.charAt(0)) == 'g' && m.substring(0, 3).equalsIgnoreCase("get")) {//$NON-NLS-1$
				return _exp_getProperty(m.substring(3), h);
			}
		}
		return null;
	}

	/**
	 * The primitive value of this object is the string "Server".
	 */
	public Object _e_x_p_getPrimitValue(Object def) {
		return toString();
	}
	
	public String toString() {
		return "Server";//$NON-NLS-1$
	}

}
