// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.scheduler;

import java.io.Serializable;

public interface TenantTask extends Serializable {
	void execute() throws Exception;
}
