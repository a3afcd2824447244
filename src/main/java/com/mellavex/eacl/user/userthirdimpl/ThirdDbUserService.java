/*
 * User service for an external user database that only reads. Adding, deleting, modifying,
 * importing, adding user-org links and clearing all throw runtime errors with localized messages.
 * Each read opens a session through getSession, runs an ORM query against the configured entity
 * and closes the session in a finally block. init or cacheInit fetches a fresh prototype
 * repository and must run before any method that uses repository. How passwords are checked
 * depends on the entity's encrypt type setting.
 */
package com.mellavex.eacl.user.userthirdimpl;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.User;
import com.mellavex.eacl.UserOrg;
import com.mellavex.eacl.UserOrgServiceFactory;
import com.mellavex.eacl.UserService;
import com.mellavex.eacl.user.AbstractUserRepository;
import com.mellavex.eacl.user.AbstractUserService;
import com.mellavex.eacl.user.UserEntityInfoBean;
import com.mellavex.eacl.util.OrgUtil;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.repository.QueryList;
import com.mellavex.ecore.spring.SpringContextHolder;
import com.mellavex.jdbc.orm.Query;
import com.mellavex.jdbc.orm.QueryResult;
import com.mellavex.jdbc.orm.Session;
import com.mellavex.util.ExceptionHandler;
import com.mellavex.util.StrFunc;
import com.mellavex.util.exp.Expression;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("userServiceThirdImpl")
@Scope("prototype")
public class ThirdDbUserService extends AbstractUserService implements
		UserService {

	/**
	 * Set only by init or cacheInit; it stays null until one of them runs.
	 */
	private ThirdDbUserRepository repository;

	@Override
	public void init() {
		this.repository = SpringContextHolder.getBean("ThirdDbUserRepository", ThirdDbUserRepository.class);
        repository.init(true);
	}

	@Override
	public void cacheInit() {
		this.repository = SpringContextHolder.getBean("ThirdDbUserRepository", ThirdDbUserRepository.class);

        repository.cacheInit();
	}

	@Override
	protected AbstractUserRepository getUserRepository() {
		return repository;
	}

	@Override
	protected void doAdd(User user) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantadd","当前正在使用第三方机构库，不支持添加用户");
	}



	@Override
	protected boolean doDelete(String orgid, String userid) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantdelete","当前正在使用第三方机构库，不支持删除用户");
		// Only reached if the handler call returns without throwing; the method then reports that
		// nothing was deleted.
		return false;
	}


	@Override
	protected void doModify(User user) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantmodify","当前正在使用第三方机构库，不支持修改用户信息");
	}


	@Override
	protected User doQuery(String userid) {
		
		Session session = getSession();
		try {
			Query<User> queryExecuter = session.createQuery(User.class,
					getEntityInfo().getEntityName());
			// Filters by userid through a bound parameter, with no ordering. When several rows
			// match, only the first is returned.
			QueryResult<User> result = queryExecuter.query(new Expression(
					"userid=?"), null, new Object[] { userid });
			// The total count is checked first, so an empty result gives null; list(-1, -1) then
			// reads the rows without explicit bounds, and the first one is used.
			if (result != null && result.calcTotalCount() > 0) {
				return result.list(-1, -1).get(0);
			}
			return null;
		} finally {
			// The session is closed in finally, so it is also released when the query throws.
			session.close();
		}
	}
	/**
	 * Chooses which columns to load. It uses the caller's field list when that resolves to at
	 * least one property; with no field list, it loads every property except blob ones. A non-null
	 * field list that resolves to no properties leaves propertyNames null, and null is passed on
	 * as is.
	 */
	@Override
	public PageResult<User> findAll(PageRequest req, QueryList fieldList,
			Expression condition, Object... params) //为防止大字段异常，重写该方法
	{

		Session session = getSession();
		try {

			UserEntityInfoBean entityInfo = getEntityInfo();
			Query<User> query = session.createQuery(User.class,
					entityInfo.getEntityName());
			String orderby = null;
			// The sort order comes only from the page request; a null request or a null sort means
			// no order by string.
			if (req != null && req.getSort() != null) {
				orderby = req.getSort().toOrderByString();
			}
			String[] propertyNames = null;
			if (fieldList != null) {
				Collection<String> properties = fieldList
						.getProperties(entityInfo);
				if (CollectionUtils.isNotEmpty(properties)) {
					propertyNames = properties.toArray(new String[properties
							.size()]);
				}
			} else {
				Collection<String> propertiesWithoutBlob = QueryList
						.getPropertiesWithoutBlob(entityInfo);
				propertyNames = propertiesWithoutBlob
						.toArray(new String[propertiesWithoutBlob.size()]);
			}
			// Paging is left to PageResult, which receives both the raw query result and the
			// request.
			PageResult<User> pageResult = new PageResult<User>(query.query(
					condition, orderby, propertyNames, params), req);

			return pageResult;
		} finally {
			session.close();
		}

	}

	@Override
	public void repairTable() throws Exception {
		//第三方数据库应该保证数据的完整性，这个工具无需解决
	}

	@Override
	public void exportUsers(String orgid, OutputStream out) throws Exception {
		Session session = getSession();
		try {
			// Exports only the user entity, as a zip written to the stream. The orgid argument
			// plays no part here.
			OrgUtil.exportEntity2Zip(session, out, new String[]{"user"}, repository.getEntityInfo());
		} finally {
			session.close();
		}
	}

	@Override
	protected void doImportUsers(InputStream in, Map<String, Object> options) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantimport","当前正在使用第三方机构库，不支持导入用户");
	}

	/**
	 * Handles three encrypt types. With none, both the typed and the stored password go through
	 * encryptPassword and are compared ignoring case. With MD5, the stored value is wrapped in
	 * braces (stored abc becomes {abc}) and compared with encryptPassword(pwd). With {MD5}, the
	 * stored value is compared as is. Any other type returns false.
	 */
	@Override
	public boolean checkPassword(User user, String pwd) {
		String encryptType = getEntityInfo().getEncryptType();
		if(StrFunc.isNull(encryptType)){
			return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), StrFunc.encryptPassword(user.getPassword()));
		}else if(StrFunc.compareStr(encryptType, "MD5")){
			return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), "{"+user.getPassword()+"}");
		}else if(StrFunc.compareStr(encryptType, "{MD5}")){
			return StrFunc.compareStrIgnoreCase(StrFunc.encryptPassword(pwd), user.getPassword());
		}
		return false;
	}

	@Override
	protected void doAddUserOrg(UserOrg userorg) {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantadd","当前正在使用第三方机构库，不支持添加用户");
	}

	@Override
	public void clear() {
		ExceptionHandler.throwRuntimeException("com.mellavex.eacl.user.userthirdimpl.thirdbuserservice.thirdcantclear","当前正在使用第三方机构库，不支持清空用户数据");
	}

	/*
	 * 查询机构下的人员(不查询子机构下的人员)
	 */
	@Override
	public PageResult<User> find(String orgid, PageRequest pageRequest) {
		Session session = getSession();
		try {
			Query<User> queryExecuter = session.createQuery(User.class,
					repository.getEntityInfo().getEntityName());
			// Lists users whose orgid equals the argument, loading all columns, with
			// "userid=false" passed as the order string.
			QueryResult<User> result = queryExecuter.query(
					new Expression("orgid=?"), "userid=false", null,
					new Object[] { orgid });
			return new PageResult<User>(result, pageRequest);
		} finally {
			session.close();
		}
	}

	@Override
	public PageResult<User> find(boolean enabled, PageRequest pageRequest) {
        // The enabled filter is applied only if the entity maps an enabled property, matched
        // ignoring case. Otherwise the flag is ignored and every user comes back through findAll.
        if(repository.getEntityInfo().getPropertyIgoreCase("enabled") != null){//是否可用
        	 Session session = getSession();
		     try{
		    	 Query<User> queryExecuter = session.createQuery(User.class,
		    			 repository.getEntityInfo().getEntityName());
		    	 QueryResult<User> result = queryExecuter.query(
		    			 new Expression("enabled=?"), "userid=false", null,
		    			 new Object[] { enabled });
		    	 return new PageResult<User>(result, pageRequest);
		     }finally{
		    	 session.close();
		     }
        }
        return findAll(pageRequest);
	}

	@Override
	public Map<String, String> getOrgs(String id, boolean containMainOrg) {
		// The map holds at most one entry, the user's main org id mapped to its caption. That
		// entry is added only when containMainOrg is true, the user exists and the org service
		// finds the org; otherwise the map stays empty.
		Map<String, String> orgids = new HashMap<String, String>();
        if (containMainOrg) {
            User user = query(id, false);
            if (user != null) {
                UserOrgServiceFactory userOrgServiceFactory = SpringContextHolder.getBean(UserOrgServiceFactory.class);
                Org org = userOrgServiceFactory.getOrgService().query(null, user.getOrgid(), false);
                if (org != null) {
                    orgids.put(user.getOrgid(), org.getCaption());
                }
            }
        }
        return orgids;
	}

}
