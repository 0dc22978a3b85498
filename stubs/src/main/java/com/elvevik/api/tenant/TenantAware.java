// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.tenant;

public interface TenantAware {
	void initializeTenant(Tenant tenant, boolean newSchema);
}
