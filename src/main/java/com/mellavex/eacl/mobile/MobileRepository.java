/*
 * Persistence for MobileEntity, mapped by the mobile mapping XML file, with no members of its own.
 */
package com.mellavex.eacl.mobile;

import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;

@ApplicationRepository(path="/config/mobile/mobile-mapping.xml")
public class MobileRepository extends AbstractRepository<MobileEntity> {
}
