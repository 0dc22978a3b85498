// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.db;

import com.elvevik.api.events.EventService;
import com.elvevik.api.template.ObjectField;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * One object a type, in memory.
 */
@Component
public class SingletonObjectDatabase<T> {

	private final Map<Class<?>, Object> objects = new ConcurrentHashMap<>();

	@Autowired
	private EventService eventService;

	/**
	 * The stored object, else a new one with each field's default value applied.
	 */
	public <E extends T> E getObject(Class<E> type) {
		return type.cast(objects.computeIfAbsent(type, t -> {
			var object = BeanUtils.instantiateClass(t);
			ReflectionUtils.doWithFields(t, f -> {
				ReflectionUtils.makeAccessible(f);
				f.set(object, new SimpleTypeConverter().convertIfNecessary(f.getAnnotation(ObjectField.class).defaultValue(), f.getType()));
			}, f -> f.isAnnotationPresent(ObjectField.class) && !f.getAnnotation(ObjectField.class).defaultValue().isEmpty());
			return object;
		}));
	}

	/**
	 * The change listeners run on the saved object, as in a transaction: an exception from one
	 * rejects the save and puts the old object back.
	 */
	public synchronized void saveObject(T object) {
		var old = objects.put(object.getClass(), object);
		try {
			eventService.fireChanged(object);
		} catch(RuntimeException e) {
			objects.compute(object.getClass(), (t, o) -> old);
			throw e;
		}
	}
}
