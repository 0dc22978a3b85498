// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

import com.elvevik.api.entity.ObjectNotFoundException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Finds the {@link ObjectDefinition} classes of the platform and its plug-ins.
 */
@Component
public class TemplateService implements BeanClassLoaderAware {

	private ClassLoader classLoader;
	private final Map<String, ObjectTemplate> templates = new ConcurrentHashMap<>();

	@Override
	public void setBeanClassLoader(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * The classes are scanned once for each key found.
	 */
	public ObjectTemplate get(String resourceKey) {
		return templates.computeIfAbsent(resourceKey, this::find);
	}

	private ObjectTemplate find(String resourceKey) {
		var scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.setResourceLoader(new DefaultResourceLoader(classLoader));
		scanner.addIncludeFilter(new AnnotationTypeFilter(ObjectDefinition.class));
		for(var candidate : scanner.findCandidateComponents("com.elvevik")) {
			var type = ClassUtils.resolveClassName(candidate.getBeanClassName(), classLoader);
			if(type.getAnnotation(ObjectDefinition.class).resourceKey().equals(resourceKey)) {
				return new ObjectTemplate(resourceKey, type);
			}
		}
		throw new ObjectNotFoundException("No template " + resourceKey);
	}
}
