// Stand-in for the platform that loads the plug-in: the program that hosts it.
package com.elvevik.platform;

import com.elvevik.api.app.StartupAware;
import com.elvevik.api.scheduler.ScheduledTask;
import com.elvevik.api.scheduler.ScheduledTaskConfig;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.tenant.TenantService;
import com.sshtools.gardensched.TaskContext;
import com.sshtools.gardensched.TaskProgress;

import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.pf4j.DefaultPluginManager;
import org.pf4j.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.support.CronTrigger;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Loads the plug-ins of the folder that the setting plugins.dir names with PF4J, starts them and
 * makes the Spring components and PF4J extensions of each started plug-in's package beans, loaded
 * by the plug-in's class loader. A plug-in folder may hold just the descriptor while its classes
 * are on the class path, as in the plug-in's tests.
 */
@SpringBootApplication(scanBasePackages = { "com.elvevik.api", "com.elvevik.platform" })
@EnableScheduling
public class PlatformApplication implements WebMvcConfigurer {

	private static final Logger log = LoggerFactory.getLogger(PlatformApplication.class);

	private static ClassLoader pluginClassLoader = PlatformApplication.class.getClassLoader();

	public static void main(String[] args) {
		SpringApplication.run(PlatformApplication.class, args);
	}

	@Bean
	static BeanDefinitionRegistryPostProcessor plugins(Environment environment) {
		return registry -> {
			var manager = new DefaultPluginManager(Path.of(environment.getProperty("plugins.dir", "plugins")));
			manager.loadPlugins();
			manager.startPlugins();
			for(var plugin : manager.getStartedPlugins()) {
				pluginClassLoader = plugin.getPluginClassLoader();
				((ConfigurableListableBeanFactory) registry).setBeanClassLoader(pluginClassLoader);
				var scanner = new ClassPathBeanDefinitionScanner(registry);
				scanner.setResourceLoader(new DefaultResourceLoader(pluginClassLoader));
				scanner.addIncludeFilter(new AnnotationTypeFilter(Extension.class));
				scanner.scan(plugin.getPlugin().getClass().getPackageName());
			}
		};
	}

	/**
	 * The text of the key in the plug-in's bundle i18n/{bundle}, formatted with the args.
	 */
	public static String text(String bundle, String key, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle("i18n/" + bundle, Locale.ROOT, pluginClassLoader).getString(key), args);
	}

	static TaskProgress run(TenantTask task) throws Exception {
		return TaskContext.run(() -> {
			task.execute();
			return null;
		});
	}

	@Override
	public void addResourceHandlers(ResourceHandlerRegistry registry) {
		registry.addResourceHandler("/app/style/webapp/**").addResourceLocations(new ClassPathResource("webapp/", pluginClassLoader));
	}

	@EventListener(ApplicationReadyEvent.class)
	public void start(ApplicationReadyEvent event) {
		ApplicationContext context = event.getApplicationContext();
		context.getBeansOfType(StartupAware.class).values().forEach(StartupAware::onApplicationStartup);
		var tenant = context.getBean(TenantService.class).getCurrentTenant();
		context.getBeansOfType(TenantAware.class).values().forEach(t -> t.initializeTenant(tenant, true));
		var scheduler = context.getBean(TaskScheduler.class);
		for(var task : context.getBeansOfType(ScheduledTask.class).values()) {
			scheduler.schedule(() -> {
				try {
					run((TenantTask) task);
				} catch(Exception e) {
					log.error("Task {} failed", task, e);
				}
			}, new CronTrigger(task.getClass().getAnnotation(ScheduledTaskConfig.class).value()));
		}
	}
}
