/*
 * Repository for apply-and-audit records, mapped by the XML file named in the annotation; every
 * method it has comes from AbstractRepository.
 */
package com.mellavex.eacl.applyandaudit;

import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;

@ApplicationRepository(path = "/config/applyandaudit/permissionapplyandaudit-mapping.xml")
public class PermissionApplyAndAuditRepository extends AbstractRepository<PermissionApplyAndAuditEntity> {

}
