// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class PageCache {

	private final Map<Class<? extends Page>, Page> pages = new ConcurrentHashMap<>();

	public Page resolvePage(Class<? extends Page> type) {
		return pages.computeIfAbsent(type, BeanUtils::instantiateClass);
	}
}
