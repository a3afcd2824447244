/*
 * Relays organization lifecycle events (add, delete, modify and bulk import) to every
 * OrgServiceListener bean Spring finds, calling the matching before or after hook on each. Service
 * code calls the before method, does its work, then calls the after method.
 */
package com.mellavex.eacl.org;

import com.mellavex.eacl.Org;
import com.mellavex.eacl.OrgServiceListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OrgServiceListenerContainer {
	
	/**
	 * required=false leaves the array null when no listener beans exist, which is why every method
	 * checks for null before looping.
	 */
	@Autowired(required=false)
	private OrgServiceListener[] listeners;
	
	/**
	 * Listeners run in array order. An exception from one ends the loop and reaches the caller, so
	 * later listeners are not notified.
	 */
	public void beforeAdd(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.beforeAdd(org);
			}
		}
	}
	
	public void afterAdd(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.afterAdd(org);
			}
		}
	}
	
	public void beforeDelete(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.beforeDelete(org);
			}
		}
	}
	
	public void afterDelete(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.afterDelete(org);
			}
		}
	}
	
	public void beforeModify(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.beforeModify(org);
			}
		}
	}
	
	public void afterModify(Org org){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.afterModify(org);
			}
		}
	}
	
	/**
	 * The import hooks pass both clear flags to each listener unchanged.
	 */
	public void beforeImportOrgs(boolean clearorg,boolean clearuser){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.beforeImportOrgs(clearorg, clearuser);
			}
		}
	}
	
	public void afterImportOrgs(boolean clearorg,boolean clearuser){
		if(listeners!=null){
			for(OrgServiceListener lis:listeners){
				lis.afterImportOrgs(clearorg, clearuser);
			}
		}
	}

	
}
