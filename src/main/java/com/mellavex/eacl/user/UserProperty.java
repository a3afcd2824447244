/*
 * Property type for user entities that counts as a system field when its name appears in the fixed
 * sysFields list; UserEntityInfoBean uses this to split properties into system and extension
 * lists.
 */
package com.mellavex.eacl.user;

import com.mellavex.eacl.org.PropertyBeanAbs;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户信息中所有的Property，包括系统字段（也是继承这个类，isSysField方法返回true）
 *
 */
public class UserProperty extends PropertyBeanAbs {

  private static final long serialVersionUID = -2527432609538376473L;
  
  public static String[] sysFields = new String[]{
    "userid","caption", "password", "enabled","email","tel","lastmodifytime","lastpwdmodifytime","effectivedate","orgid","ukey"
  };
  private static List<String> sysFieldList = null;
  
  static {
    // Copied once from sysFields when the class loads, so later writes into the public sysFields
    // array do not change isSysfield.
    sysFieldList = new ArrayList<String>();
    for (int i = 0; i < sysFields.length; i++) {
      sysFieldList.add(sysFields[i]);
    }
  }
  public boolean isSysfield() {
    // Exact, case-sensitive match on the name; a null name is never found.
    return sysFieldList.contains(getName());
  }
  

}
