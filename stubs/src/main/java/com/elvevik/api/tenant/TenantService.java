// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.tenant;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * One default tenant; executeAs makes another current for the calling thread.
 */
@Component
public class TenantService {

	private final Tenant defaultTenant = new Tenant(UUID.randomUUID().toString());
	private final ThreadLocal<Tenant> current = new ThreadLocal<>();

	public Tenant getCurrentTenant() {
		return Optional.ofNullable(current.get()).orElse(defaultTenant);
	}

	public Tenant getTenantByUUID(String uuid) {
		if(!defaultTenant.getUuid().equals(uuid)) {
			throw new ObjectNotFoundException("No tenant " + uuid);
		}
		return defaultTenant;
	}

	public void executeAs(Tenant tenant, Runnable task) {
		var previous = current.get();
		current.set(tenant);
		try {
			task.run();
		} finally {
			current.set(previous);
		}
	}
}
