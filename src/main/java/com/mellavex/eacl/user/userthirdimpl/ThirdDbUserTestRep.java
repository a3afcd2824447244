/*
 * Repository bound to a data source name and a user entity definition given at construction, not
 * read from the org config, so a third-party user source can be tried out. Sessions open on that
 * data source. Entity loading returns the supplied definition instead of reading the mapping path.
 * Deleting and table repair do nothing.
 */
package com.mellavex.eacl.user.userthirdimpl;

import com.mellavex.eacl.User;
import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.jdbc.orm.EntityInfo;
import com.mellavex.jdbc.orm.Session;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 测试库的用户的repository，用于测试第三方数据源的用户的连接和机构的匹配
 */
@Component("TestThirdDbUserRep")
@Scope("prototype")
@ApplicationRepository(path = "/config/org/user-thirddbtest-mapping.xml")
public class ThirdDbUserTestRep extends AbstractUserRepository {

    private String dsName;
	private UserEntityInfoBean userEntity;

	public ThirdDbUserTestRep(){}
	
	public ThirdDbUserTestRep(String dsName,UserEntityInfoBean userEntity){
        this.dsName=dsName;
		this.userEntity=userEntity;
	}
	
    @Override
    protected Session getCurrentSession() {

        // A new session is opened on every call. This relies on the two-argument constructor,
        // because the no-arg one leaves dsName unset.
        return entityInfoManager.getSessionFactory(this.dsName).openSession();
    }
    

	@Override
	protected EntityInfo<User> loadEntityInfo(String path) {
		// The path argument is ignored. An instance built through the no-arg constructor returns
		// null here.
		return userEntity;
	}

	/**
	 * 第三方库跟机构无关，不支持该方法，直接返回false就可以
	 */
	@Override
	public boolean delete(String orgid, String userid) {
		return false;
	}
	
	@Override
	public void repairTable()  {
		//第三方自己维护数据，不需要工具进行修复
	}

}
