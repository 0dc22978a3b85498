// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.db;

import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.stereotype.Component;

/**
 * The objects of the one tenant, in memory and keyed by UUID.
 */
@Component
public class TenantAwareObjectDatabase<T extends AbstractObject> {

	private final Map<String, AbstractObject> objects = new ConcurrentHashMap<>();

	public <E extends T> E get(Class<E> type, SearchField... fields) {
		return searchObjects(type, fields).stream().findFirst()
				.orElseThrow(() -> new ObjectNotFoundException("No " + type.getSimpleName() + " matches " + Arrays.toString(fields)));
	}

	public <E extends T> Collection<E> searchObjects(Class<E> type, SearchField... fields) {
		return objects.values().stream().filter(type::isInstance).map(type::cast)
				.filter(o -> Arrays.stream(fields).allMatch(f -> Objects.equals(new BeanWrapperImpl(o).getPropertyValue(f.name()), f.value())))
				.toList();
	}

	/**
	 * A new object gets a UUID.
	 */
	public void saveOrUpdate(T object) {
		if(object.getUuid() == null) {
			object.setUuid(UUID.randomUUID().toString());
		}
		objects.put(object.getUuid(), object);
	}
}
