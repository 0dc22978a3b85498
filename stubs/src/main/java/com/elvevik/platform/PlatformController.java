// Stand-in for the platform that loads the plug-in: the pages and API calls that its jobs go through.
package com.elvevik.platform;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.avatar.AvatarProvider;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.AbstractObject;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.role.Role;
import com.elvevik.api.scheduler.TenantTask;
import com.elvevik.api.scheduler.TenantTaskConfig;
import com.elvevik.api.session.SessionConfiguration;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sshtools.gardensched.TaskConfig;
import com.sshtools.gardensched.TaskProgress;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Entities;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestController
@RestControllerAdvice
public class PlatformController {

	private static final String LOGIN_PAGE = """
			<!DOCTYPE html><html><head><title>Log in</title></head><body>
			<form method="post" action="/app/ui/login"><input name="username"><input name="password" type="password">
			<div id="actions"><button type="submit">Log in</button></div></form></body></html>""";

	@Autowired
	private ApplicationContext context;

	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private PageCache pageCache;

	@Autowired
	private TemplateService templateService;

	@Autowired
	private SingletonObjectDatabase<Object> singletons;

	@Autowired
	private TenantAwareObjectDatabase<AbstractObject> objects;

	@Autowired
	private ObjectMapper mapper;

	@GetMapping(value = "/app/ui/login", produces = MediaType.TEXT_HTML_VALUE)
	public String login(HttpServletRequest request, HttpServletResponse response) throws IOException {
		var page = pageCache.resolvePage(Login.class);
		var doc = Jsoup.parse(LOGIN_PAGE);
		var state = authenticationService.getCurrentState();
		if(state.isFailed()) {
			doc.body().prependElement("p").addClass("error").text("Sign-in failed");
			state.setFailed(false);
		}
		for(var extender : context.getBeansOfType(HtmlPageExtender.class).values()) {
			if(extender.isExtending(page, page.getUri())) {
				extender.processEnd(doc, page.getUri(), page);
			}
		}
		if(request.getAttribute("contentSecurityPolicy") instanceof String policy) {
			response.setHeader("Content-Security-Policy", policy);
		}
		return doc.outerHtml();
	}

	@PostMapping(value = "/app/ui/login", produces = MediaType.TEXT_PLAIN_VALUE)
	public ResponseEntity<String> logon(@RequestParam String username, @RequestParam String password, HttpServletRequest request) {
		var message = "Bad username or password";
		for(var database : context.getBeansOfType(UserDatabase.class).values()) {
			try {
				var user = database.findUser(username);
				if(database.hasPassword(user) && database.verifyPassword(user, password.toCharArray())) {
					var state = authenticationService.getCurrentState();
					state.setUser(user);
					throw authenticationService.completeAuthentication(state, Optional.empty())
							.maybeAttachToSession(request, singletons.getObject(SessionConfiguration.class).getTimeout());
				}
				message = username + " can't log on with a password";
			} catch(ObjectNotFoundException e) {
				message = e.getMessage();
			}
		}
		return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(message);
	}

	@GetMapping(value = "/app/ui/home", produces = MediaType.TEXT_HTML_VALUE)
	public String home(HttpSession session) {
		if(!(session.getAttribute("user") instanceof User user)) {
			throw new PageRedirect(Login.class);
		}
		return "<p>Signed in as " + Entities.escape(user.getUsername()) + "</p>";
	}

	/**
	 * The JSON is laid over a copy of the stored settings of the template with that key.
	 */
	@PostMapping("/app/api/settings/{resourceKey}")
	public void saveSettings(@PathVariable String resourceKey, @RequestBody String json) throws IOException {
		var type = templateService.get(resourceKey).getType();
		var settings = BeanUtils.instantiateClass(type);
		BeanUtils.copyProperties(singletons.getObject(type), settings);
		singletons.saveObject(mapper.readerForUpdating(settings).readValue(json));
	}

	@PostMapping("/app/api/tasks/{key}/run")
	public TaskProgress runTask(@PathVariable String key) throws Exception {
		for(var task : context.getBeansOfType(TenantTask.class).values()) {
			var config = task.getClass().getAnnotation(TaskConfig.class);
			var runNow = task.getClass().getAnnotation(TenantTaskConfig.class);
			if(config != null && config.key().equals(key) && runNow != null && runNow.allowTenantRunNow()) {
				return PlatformApplication.run(task);
			}
		}
		throw new ObjectNotFoundException("No task " + key + " may run now");
	}

	@GetMapping("/app/api/users")
	public List<Map<String, Object>> users() {
		var providers = context.getBeansOfType(AvatarProvider.class).values().stream()
				.sorted(Comparator.comparingInt(AvatarProvider::avatarWeight)).toList();
		var databases = new ArrayList<Map<String, Object>>();
		for(var database : context.getBeansOfType(UserDatabase.class).values()) {
			var action = database.getUserClass().getAnnotation(TableAction.class);
			var filter = action == null ? null : context.getAutowireCapableBeanFactory().createBean(action.filter());
			var users = new ArrayList<Map<String, Object>>();
			for(var user : objects.searchObjects(database.getUserClass())) {
				var row = new LinkedHashMap<String, Object>();
				row.put("uuid", user.getUuid());
				row.put("username", user.getUsername());
				row.put("email", user.getEmail());
				row.put("name", user.getName());
				row.put("lastLogin", user.getLastLogin());
				row.put("passwordExpiry", database.getPasswordExpiry(user));
				row.put("avatar", providers.stream().flatMap(p -> p.find(new AvatarRequest(user)).stream()).findFirst()
						.map(a -> a.render().outerHtml()).orElse(null));
				if(filter != null) {
					row.put(action.resourceKey(), filter.showAction(user));
				}
				users.add(row);
			}
			databases.add(Map.of("template", database.getUserTemplate().getResourceKey(),
					"capabilities", database.getCapabilities(), "users", users));
		}
		return databases;
	}

	@PostMapping("/app/ui/set-password/{uuid}")
	public ResponseEntity<String> setPassword(@PathVariable String uuid, @RequestParam String password,
			@RequestParam(defaultValue = "false") boolean forceChange) {
		var user = objects.get(User.class, SearchField.eq("uuid", uuid));
		var database = context.getBeansOfType(UserDatabase.class).values().stream()
				.filter(d -> d.getUserClass().isInstance(user)).findFirst().orElseThrow();
		if(!database.canChangePassword(user)) {
			return ResponseEntity.status(HttpStatus.FORBIDDEN).body("The password of " + user.getUsername() + " can't be changed");
		}
		database.setPassword(user, password.toCharArray(), forceChange);
		return ResponseEntity.ok("Password changed");
	}

	@GetMapping("/app/api/roles")
	public List<Map<String, Object>> roles() {
		return objects.searchObjects(Role.class).stream().map(r -> Map.<String, Object>of("uuid", r.getUuid(), "name", r.getName(),
				"system", r.isSystem(), "managed", r.isManaged(), "allUsers", r.isAllUsers(), "userTemplates", r.getUserTemplates(),
				"users", r.getUsers().stream().map(User::getUsername).sorted().toList())).toList();
	}

	@ExceptionHandler(UriRedirect.class)
	public ResponseEntity<Void> redirect(UriRedirect redirect) {
		return ResponseEntity.status(HttpStatus.FOUND).location(URI.create(redirect.getUri())).build();
	}

	@ExceptionHandler(ObjectException.class)
	public ResponseEntity<String> rejected(ObjectException e) {
		return ResponseEntity.badRequest().contentType(MediaType.TEXT_PLAIN).body(e.getMessage());
	}

	@ExceptionHandler(ObjectNotFoundException.class)
	public ResponseEntity<String> notFound(ObjectNotFoundException e) {
		return ResponseEntity.status(HttpStatus.NOT_FOUND).contentType(MediaType.TEXT_PLAIN).body(e.getMessage());
	}
}
