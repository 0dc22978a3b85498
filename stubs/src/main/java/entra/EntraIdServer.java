// Stand-in for Microsoft Entra ID's sign-in service and Microsoft Graph: a plain HTTP server over a directory read from a JSON file; no TLS, no real token format.
package entra;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves POST /{tenant}/oauth2/v2.0/token, GET and POST /{tenant}/oauth2/v2.0/authorize and the
 * Graph calls under /v1.0 that the plug-in makes, computed from the data file and what was
 * changed since: the tenant id, app registrations, users with their passwords, groups with
 * their member ids, other directory objects, the password validity in days and the page size.
 */
public class EntraIdServer {

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	/** Access token to the user id it was issued for, "" for an app. */
	private final Map<String, String> tokens = new HashMap<>();
	/** Authorization code to its client_id, redirect_uri and user. */
	private final Map<String, Map<String, String>> codes = new HashMap<>();
	private final HttpServer server;

	public EntraIdServer(Path dataFile, int port) throws IOException {
		data = mapper.readTree(dataFile.toFile());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Arguments: the port and the data file. */
	public static void main(String[] args) throws IOException {
		var server = new EntraIdServer(Path.of(args[1]), Integer.parseInt(args[0]));
		System.out.println("Entra ID stand-in listening on http://127.0.0.1:" + server.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try(exchange) {
			var path = exchange.getRequestURI().getPath().split("/");
			var params = form(exchange.getRequestURI().getRawQuery());
			if("POST".equals(exchange.getRequestMethod()) && !path[1].equals("v1.0")) {
				params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			if(path.length == 5 && path[2].equals("oauth2")) {
				if(!path[1].equals(data.path("tenantId").asText())) {
					send(exchange, 400, Map.of("error", "invalid_request", "error_description", "Unknown tenant " + path[1]));
				} else if(path[4].equals("token")) {
					token(exchange, params);
				} else {
					authorize(exchange, params);
				}
			} else if(path.length > 2 && path[1].equals("v1.0")) {
				graph(exchange, path, params);
			} else {
				send(exchange, 404, graphError("NotFound", "No such resource"));
			}
		}
	}

	private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
		var client = find(data.path("apps"), "clientId", params.get("client_id"));
		var clientValid = client != null && client.path("clientSecret").asText().equals(params.get("client_secret"));
		String subject = null;
		if(clientValid && "client_credentials".equals(params.get("grant_type"))) {
			subject = "";
		} else if(clientValid && "authorization_code".equals(params.get("grant_type"))) {
			var code = codes.remove(params.get("code"));
			if(code != null && code.get("client_id").equals(params.get("client_id")) && code.get("redirect_uri").equals(params.get("redirect_uri"))) {
				subject = code.get("user");
			}
		}
		if(subject == null) {
			send(exchange, clientValid ? 400 : 401, Map.of("error", clientValid ? "invalid_grant" : "invalid_client"));
			return;
		}
		var token = UUID.randomUUID().toString();
		// Tokens are kept for the server's whole life and never expire here, although expires_in
		// says 3600 seconds, unlike Entra ID's tokens.
		tokens.put(token, subject);
		send(exchange, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
	}

	/**
	 * GET shows the sign-in form; its POST with a right account and password redirects to the
	 * redirect_uri with a one-time code and the state.
	 */
	private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
		if(find(data.path("apps"), "clientId", params.get("client_id")) == null) {
			send(exchange, 400, Map.of("error", "unauthorized_client"));
			return;
		}
		var error = "";
		if("POST".equals(exchange.getRequestMethod())) {
			var user = find(data.path("users"), "userPrincipalName", params.get("username"));
			if(user != null && user.path("password").asText().equals(params.get("password"))) {
				// Any redirect_uri is accepted and given the code here, while Entra ID only
				// redirects to an address registered for the app; scope and response_type are not
				// checked either.
				var code = UUID.randomUUID().toString();
				codes.put(code, Map.of("client_id", params.get("client_id"), "redirect_uri", params.get("redirect_uri"), "user", user.path("id").asText()));
				exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + encode(code) + "&state=" + encode(params.getOrDefault("state", "")));
				exchange.sendResponseHeaders(302, -1);
				return;
			}
			error = "<p>Wrong account or password.</p>";
		}
		var hidden = new StringBuilder();
		for(var name : List.of("client_id", "redirect_uri", "state", "scope")) {
			hidden.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.getOrDefault(name, ""))).append("\">");
		}
		var page = "<!DOCTYPE html><html><body><h1>Sign in</h1>" + error + "<form method=\"post\">" + hidden
				+ "<input name=\"username\" placeholder=\"Account\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>";
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		var body = page.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private void graph(HttpExchange exchange, String[] path, Map<String, String> params) throws IOException {
		var authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		// Any issued token may call every Graph resource here, whether app or user; the scopes and
		// permissions that Graph checks are never checked.
		var subject = authorization.startsWith("Bearer ") ? tokens.get(authorization.substring(7)) : null;
		if(subject == null) {
			send(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is missing or invalid"));
			return;
		}
		var resource = String.join("/", List.of(path).subList(2, path.length));
		var url = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI().getPath();
		var id = path.length > 3 ? path[3] : null;
		if(resource.equals("me")) {
			var me = find(data.path("users"), "id", subject);
			send(exchange, me == null ? 403 : 200, me == null ? graphError("Forbidden", "No signed-in user") : view(me, false));
		} else if(resource.equals("users")) {
			var users = new ArrayList<JsonNode>();
			data.path("users").forEach(u -> users.add(view(u, false)));
			send(exchange, 200, page(users, params, url));
		} else if(resource.equals("policies/authorizationPolicy/authorizationPolicy")) {
			send(exchange, 200, Map.of("id", "authorizationPolicy", "defaultUserPasswordValidityPeriodInDays", data.path("passwordValidityDays")));
		} else if(path.length == 4 && path[2].equals("users")) {
			var user = (ObjectNode) find(data.path("users"), "id", id);
			if(user == null) {
				send(exchange, 404, graphError("Request_ResourceNotFound", "No user " + id));
			} else if("PATCH".equals(exchange.getRequestMethod())) {
				var password = mapper.readTree(exchange.getRequestBody()).path("passwordProfile").path("password").asText();
				// Only passwords shorter than 8 characters are rejected here, while Entra ID also
				// applies its complexity rules; other properties of the PATCH body, such as
				// forceChangePasswordNextSignIn, are ignored.
				if(password.length() < 8) {
					send(exchange, 400, graphError("Request_BadRequest", "The password does not comply with the password policy"));
					return;
				}
				user.put("password", password);
				user.put("lastPasswordChangeDateTime", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
				send(exchange, 204, null);
			} else {
				send(exchange, 200, view(user, false));
			}
		} else if(path.length >= 4 && path[2].equals("groups") && find(data.path("groups"), "id", id) != null) {
			var group = find(data.path("groups"), "id", id);
			if(path.length == 4) {
				send(exchange, 200, Map.of("id", id, "displayName", group.path("displayName"), "description", group.path("description")));
				return;
			}
			var members = new ArrayList<JsonNode>();
			for(var member : group.path("members")) {
				var user = find(data.path("users"), "id", member.asText());
				members.add(user != null ? view(user, true) : find(data.path("objects"), "id", member.asText()));
			}
			send(exchange, 200, page(members, params, url));
		} else {
			send(exchange, 404, graphError("Request_ResourceNotFound", "No resource " + resource));
		}
	}

	/** A user without its password; as a group member, with its @odata.type. */
	private JsonNode view(JsonNode user, boolean typed) {
		var view = ((ObjectNode) user).deepCopy();
		view.remove("password");
		if(typed) {
			view.put("@odata.type", "#microsoft.graph.user");
		}
		return view;
	}

	/** One page of $top (else the page size) items from $skiptoken, and the absolute link to the next. */
	private ObjectNode page(List<JsonNode> items, Map<String, String> params, String url) {
		var size = Integer.parseInt(params.getOrDefault("$top", data.path("pageSize").asText()));
		// The $skiptoken is read as a plain item offset here, where Graph's is opaque, and query
		// options other than $top and $skiptoken, such as $select and $filter, are ignored.
		var skip = Integer.parseInt(params.getOrDefault("$skiptoken", "0"));
		var body = mapper.createObjectNode();
		body.putArray("value").addAll(items.subList(Math.min(skip, items.size()), Math.min(skip + size, items.size())));
		if(skip + size < items.size()) {
			body.put("@odata.nextLink", url + "?$top=" + size + "&$skiptoken=" + (skip + size));
		}
		return body;
	}

	private static JsonNode find(JsonNode list, String field, String value) {
		for(var item : list) {
			if(item.path(field).asText().equalsIgnoreCase(String.valueOf(value))) {
				return item;
			}
		}
		return null;
	}

	private static Map<String, Object> graphError(String code, String message) {
		return Map.of("error", Map.of("code", code, "message", message));
	}

	private void send(HttpExchange exchange, int status, Object body) throws IOException {
		if(body == null) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		var bytes = mapper.writeValueAsBytes(body);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> form(String encoded) {
		var params = new HashMap<String, String>();
		for(var pair : String.valueOf(encoded).split("&")) {
			var parts = pair.split("=", 2);
			if(parts.length == 2) {
				params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static String escape(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
