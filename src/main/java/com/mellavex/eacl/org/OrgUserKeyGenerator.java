/*
 * Builds Spring cache keys of the form methodName_[args]_TargetSimpleName. Each argument becomes
 * text in turn: arrays element by element, an OrgContext only through its onlyCnt flag, and
 * anything else through toString. Any call with no arguments gets the empty string as its key.
 */
package com.mellavex.eacl.org;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.stereotype.Component;

/**
 * 自定义KeyGenerator,按照方法名+参数值+类名生成缓存的key
 */
@Component("OrgUserKeyGenerator")
public class OrgUserKeyGenerator implements KeyGenerator {
	@Override
	public Object generate(Object target, Method method, Object... params) {
		// Returning "" means every call with no arguments, on any method or class using this
		// generator, gets the same key.
		if (params == null || params.length == 0) {
            return "";
        }
		StringBuilder str = new StringBuilder();
		str.append("[");
		for (int i = 0; i < params.length; i++) {
            if (i > 0) {
            	str.append(",");
            }
            Object obj = params[i];
            if (obj == null) {
            	str.append(",");
            } else if (obj.getClass().isArray()) {
                array2String(str,obj);
            } else if (obj.getClass() == OrgContext.class) {
            	OrgContext orgContext = (OrgContext)obj;
            	boolean onlyCnt = orgContext.isOnlyCnt();
            	str.append(onlyCnt);
            } else {
            	str.append(obj.toString());
            }
        }
		str.append("]");
		Class<? extends Object> clazz = target.getClass();
		// Example: a call find("a", new int[]{1,2}) on class OrgDao gives "a", then ",", then
		// "[1,2]", so the key is "find_[a,[1,2]]_OrgDao".
		String randomKey = method.getName() + "_" + str.toString() +"_"+clazz.getSimpleName();
        return randomKey;
	}
	
	 /**
     * 参数数组转为字符串
     */
    private static void array2String(StringBuilder str,Object array) {
    	str.append("[");
        int length = Array.getLength(array);
        for (int i = 0;i < length; i++) {
            // Array.get boxes primitive elements. A null element leaves an empty slot between two
            // commas.
            Object item = Array.get(array,i);
            if (i > 0) {
            	str.append(",");
            }
            if (item != null) {
            	str.append(item.toString());
            }
        }
        str.append("]");
    }
}
