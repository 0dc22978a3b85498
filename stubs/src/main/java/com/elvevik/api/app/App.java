// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.app;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class App implements ApplicationContextAware {

	private static ApplicationContext context;

	public static <T> T bean(Class<T> type) {
		return context.getBean(type);
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}
}
