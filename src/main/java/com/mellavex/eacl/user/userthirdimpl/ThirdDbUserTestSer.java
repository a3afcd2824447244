/*
 * Backs a test user service that reads users from a named third-party data source, used to check
 * the connection and how users match organisations. Call init or cacheInit first: each builds a
 * ThirdDbUserTestRep bean from the data source name and entity info. Each lookup opens a session
 * from that repository, runs one query on the entity and closes the session in a finally block.
 * Writes, exports, clearing and repair do nothing, and password checks depend on the configured
 * encryption type.
 */
package com.mellavex.eacl.user.userthirdimpl;

import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.eacl.user.AbstractUserService;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 测试库的用户的服务对象，用于测试第三方数据源的用户的连接和机构的匹配
 */
@Component("ThirdDbUserTestSer")
@Scope("prototype")
public class ThirdDbUserTestSer extends AbstractUserService implements
		UserService {
    
    /**
     * Data source name and entity description handed to the repository bean; both stay null when
     * the no-argument constructor is used.
     */
    private String dsName;
	private UserEntityInfoBean userEntity;
	private ThirdDbUserTestRep repository;
	
	public ThirdDbUserTestSer(){}
	
	public ThirdDbUserTestSer(String dsName,UserEntityInfoBean userEntity){
        this.dsName=dsName;
		this.userEntity=userEntity;
	}
	
	@Override
	public void init() {
		// The arguments are passed to the repository bean's constructor, so this service's
		// repository is bound to its own data source and entity; true is forwarded to the
		// repository's own init.
		this.repository = SpringContextHolder.getBean(ThirdDbUserTestRep.class,new Object[]{dsName,userEntity});
        repository.init( true );
	}

	@Override
	public void cacheInit() {
		this.repository = SpringContextHolder.getBean(ThirdDbUserTestRep.class,new Object[]{dsName,userEntity});
        repository.cacheInit();
	}

	@Override
	protected AbstractUserRepository getUserRepository() {
		// Null until init or cacheInit has run.
		return repository;
	}
	
	@Override
	public PageResult<User> find(String orgid, PageRequest pageRequest) {
        // Loads every user whose orgid matches, ordered by the "userid=false" clause, then lets
        // PageResult take the requested page from the whole result.
        Session session = repository.getCurrentSession();
        try {
            Query<User> queryExecuter = session
                    .createQuery(User.class, userEntity.getEntityName());
            QueryResult<User> result = queryExecuter.query(
                    new Expression("orgid=?"), "userid=false", null,
                    new Object[] { orgid });
            return new PageResult<User>(result, pageRequest);
        } finally {
            session.close();
        }
	}
	
	@Override
	protected User doQuery(String userid) {
		Session session = repository.getCurrentSession();
		try {
			Query<User> queryExecuter = session
					.createQuery(User.class, userEntity.getEntityName());
			QueryResult<User> result = queryExecuter.query(new Expression(
					"userid=?"),null, new Object[] { userid });
			// Returns the first matching row, or null when the query returns no result or no rows.
			if (result != null && result.calcTotalCount() > 0) {
				return result.list(-1, -1).get(0);
			}
			return null;
		} finally {
			session.close();
		}
	}
	
	
	@Override
	public void repairTable() throws Exception {
		//此工具不作为第三方数据库的测试连接的主要代码，不需要进行修复，所以此处不做处理
	}
	

	@Override
	public void exportUsers(String orgid, OutputStream out) throws Exception {
		//仅用于测试连接，此处不做处理
	}

	@Override
	public void clear() {
		//仅用于测试连接，此处不做处理
	}

	/**
	 * Returns null instead of a page, as getOrgs does, so callers must handle a null result.
	 */
	@Override
	public PageResult<User> find(boolean enabled, PageRequest pageRequest) {
		//用户界面本身是没有查询接口，使用第三方数据库的情况下不需查询
		return null;
	}

	@Override
	public Map<String, String> getOrgs(String userid, boolean containMainOrg) {
		//用户界面本身是没有查询接口，使用第三方数据库的情况下不需查询
		return null;
	}

    @Override
    protected void doAddUserOrg(UserOrg userorg) {
    }

    @Override
    protected void doAdd(User user) {
    }

    @Override
    protected boolean doDelete(String orgid, String userid) {
        // Deletion is never performed here, so this always reports false.
        return false;
    }

    @Override
    protected void doModify(User user) {
    }

    @Override
    protected void doImportUsers(InputStream in, Map<String, Object> options) throws Exception {
    }
    
    @Override
    public boolean checkPassword(User user, String pwd) {
        // The encryption type from the entity info decides how the stored password is compared.
        String encryptType = getEntityInfo().getEncryptType();
        if(StrFunc.isNull(encryptType)){
            // With no type set, both the input and the stored value are encrypted and compared
            // ignoring case.
            return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), StrFunc.encryptPassword(user.getPassword()));
        }else if(StrFunc.compareStr(encryptType, "MD5")){
            // For "MD5" the stored value is wrapped in braces before it is compared with the
            // encrypted input.
            return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), "{"+user.getPassword()+"}");
        }else if(StrFunc.compareStr(encryptType, "{MD5}")){
            // For "{MD5}" the stored value is compared as it is.
            return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), user.getPassword());
        }
        // Any other encryption type rejects the password.
        return false;
    }

}
