/*
 * Repository for TokenEntity records, with its mapping taken from the token-mapping.xml config
 * named in the annotation.
 */
package com.mellavex.eacl.token.repository;

import com.mellavex.eacl.token.entity.TokenEntity;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;

@ApplicationRepository(path = "/config/token/token-mapping.xml")
public class TokenRepository extends AbstractRepository<TokenEntity> {
}
