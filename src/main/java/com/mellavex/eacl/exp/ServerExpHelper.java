package com.mellavex.eacl.exp;

import com.mellavex.eacl.Login;
import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.util.exp.ExpEvaluateHelper;
import com.mellavex.util.exp.ExpressionNode;

/**
 * Server端的公式处理接口。
 * <p>
 * 权限的表达式扩展属性和方法主要通过在Spring Bean中加载实现了这个接口的Bean，来对系统增加新的方法和属性。
 * </p>
 * <p>
 * 例如：<br/>
 * 现在系统中还不存在 ServerE.MyMethod 方法.但现在需要添加自己的函数（MyMethod方法），那么我们首先要确定的是
 * MyMethod属于ServerE对象的方法（即ServerE.MyMethod）。
 * </p>
 * <p>
 * 配置扩展属性或者方法的处理宏时，你需要实现ServerExpHelper接口，这里不需要所有的方法都支持，只需要支持你自己的扩展的属性或方法即可。
 * 由于你已经确定了MyMethod属于ServerE对象的方法，因此，你可以按照下面的方法来实现。首先，实现了MyMethod的类MyServerExpHelper：
 * 
 * <pre>
 * public class MyServerExpHelper implements ServerExpHelper {
 * 	public Object getServerExtMethod(String name, ExpressionNode nd, ExpEvaluateHelper expEvalH) {
 * 		if ("MyMethod".equalsIgnoreCase(name))
 * 			return Integer.valueOf(evalInt(nd.getNode(0), expEvalH));
 * 		else
 * 			return null;
 * 	}
 * 
 * 	public Object getServerExtProp(String name, ExpEvaluateHelper expEvalH) {
 * 		return null;
 * 	}
 * 
 * 	public Object getOrgExtProp(Org org, String name, ExpEvaluateHelper expEvalH) {
 * 		return null;
 * 	}
 * 
 * 	public Object getLoginExtProp(Login login, String name, ExpEvaluateHelper expEvalH) {
 * 		return null;
 * 	}
 * 
 * 	public Object getLoginExtMethod(Login login, String name, ExpressionNode nd,ExpEvaluateHelper expEvalH) {
 * 		return null;
 * 	}
 * 
 * 	public Object getUserExtProp(User user, String name, ExpEvaluateHelper expEvalH) {
 * 		return null;
 * 	}
 * 
 * }
 * </pre>
 * 
 * 完成这个处理过程之后只需要在Spring配置文件中加载上面实现的类:
 * 
 * <pre>
 * &lt;bean class="com.example.MyServerExpHelper"&gt; &lt;/bean&gt;
 * </pre>
 * 
 * </p>
 */
public interface ServerExpHelper {
	/**
	 * Each method returns null for names it does not handle, so several helpers can each supply
	 * only their own extensions.
	 */
	public Object getLoginExtProp(Login login, String name,
			ExpEvaluateHelper expEvalH);

	public Object getLoginExtMethod(Login login, String name,
			ExpressionNode nd, ExpEvaluateHelper expEvalH);

	public Object getUserExtProp(User user, String name,
			ExpEvaluateHelper expEvalH);

	/**
	 * The org argument is the org being evaluated, and name is the property requested on it.
	 */
	public Object getOrgExtProp(Org org, String name, ExpEvaluateHelper expEvalH);

	public Object getServerExtProp(String name, ExpEvaluateHelper expEvalH);

	/**
	 * nd holds the call's argument nodes; the implementation evaluates them itself through
	 * expEvalH.
	 */
	public Object getServerExtMethod(String name, ExpressionNode nd,
			ExpEvaluateHelper expEvalH);

}
