package com.mellavex.eacl.token;

import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.ecore.repository.PageRequest;
import com.mellavex.ecore.repository.PageResult;
import com.mellavex.ecore.service.Service;

import java.util.Set;

/**
 * 第三方秘钥服务: the apps that may get tokens with appid and appsecret.
 */
public interface SecretKeyService extends Service<SecretKeyEntity> {
	/**
	 * One page of apps; searchValue matches app name or appid in part.
	 */
	public PageResult<SecretKeyEntity> list(PageRequest page, String searchValue);

	/**
	 * Adds interface url ids the app may call without login.
	 */
	public void addFreeLoginUrls(String appid, Set<String> ids);

	public void removeFreeLoginUrls(String appid, Set<String> ids);
}
