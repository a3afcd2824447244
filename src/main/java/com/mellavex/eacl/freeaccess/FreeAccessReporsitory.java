package com.mellavex.eacl.freeaccess;

import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;

/**
 * 
 * @Description: 免登录用户管理持久层
 *  
 */
@ApplicationRepository(path = "/config/login/freeaccess-mapping.xml")
public class FreeAccessReporsitory extends AbstractRepository<FreeAccessUserEntity> {

}
