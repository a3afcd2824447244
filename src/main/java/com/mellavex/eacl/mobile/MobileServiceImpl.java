/*
 * Stores mobile device records and skips any whose mobile id is already stored. SUPPORTS means
 * calls join a running transaction but never start one.
 */
package com.mellavex.eacl.mobile;

import com.mellavex.ecore.annotation.ApplicationService;
import com.mellavex.util.exp.Expression;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@ApplicationService
@Transactional(propagation = Propagation.SUPPORTS)
public class MobileServiceImpl implements MobileService {

	public static final String MOBILE_ENTITY_NAME = "MobileEntityBean";
	@Autowired
	private MobileRepository mobileRep;
	
	
	/**
	 * 保存移动设备信息，已存在则不重复保存
	 */
	@Override
	public MobileEntity add(MobileEntity entity) {
		// The argument is returned whether or not it was inserted, so the caller never receives
		// the already stored record.
		MobileEntity mobile = getMobileByMobileId(entity.getMobileId());
		if(mobile == null)
			mobileRep.add(entity);
		return entity;
	}

	/**
	 * 根据设备id查询移动设备信息
	 */
	public MobileEntity getMobileByMobileId(String mobileId) {
		// When several rows share the id, only the first one is returned.
		List<MobileEntity> result = mobileRep.findAll(null, new Expression("mobileId=?"), mobileId).list();
		if (result.size() > 0) {
			return result.get(0);
		} else {
			return null;
		}
	}

}
