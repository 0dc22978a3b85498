// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.springframework.stereotype.Component;

@Component
public class EventService {

	public record ChangedEvent<T>(T object) {
		public T getObject() {
			return object;
		}
	}

	private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

	public <T> void changed(Class<T> type, Consumer<ChangedEvent<T>> listener) {
		listeners.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(o -> listener.accept(new ChangedEvent<>(type.cast(o))));
	}

	/**
	 * Runs the listeners for the object's class; an exception from one ends the run.
	 */
	public void fireChanged(Object object) {
		listeners.getOrDefault(object.getClass(), List.of()).forEach(l -> l.accept(object));
	}
}
