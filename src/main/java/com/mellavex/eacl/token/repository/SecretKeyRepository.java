/*
 * Repository for SecretKeyEntity records, with its mapping taken from the secretkey-mapping.xml
 * config named in the annotation.
 */
package com.mellavex.eacl.token.repository;

import com.mellavex.eacl.token.entity.SecretKeyEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;

@ApplicationRepository(path = "/config/token/secretkey-mapping.xml")
public class SecretKeyRepository extends AbstractRepository<SecretKeyEntity> {
}
