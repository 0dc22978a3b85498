/*
 * Boots an EntraIdServer and the Spring platform once for the whole class, then drives both over
 * HTTP the way a browser or the admin UI would. The tests cover settings checks, the import job,
 * group roles, Microsoft sign-in, password changes and expiry, and avatars. The static fields hold
 * that shared state, and the helpers at the end build requests against base, follow redirects by
 * hand and read the JSON replies. Every test works on the same running platform and its stored
 * data, so each one first posts SETTINGS and then sends only the fields it changes.
 */
package com.elvevik.plugins.users.microsoft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.user.User;
import com.elvevik.platform.PlatformApplication;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import entra.EntraIdServer;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Runs the plug-in in the platform stand-in, as its start joins it, against the Entra ID
 * stand-in with the demo directory. Page size 2; contoso.com: alice, bob (no expiry), carol
 * (synced); fabrikam.com: dave, erin (never changed a password); Sales: alice, bob, dave;
 * Engineering: alice, a device, carol.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MicrosoftUsersPluginTest {

	/**
	 * The baseline each test restores first: import and sign-in are both on, with credentials the
	 * server accepts. With no import domains or groups, the import falls back to primaryDomain and
	 * gives the three contoso.com users.
	 */
	static final String SETTINGS = """
			{"tenantId": "contoso", "primaryDomain": "contoso.com", "importDomains": [], "importGroupIds": [], "excludedIdentities": [],
			"importEnabled": true, "graphClientId": "import-app", "graphClientSecret": "import-secret",
			"signinEnabled": true, "clientId": "signin-app", "clientSecret": "signin-secret", "allowDynamicImport": false}""";

	static EntraIdServer entra;
	static ConfigurableApplicationContext platform;
	static String base;
	static final ObjectMapper mapper = new ObjectMapper();

	@BeforeAll
	static void start() throws Exception {
		// Port 0, so the real port is read back with getPort below rather than fixed.
		entra = new EntraIdServer(Path.of("stubs/entra-demo.json"), 0);
		// Set before SpringApplication.run so the plug-in sends both its login and its Graph calls
		// to this server.
		System.setProperty("microsoft.loginUrl", "http://127.0.0.1:" + entra.getPort());
		System.setProperty("microsoft.graphUrl", "http://127.0.0.1:" + entra.getPort());
		// The plug-in's classes are on the class path, so its folder holds only the descriptor.
		var plugin = Files.createDirectories(Path.of("target/test-plugins/microsoft-users"));
		// REPLACE_EXISTING keeps a rerun over an old target folder from failing on the file
		// already there.
		Files.copy(Path.of("target/classes/plugin.properties"), plugin.resolve("plugin.properties"), StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets Spring Boot pick a free port, which it publishes as local.server.port and
		// the next line reads.
		platform = SpringApplication.run(PlatformApplication.class, "--server.address=127.0.0.1", "--server.port=0", "--plugins.dir=target/test-plugins");
		base = "http://127.0.0.1:" + platform.getEnvironment().getProperty("local.server.port");
	}

	@AfterAll
	static void stop() {
		platform.close();
		entra.stop();
	}

	@Test
	void startCreatesTheEntraRoleOnce() {
		var roles = platform.getBean(RoleService.class);
		var role = roles.getRoleByUUID("100869f2-b9fc-445d-915a-90843200b086");
		assertEquals("Entra ID Users", role.getName());
		assertTrue(role.isSystem() && role.isManaged() && role.isAllUsers());
		assertEquals(Set.of("microsoftUser"), role.getUserTemplates());
		// getRoleByUUID hands back the stored object itself, so renaming it changes the role
		// without a save. The rerun of initializeTenant must then leave it as "Edited", which
		// shows start creates the role only when it is missing.
		role.setName("Edited");
		database().initializeTenant(platform.getBean(TenantService.class).getCurrentTenant(), false);
		assertEquals("Edited", roles.getRoleByUUID("100869f2-b9fc-445d-915a-90843200b086").getName());
		// Puts the name back for later tests; it is skipped if the assertion above fails.
		role.setName("Entra ID Users");
	}

	@Test
	void savingSettingsTestsTheCredentials() throws Exception {
		// A rejected save keeps the stored settings, so each assertRejected below differs from
		// SETTINGS only in the fields it names.
		assertEquals(200, settings(SETTINGS).statusCode());
		assertRejected("error.credentialsRequired", "{\"graphClientSecret\": \"\"}");
		assertRejected("error.credentialsInvalid", "{\"graphClientSecret\": \"wrong\"}");
		assertRejected("error.signinCredentialsRequired", "{\"clientId\": \"\"}");
		assertRejected("error.signinCredentialsInvalid", "{\"clientSecret\": \"wrong\"}");
		// Credentials are still checked when their feature is switched off, as long as a value is
		// given.
		assertRejected("error.credentialsInvalid", "{\"importEnabled\": false, \"graphClientSecret\": \"wrong\"}");
		assertRejected("error.signinCredentialsInvalid", "{\"signinEnabled\": false, \"clientSecret\": \"wrong\"}");
		// Blank credentials pass only with both features off.
		assertEquals(200, settings("{\"importEnabled\": false, \"signinEnabled\": false, \"graphClientSecret\": \"\", \"clientId\": \"\"}").statusCode());
	}

	@Test
	void importSelectsUsersByDomainAcrossPages() throws Exception {
		settings(SETTINGS);
		assertEquals(Set.of("alice@contoso.com", "bob@contoso.com", "carol@contoso.com"), importUsers(3));
		// The second run finds the same three users, so the message after the starting text reads
		// "Updated" and no second alice row appears.
		var again = runImport().get("messages");
		assertTrue(again.get(1).asText().startsWith("Updated "));
		assertEquals(1, users().findValues("username").stream().filter(u -> u.asText().equals("alice@contoso.com")).count());
		// importDomains takes over from primaryDomain, which is still contoso.com here.
		settings("{\"importDomains\": [\"fabrikam.com\"]}");
		assertEquals(Set.of("dave@fabrikam.com", "erin@fabrikam.com"), importUsers(2));
		// With no domain rule at all, all five directory users are imported.
		settings("{\"importDomains\": [], \"primaryDomain\": \"\"}");
		assertEquals(5, importUsers(5).size());
		settings("{\"importEnabled\": false}");
		assertEquals(Set.of(), importUsers(0));
	}

	@Test
	void importMakesEachGroupARoleOfItsLocalMembers() throws Exception {
		settings(SETTINGS);
		// Groups alone select the union of their members who are users: alice, bob and dave from
		// Sales plus carol from Engineering, with the device left out. Each group becomes a role
		// whose uuid is the group id.
		settings("{\"importGroupIds\": [\"g-sales\", \"g-engineering\"], \"primaryDomain\": \"\"}");
		assertEquals(Set.of("alice@contoso.com", "bob@contoso.com", "carol@contoso.com", "dave@fabrikam.com"), importUsers(4));
		assertEquals(Set.of("alice@contoso.com", "bob@contoso.com", "dave@fabrikam.com"), roleMembers("g-sales", "Sales"));
		assertEquals(Set.of("alice@contoso.com", "carol@contoso.com"), roleMembers("g-engineering", "Engineering"));
		// The domain filter now applies as well, so dave is no longer imported and drops out of
		// Sales; g-deleted in the list doesn't stop the run.
		settings("{\"importDomains\": [\"contoso.com\"], \"importGroupIds\": [\"g-sales\", \"g-deleted\", \"g-engineering\"]}");
		importUsers(3);
		assertEquals(Set.of("alice@contoso.com", "bob@contoso.com"), roleMembers("g-sales", "Sales"));
	}

	@Test
	void loginPageOffersMicrosoftSignIn() throws Exception {
		settings(SETTINGS);
		var page = send(HttpClient.newHttpClient(), get("/app/ui/login"));
		assertEquals("img-src https://learn.microsoft.com", page.headers().firstValue("Content-Security-Policy").orElse(null));
		var doc = Jsoup.parse(page.body());
		assertEquals("/app/api/microsoft/auth/" + tenantUuid(), doc.selectFirst("#microsoftButton").attr("href"));
		var stylesheet = doc.selectFirst("link[rel=stylesheet]").attr("href");
		assertTrue(send(HttpClient.newHttpClient(), get(stylesheet)).body().contains(".microsoft-login-button"));
		settings("{\"signinEnabled\": false}");
		assertNull(Jsoup.parse(send(HttpClient.newHttpClient(), get("/app/ui/login")).body()).selectFirst("#microsoftButton"));
		settings("{\"signinEnabled\": true}");
		((MicrosoftUsersConfiguration) platform.getBean(SingletonObjectDatabase.class).getObject(MicrosoftUsersConfiguration.class)).setClientId("");
		assertNull(Jsoup.parse(send(HttpClient.newHttpClient(), get("/app/ui/login")).body()).selectFirst("#microsoftButton"));
	}

	@Test
	@Order(1)
	void signingInWithMicrosoft() throws Exception {
		settings(SETTINGS);
		// erin is not a local user and dynamic import is off, so she is sent back to the login
		// page; the trailing space is signIn's empty home text.
		assertEquals("/app/ui/login ", signIn("erin@fabrikam.com", "Erin-Pass1", UnaryOperator.identity()));
		settings("{\"allowDynamicImport\": true, \"excludedIdentities\": [\"dave@fabrikam.com\"]}");
		// Now her first sign-in creates her, records the login and stores her picture as a PNG
		// data URL.
		assertEquals("/app/ui/home <p>Signed in as erin@fabrikam.com</p>", signIn("erin@fabrikam.com", "Erin-Pass1", UnaryOperator.identity()));
		var erin = database().findUser("erin@fabrikam.com");
		assertNotNull(erin.getLastLogin());
		assertTrue(erin.getAvatar().startsWith("data:image/png;base64,"));
		// An excluded identity is refused even with the right password.
		assertEquals("/app/ui/login ", signIn("dave@fabrikam.com", "Dave-Pass1", UnaryOperator.identity()));
		// A new client without cookies starts a second session; the regex keeps what follows the
		// last "state=" in its authorize URL.
		var othersState = location(send(HttpClient.newHttpClient(), get("/app/api/microsoft/auth/" + tenantUuid()))).replaceAll(".*state=", "");
		// Swapping in the other session's state, or dropping state as on the next line, is
		// refused.
		assertEquals("/app/ui/login ", signIn("erin@fabrikam.com", "Erin-Pass1", r -> r.replaceAll("state=[^&]*", "state=" + othersState)));
		assertEquals("/app/ui/login ", signIn("erin@fabrikam.com", "Erin-Pass1", r -> r.replaceAll("&state=[^&]*", "")));
		settings("{\"allowDynamicImport\": false}");
		// She exists locally now, so sign-in works without dynamic import.
		assertEquals("/app/ui/home <p>Signed in as erin@fabrikam.com</p>", signIn("erin@fabrikam.com", "Erin-Pass1", UnaryOperator.identity()));
	}

	@Test
	void settingPasswordReachesEntraId() throws Exception {
		settings(SETTINGS);
		importUsers(3);
		var bob = userRow("bob@contoso.com");
		assertTrue(bob.get("setPassword").asBoolean());
		// The new password reaches the directory, which the Microsoft sign-in with it then proves.
		assertEquals(200, setPassword(bob, "Bob-Changed2").statusCode());
		assertEquals("/app/ui/home <p>Signed in as bob@contoso.com</p>", signIn("bob@contoso.com", "Bob-Changed2", UnaryOperator.identity()));
		// The directory refuses "short", and the plug-in answers 400 with a message naming the
		// user.
		var refused = setPassword(bob, "short");
		assertEquals(400, refused.statusCode());
		assertEquals(PlatformApplication.text("microsoftUsersConfiguration", "error.passwordChangeFailed", "bob@contoso.com"), refused.body());
		// With import off, the row's setPassword flag turns false and the change is refused with
		// 403.
		settings("{\"importEnabled\": false}");
		assertTrue(!userRow("bob@contoso.com").get("setPassword").asBoolean());
		assertEquals(403, setPassword(bob, "Bob-Changed3").statusCode());
	}

	@Test
	void passwordExpiryIsTheLastChangePlusTheValidity() throws Exception {
		settings(SETTINGS);
		settings("{\"importDomains\": [\"contoso.com\", \"fabrikam.com\"]}");
		importUsers(5);
		var database = database();
		// dave is the only one with an expiry; the other three have none for the reasons given in
		// the class comment.
		assertEquals(Instant.parse("2027-02-18T12:00:00Z"), database.getPasswordExpiry(database.findUser("dave@fabrikam.com")).toInstant());
		for(var never : Set.of("bob@contoso.com", "carol@contoso.com", "erin@fabrikam.com")) {
			assertNull(database.getPasswordExpiry(database.findUser(never)), never);
		}
		// Turning import off drops the expiry.
		settings("{\"importEnabled\": false}");
		assertNull(database.getPasswordExpiry(database.findUser("dave@fabrikam.com")));
	}

	@Test
	void logonLooksUpMicrosoftUsersByName() throws Exception {
		settings(SETTINGS);
		importUsers(3);
		assertEquals("alice@contoso.com", database().findUser("alice@contoso.com").getUsername());
		var unknown = send(HttpClient.newHttpClient(), post("/app/ui/login", form("username", "nobody@contoso.com", "password", "x")));
		assertEquals("Bad username or password", unknown.body());
		// alice exists, so the reply differs from the unknown name's, but as a Microsoft user she
		// can't use a local password.
		var noPassword = send(HttpClient.newHttpClient(), post("/app/ui/login", form("username", "alice@contoso.com", "password", "Alice-Pass1")));
		assertEquals(401, noPassword.statusCode());
		assertEquals("alice@contoso.com can't log on with a password", noPassword.body());
	}

	@Test
	void avatarIsTheMicrosoftIconForMicrosoftUsersOnly() throws Exception {
		settings(SETTINGS);
		importUsers(3);
		assertEquals("<i class=\"fa-brands fa-microsoft fa-2x\"></i>", userRow("alice@contoso.com").get("avatar").asText());
		// A plain User with another resource key gets no avatar from the plug-in's database.
		var other = new User() {
			@Override
			public String getResourceKey() {
				return "localUser";
			}
		};
		assertTrue(database().find(new AvatarRequest(other)).isEmpty());
	}

	/** Runs the import now; checks that the progress ends at the total, and gives who was imported or updated. */
	static Set<String> importUsers(long total) throws Exception {
		// The reply holds total, value and one message per user, of the form "Imported name" or
		// "Updated name".
		var progress = runImport();
		assertEquals(total, progress.get("total").asLong());
		assertEquals(total, progress.get("value").asLong());
		var names = new TreeSet<String>();
		// Stripping the prefix leaves the usernames; the starting text has no prefix and is
		// removed on the next line.
		progress.get("messages").forEach(m -> names.add(m.asText().replaceFirst("^(Imported|Updated) ", "")));
		names.remove(PlatformApplication.text("microsoftUser", "startingImport.text"));
		return names;
	}

	static JsonNode runImport() throws Exception {
		// An empty POST to the run-now endpoint; the body is the job's progress as JSON.
		return mapper.readTree(send(HttpClient.newHttpClient(), post("/app/api/tasks/importMicrosoftUsersJob/run", HttpRequest.BodyPublishers.noBody())).body());
	}

	static Set<String> roleMembers(String uuid, String name) throws Exception {
		for(var role : mapper.readTree(send(HttpClient.newHttpClient(), get("/app/api/roles")).body())) {
			// A role counts only if it has the group id as uuid and the group's name, and is
			// marked system and managed. If none matches, null makes the caller's assertEquals
			// fail.
			if(role.get("uuid").asText().equals(uuid) && role.get("name").asText().equals(name) && role.get("system").asBoolean() && role.get("managed").asBoolean()) {
				var members = new TreeSet<String>();
				role.get("users").forEach(u -> members.add(u.asText()));
				return members;
			}
		}
		return null;
	}

	static JsonNode users() throws Exception {
		return mapper.readTree(send(HttpClient.newHttpClient(), get("/app/api/users")).body()).get(0).get("users");
	}

	static JsonNode userRow(String username) throws Exception {
		for(var user : users()) {
			if(user.get("username").asText().equals(username)) {
				return user;
			}
		}
		return null;
	}

	static HttpResponse<String> setPassword(JsonNode user, String password) throws Exception {
		return send(HttpClient.newHttpClient(), post("/app/ui/set-password/" + user.get("uuid").asText(), form("password", password)));
	}

	/**
	 * Signs in with Microsoft in a new session, the redirect back from Entra ID altered; gives
	 * where the plug-in then sends the browser and the signed-in page's text.
	 */
	static String signIn(String username, String password, UnaryOperator<String> alter) throws Exception {
		// The cookie manager carries the session through the steps, and a new client for each call
		// means a new session. HttpClient doesn't follow redirects by default, so each step reads
		// the Location header itself.
		var browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
		var authorize = location(send(browser, get("/app/api/microsoft/auth/" + tenantUuid())));
		// Posting the credentials to the authorize URL gives the redirect back to the plug-in,
		// which carries the state parameter.
		var back = location(send(browser, post(authorize, form("username", username, "password", password))));
		// alter rewrites that callback URL before it is followed; the plug-in's Location is where
		// it then sends the browser.
		var signin = location(send(browser, get(alter.apply(back))));
		var home = send(browser, get("/app/ui/home"));
		// Home's body is added only on 200, so a refused sign-in gives "/app/ui/login " with a
		// trailing space.
		return signin + " " + (home.statusCode() == 200 ? home.body() : "");
	}

	static void assertRejected(String key, String json) throws Exception {
		var response = settings(json);
		assertEquals(400, response.statusCode());
		assertEquals(PlatformApplication.text("microsoftUsersConfiguration", key), response.body());
	}

	static HttpResponse<String> settings(String json) throws Exception {
		return send(HttpClient.newHttpClient(), HttpRequest.newBuilder(URI.create(base + "/app/api/settings/microsoftUsersConfiguration"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json)));
	}

	static MicrosoftUserDatabase database() {
		return platform.getBean(MicrosoftUserDatabase.class);
	}

	static String tenantUuid() {
		return platform.getBean(TenantService.class).getCurrentTenant().getUuid();
	}

	static String location(HttpResponse<String> response) {
		// With no Location header, orElseThrow throws NoSuchElementException and the test fails.
		return response.headers().firstValue("Location").orElseThrow();
	}

	static HttpRequest.Builder get(String url) {
		// Absolute URLs, such as the server's authorize URL, are used as given; "/app/ui/login"
		// becomes base + "/app/ui/login".
		return HttpRequest.newBuilder(URI.create(url.startsWith("http") ? url : base + url));
	}

	static HttpRequest.Builder post(String url, HttpRequest.BodyPublisher body) {
		return get(url).header("Content-Type", "application/x-www-form-urlencoded").POST(body);
	}

	static HttpRequest.BodyPublisher form(String... pairs) {
		var form = new StringBuilder();
		for(var i = 0; i < pairs.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return HttpRequest.BodyPublishers.ofString(form.toString());
	}

	static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
