/*
 * Loads data-level permission rows for a set of permission hosts, matching each host on both its
 * authid and its auth type.
 */
package com.mellavex.eacl.datalevelpm;

import com.mellavex.eacl.permission.PmHost;
import com.mellavex.ecore.annotation.ApplicationRepository;
import com.mellavex.ecore.repository.AbstractRepository;
import com.mellavex.util.exp.Expression;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Transactional(propagation = Propagation.REQUIRED)
@ApplicationRepository(path="/config/security/datalevelpm-mapping.xml")
public class DataPmRepository extends AbstractRepository<DataLevelPmEntity> {
	public Collection<DataLevelPmEntity> listPmHosts(Collection<PmHost> hosts){
		StringBuilder builder = new StringBuilder();

		// A null or empty host collection applies no filter, so every row is returned.
		if (hosts == null || hosts.isEmpty()) {
			return super.findAll();
		} else {
			// Builds one OR group with two placeholders per host. Host i fills slots 2*i and
			// 2*i+1, so for two hosts the params are [id1, type1, id2, type2], matching the order
			// of the ? marks.
			Object[] param = new Object[hosts.size()*2];
			Iterator<PmHost> it = hosts.iterator();
			builder.append("(");
			
			int i=0;
			while (it.hasNext()) {
				PmHost host = it.next();
				if (i >0) {
					builder.append(" or ");
				}
				builder.append(" (authid = ? and authtype=?) ");
				param[2*i]=host.getAuthid();
				param[2*i+1]=host.getAuthType();
				i++;
			}

			builder.append(")");
			return super.findAll(null, null, new Expression(builder.toString()), param).list();
		}
	}
	
}
