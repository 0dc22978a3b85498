/*
 * Reads users and groups from Microsoft Graph for import, sets a user's password there, estimates
 * when a password expires, and checks the stored credentials. Nearly every public call rereads the
 * persisted configuration and requests a new client-credentials token before calling Graph. It
 * answers with an empty result, false, null or zero when import is disabled or no usable token
 * comes back. Users come either from the whole directory or from each configured group, are
 * filtered by domain and merged by id, and paging follows each response's nextLink.
 * GraphUserIterator does the same walk lazily, one page at a time, using the token it was given
 * when created.
 */
package com.elvevik.plugins.users.microsoft;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elvevik.api.db.SingletonObjectDatabase;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Component
public class MicrosoftGraphImportHelper {

    /**
     * The client-credentials flow asks for the ".default" scope, which covers whatever application
     * permissions the client has been granted for Graph.
     */
    private static final String GRAPH_SCOPE = "https://graph.microsoft.com/.default";
    /**
     * Both base URLs come from system properties once, when the class loads, so an override has to
     * be set before then; "/v1.0" is always appended to the Graph one.
     */
    private static final String GRAPH_BASE_URL = System.getProperty("microsoft.graphUrl", "https://graph.microsoft.com") + "/v1.0";
    /**
     * String.format puts the tenant id in place of the single %s.
     */
    private static final String TOKEN_URL_TEMPLATE = System.getProperty("microsoft.loginUrl", "https://login.microsoftonline.com") + "/%s/oauth2/v2.0/token";

    /**
     * All GET and token requests share this instance; password updates use java.net.http instead,
     * because the default RestTemplate request factory is built on HttpURLConnection, which
     * rejects the PATCH method.
     */
    private final RestTemplate restTemplate = new RestTemplate();
    /**
     * Used only to turn the password payload into a JSON string for patchWithJavaHttp.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger log = LoggerFactory.getLogger(MicrosoftGraphImportHelper.class);

    /**
     * The configuration is read again on each public call, so a saved change applies to the next
     * call.
     */
    @Autowired
    private SingletonObjectDatabase<MicrosoftUsersConfiguration> userConfig;

	/**
	 * Sends PATCH /users/{userId} with a passwordProfile body and returns true only for a 2xx
	 * status. A blank user id or token gives false, but an exception thrown while requesting the
	 * token is not caught here.
	 */
	public boolean setEntraPassword(String userId,char[] newPassword, boolean forceChangePasswordNextSignIn) {

        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);

        // The token is requested before the user id is checked, so even a blank id costs one token
        // request.
        String accessToken = acquireAccessToken(cfg);

        if(StringUtils.isAnyBlank(userId,accessToken)) {
			return false;
		}	
		
		// The resulting JSON is
		// {"passwordProfile":{"password":...,"forceChangePasswordNextSignIn":...}}; LinkedHashMap
		// keeps the keys in this order.
		var passwordProfile = new LinkedHashMap<String, Object>();
		passwordProfile.put("password", new String(newPassword));
		passwordProfile.put("forceChangePasswordNextSignIn", forceChangePasswordNextSignIn);

		var payload = new LinkedHashMap<String, Object>();
		payload.put("passwordProfile", passwordProfile);

		String url = GRAPH_BASE_URL + "/users/" + userId;
		return patchWithJavaHttp(url, payload, accessToken);
	}

    /**
     * Builds the whole user list in memory. With no group ids it reads every directory user;
     * otherwise it reads each group's members. A user found in groups A and B ends up once,
     * carrying group ids [A, B].
     */
    public List<MicrosoftGraphUser> fetchConfiguredUsers() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        if(!Boolean.TRUE.equals(cfg.getImportEnabled()))
            return  Collections.emptyList();

        var accessToken = acquireAccessToken(cfg);
        if (StringUtils.isBlank(accessToken)) {
            return Collections.emptyList();
        }

        // The configured import domains are used; only when there are none does the primary domain
        // become the single filter. When both are empty, no domain filter applies.
        var domains = new LinkedHashSet<String>(cfg.getImportDomains());
        if (domains.isEmpty() && StringUtils.isNotBlank(cfg.getPrimaryDomain())) {
            domains.add(cfg.getPrimaryDomain());
        }

        var groupIds = new LinkedHashSet<String>(cfg.getImportGroupIds());

        // Keyed by Graph id so that duplicates merge; insertion order keeps users in first-seen
        // order.
        var users = new LinkedHashMap<String, MicrosoftGraphUser>();
        if (groupIds.isEmpty()) {
            fetchUsersByDomain(accessToken, domains, users);
        } else {
            for (var groupId : groupIds) {
                fetchGroupMembers(accessToken, groupId, domains, users);
            }
        }
        return new ArrayList<>(users.values());
    }

    /**
     * Makes one GET per configured group id. A 404 drops only that group, and no configured ids
     * gives an empty list.
     */
    public List<MicrosoftGraphGroup> fetchConfiguredGroups() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        if(!Boolean.TRUE.equals(cfg.getImportEnabled()))
            return  Collections.emptyList();

        var accessToken = acquireAccessToken(cfg);
        if (StringUtils.isBlank(accessToken))
            return Collections.emptyList();

        // The set removes repeated ids, so each group is fetched once.
        var groups = fetchGroups(accessToken,new LinkedHashSet<>(cfg.getImportGroupIds()) );

        return new ArrayList<>(groups.values());
    }

    /**
     * Prepares the same sources and filters as fetchConfiguredUsers but returns at once; Graph
     * pages are requested only as the iterator is consumed.
     */
    public Iterator<MicrosoftGraphUser> fetchConfiguredUsersIterator() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        if (!Boolean.TRUE.equals(cfg.getImportEnabled())) {
            return Collections.emptyIterator();
        }

        var accessToken = acquireAccessToken(cfg);
        if (StringUtils.isBlank(accessToken)) {
            return Collections.emptyIterator();
        }

        var domains = new LinkedHashSet<>(cfg.getImportDomains());
        if (domains.isEmpty() && StringUtils.isNotBlank(cfg.getPrimaryDomain())) {
            domains.add(cfg.getPrimaryDomain());
        }

        var groupIds = new LinkedHashSet<>(cfg.getImportGroupIds());

        return new GraphUserIterator(accessToken, domains, groupIds);
    }

    /**
     * Checks only the main client id and secret, without the Graph-specific overrides. Every
     * exception is caught, so a refused request gives false. Success needs a 2xx reply whose
     * access_token is a String.
     */
    public boolean testSigninConfiguration() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);

        var clientId = cfg.getClientId();
        var clientSecret = cfg.getClientSecret();
        var tenantId = cfg.getTenantId();

        if (StringUtils.isAnyBlank(clientId, clientSecret, tenantId)) {
            return false;
        }

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("client_id", clientId);
        body.add("client_secret", clientSecret);
        body.add("scope", GRAPH_SCOPE);
        body.add("grant_type", "client_credentials");

        try {
            var request = new HttpEntity<>(body, new HttpHeaders());
            var response = restTemplate.postForEntity(
                    String.format(TOKEN_URL_TEMPLATE, tenantId),
                    request,
                    Map.class
            );

            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                return false;
            }

            return response.getBody().get("access_token") instanceof String;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uses the Graph-specific credentials where set, then reads one user to prove the token is
     * accepted for listing users.
     */
    public boolean testImportConfiguration() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        // A refused token request throws from RestTemplate, and means the credentials are invalid.
        String accessToken;
        try {
            accessToken = acquireAccessToken(cfg);
        } catch (Exception e) {
            return false;
        }
        if (StringUtils.isBlank(accessToken)) {
            return false;
        }

        // $top=1 and $select=id keep the probe response down to a single id.
        var url = GRAPH_BASE_URL + "/users?$top=1&$select=id";
        try {
            var response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(bearerHeaders(accessToken)),
                    Map.class
            );
            return response.getStatusCode().is2xxSuccessful();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Computes lastPasswordChangeDateTime plus the tenant's default validity period in days. It
     * returns null for users with any on-premises sync marker, a DisablePasswordExpiration policy,
     * a missing or unparsable change time, or a missing or non-positive period. Any exception is
     * logged and also gives null.
     */
    public Date calculatePasswordExpiry( String userId ) {

        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        try {
            var accessToken = acquireAccessToken(cfg);
            if(StringUtils.isAnyBlank(userId, accessToken)) {
                return null;
            }

            var userUrl = GRAPH_BASE_URL + "/users/" + userId
                        + "?$select=passwordPolicies,lastPasswordChangeDateTime,onPremisesSyncEnabled,onPremisesSecurityIdentifier,"
                        + "onPremisesImmutableId,onPremisesLastSyncDateTime";
                var userResponse = restTemplate.exchange(
                        userUrl,
                        HttpMethod.GET,
                        new HttpEntity<>(bearerHeaders(accessToken)),
                        Map.class
                );
                if (!userResponse.getStatusCode().is2xxSuccessful() || userResponse.getBody() == null) {
                    return null;
                }

                @SuppressWarnings("unchecked")
                var user = (Map<String, Object>) userResponse.getBody();
                // Any one of these four markers is enough to return null.
                var syncEnabled = Boolean.TRUE.equals(user.get("onPremisesSyncEnabled"));
                if (syncEnabled
                        || user.get("onPremisesSecurityIdentifier") != null
                        || user.get("onPremisesImmutableId") != null
                        || user.get("onPremisesLastSyncDateTime") != null) {
                    return null;
                }

                // An absent or non-string value becomes "", and containsIgnoreCase also finds the
                // flag inside a comma-separated policy list.
                var passwordPolicies = user.get("passwordPolicies") instanceof String
                        ? (String) user.get("passwordPolicies")
                        : "";
                if (StringUtils.containsIgnoreCase(passwordPolicies, "DisablePasswordExpiration")) {
                    return null;
                }

                var lastChange = user.get("lastPasswordChangeDateTime") instanceof String
                        ? (String) user.get("lastPasswordChangeDateTime")
                        : null;
                if (StringUtils.isBlank(lastChange)) {
                    return null;
                }

                OffsetDateTime lastChangeTime;
                try {
                    // OffsetDateTime.parse expects ISO-8601 text that carries an offset, such as a
                    // trailing Z.
                    lastChangeTime = OffsetDateTime.parse(lastChange);
                } catch (Exception parseEx) {
                    return null;
                }

                // The policy request comes only after all per-user checks pass, so users without
                // an expiry never trigger it.
                var validityDays = fetchPasswordValidityDays(accessToken);
                if (validityDays == null || validityDays <= 0) {
                    return null;
                }

                // Example: a change time plus a period of 90 gives the instant 90 calendar days
                // later, counted in the timestamp's own offset.
                var expiry = lastChangeTime.plusDays(validityDays);
                return Date.from(expiry.toInstant());
         } catch (Exception e) {
            log.warn("Failed to calculate password expiry for user {}", userId, e);
        }
        
        return null;
    }

    /**
     * The Graph-specific id and secret each fall back on their own to the main values, so a set
     * Graph id can pair with the main secret. Nothing is cached: each call posts a new token
     * request. Blank inputs or a non-2xx reply give "".
     */
    private String acquireAccessToken(MicrosoftUsersConfiguration cfg) {
        var clientId = StringUtils.defaultIfBlank(cfg.getGraphClientId(), cfg.getClientId());
        var clientSecret = StringUtils.defaultIfBlank(cfg.getGraphClientSecret(), cfg.getClientSecret());
        var tenantId = cfg.getTenantId();
        if (StringUtils.isAnyBlank(clientId, clientSecret, tenantId)) {
            return "";
        }

        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
        body.add("client_id", clientId);
        body.add("client_secret", clientSecret);
        body.add("scope", GRAPH_SCOPE);
        body.add("grant_type", "client_credentials");

        var request = new HttpEntity<>(body, new HttpHeaders());
        var response = restTemplate.postForEntity(
                String.format(TOKEN_URL_TEMPLATE, tenantId),
                request,
                Map.class
        );

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            return (String) response.getBody().getOrDefault("access_token", "");
        }

        return "";
    }

    /**
     * Reads the tenant authorization policy and returns its validity period as an int. It returns
     * null when the request fails, the body is missing, or the value is not a number; failures are
     * logged only at debug level.
     */
    private Integer fetchPasswordValidityDays(String accessToken) {
        var url = GRAPH_BASE_URL + "/policies/authorizationPolicy/authorizationPolicy";
        try {
            var response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(bearerHeaders(accessToken)),
                    Map.class
            );
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                return null;
            }
            @SuppressWarnings("unchecked")
            var body = (Map<String, Object>) response.getBody();
            var value = body.get("defaultUserPasswordValidityPeriodInDays");
            if (!(value instanceof Number)) {
                return null;
            }
            return ((Number) value).intValue();
        } catch (Exception e) {
            log.debug("Failed to fetch authorizationPolicy for password validity", e);
            return null;
        }
    }

    /**
     * Keys each group by the id Graph returns rather than the configured one, and drops ids for
     * which fetchGroup gives null.
     */
    private Map<String, MicrosoftGraphGroup> fetchGroups(String accessToken, Collection<String> groupIds) {
        var groups = new LinkedHashMap<String, MicrosoftGraphGroup>();
        for (var groupId : groupIds) {
            var group = fetchGroup(accessToken, groupId);
            if (group != null) {
                groups.put(group.getId(), group);
            }
        }
        return groups;
    }

    /**
     * Serializes the payload, sends it with a new HttpClient and discards the response body. It
     * logs only the URL and the status. Any exception, including a serialization error, gives
     * false.
     */
    private boolean patchWithJavaHttp(String url, Map<String, Object> payload, String accessToken) {
        try {
            String body = objectMapper.writeValueAsString(payload);
            var request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Authorization", "Bearer " + accessToken)
                .header("Content-Type", "application/json")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(body))
                .build();

            var response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding());
            
            int status = response.statusCode();
            log.info("Set Password {} returned status {}", url, status);
            return status >= 200 && status < 300;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Only a 404 is caught; other client or server errors that RestTemplate raises reach the
     * caller. Name and description may be null in the returned group.
     */
    private MicrosoftGraphGroup fetchGroup(String accessToken, String groupId) {
        var url = GRAPH_BASE_URL + "/groups/" + groupId + "?$select=id,displayName,description";
        HttpHeaders headers = bearerHeaders(accessToken);

        ResponseEntity<Map> response;
        try {
            response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    Map.class
            );
        } catch (HttpClientErrorException.NotFound e) {
            // A deleted or mistyped group id leaves out that one group.
            return null;
        }

        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            @SuppressWarnings("unchecked")
            var body = (Map<String, Object>) response.getBody();
            var id = body.get("id");
            if (!(id instanceof String)) {
                return null;
            }
            return new MicrosoftGraphGroup(
                    (String) id,
                    (String) body.get("displayName"),
                    (String) body.get("description")
            );
        }

        return null;
    }

    /**
     * Group members can include non-user objects; addUserIfEligible filters those out and records
     * this group id on each user it keeps.
     */
    private void fetchGroupMembers(
            String accessToken,
            String groupId,
            Set<String> domains,
            Map<String, MicrosoftGraphUser> users) {
        var url = GRAPH_BASE_URL + "/groups/" + groupId
                + "/members?$select=id,displayName,userPrincipalName,mail,givenName,surname,jobTitle";
        var entries = fetchPagedCollection(url, accessToken);
        for (var entry : entries) {
            addUserIfEligible(entry, groupId, domains, users, null);
        }
    }

    /**
     * Lists every directory user; the domain filter is applied here on the client, one page at a
     * time.
     */
    private void fetchUsersByDomain(
            String accessToken,
            Set<String> domains,
            Map<String, MicrosoftGraphUser> users) {
        var url = GRAPH_BASE_URL + "/users?$select=id,displayName,userPrincipalName,mail,givenName,surname,jobTitle";
        var entries = fetchPagedCollection(url, accessToken);
        for (var entry : entries) {
            addUserIfEligible(entry, null, domains, users, null);
        }
    }

    /**
     * Skips null entries, typed entries other than users, entries without a string id, and users
     * outside the domain filter. The first record of a user is kept; a later sighting only adds
     * its group id. Only newly seen users go into pending, so the iterator yields each user once.
     */
    private void addUserIfEligible(
            Map<String, Object> entry,
            String groupId,
            Set<String> domains,
            Map<String, MicrosoftGraphUser> users,
            Queue<MicrosoftGraphUser> pending) {
        if (entry == null) {
            return;
        }
        // Entries from /users carry no @odata.type and pass, as does "#microsoft.graph.user";
        // "#microsoft.graph.group" is skipped.
        var type = (String) entry.get("@odata.type");
        if (StringUtils.isNotBlank(type) && !type.endsWith("user")) {
            return;
        }
        var user = toUser(entry);
        if (user == null) {
            return;
        }
        if (!domains.isEmpty() && !matchesDomain(user, domains)) {
            return;
        }
        var existing = users.get(user.getId());
        if (existing == null) {
            users.put(user.getId(), user);
            existing = user;
            if (pending != null) {
                pending.add(user);
            }
        }
        if (groupId != null) {
            existing.addGroupId(groupId);
        }
    }

    private boolean matchesDomain(MicrosoftGraphUser user, Set<String> domains) {
        for (var domain : domains) {
            var suffix = "@" + domain;
            if (StringUtils.endsWithIgnoreCase(user.getUserPrincipalName(), suffix)
                    || StringUtils.endsWithIgnoreCase(user.getMail(), suffix)) {
                return true;
            }
        }
        // For a non-empty set with no match, this is false.
        return domains.isEmpty();
    }

    /**
     * Returns null unless id is a String; every other field is cast directly and is null when
     * absent.
     */
    private MicrosoftGraphUser toUser(Map<String, Object> entry) {
        var id = entry.get("id");
        if (!(id instanceof String)) {
            return null;
        }
        var upn = (String) entry.get("userPrincipalName");
        var displayName = (String) entry.get("displayName");
        var mail = (String) entry.get("mail");
        var givenName = (String) entry.get("givenName");
        var surname = (String) entry.get("surname");
        var jobTitle = (String) entry.get("jobTitle");
        return new MicrosoftGraphUser((String) id, upn, displayName, mail, givenName, surname, jobTitle);
    }

    private List<Map<String, Object>> fetchPagedCollection(String url, String accessToken) {
        var headers = bearerHeaders(accessToken);
        var results = new ArrayList<Map<String, Object>>();

        var nextUrl = url;
        while (StringUtils.isNotBlank(nextUrl)) {
            var response = restTemplate.exchange(
                    nextUrl,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    Map.class
            );
            if (!response.getStatusCode().is2xxSuccessful() || response.getBody() == null) {
                break;
            }
            @SuppressWarnings("unchecked")
            var body = (Map<String, Object>) response.getBody();
            var value = body.get("value");
            if (value instanceof Collection<?> collection) {
                for (var entry : collection) {
                    if (!(entry instanceof Map)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    var mapEntry = (Map<String, Object>) entry;
                    results.add(mapEntry);
                }
            }
            var next = body.get("@odata.nextLink");
            nextUrl = next instanceof String ? (String) next : null;
        }

        return results;
    }

    /**
     * Produces an "Authorization: Bearer <token>" header.
     */
    @NonNull
    private HttpHeaders bearerHeaders(@NonNull String accessToken) {
        var headers = new HttpHeaders();
        headers.setBearerAuth(accessToken);
        return headers;
    }

    /**
     * Streams users from one source after another. nextUrl is the next page of the current source,
     * currentGroupId tags the users read from it, seen merges users across groups, and pending
     * holds users ready to return. Both hasNext and next fill pending first, so either can trigger
     * a Graph request.
     */
    private class GraphUserIterator implements Iterator<MicrosoftGraphUser> {
        private final String accessToken;
        private final Set<String> domains;
        private final Iterator<String> groupIterator;
        private final Map<String, MicrosoftGraphUser> seen = new LinkedHashMap<>();
        private final Queue<MicrosoftGraphUser> pending = new ArrayDeque<>();
        private boolean useGroups;
        private String currentGroupId;
        private String nextUrl;

        /**
         * No request is made here: the constructor only sets the first page URL, either the first
         * group's members or the whole directory.
         */
        GraphUserIterator(String accessToken, Set<String> domains, Set<String> groupIds) {
            this.accessToken = accessToken;
            this.domains = domains;
            this.groupIterator = groupIds.iterator();
            this.useGroups = !groupIds.isEmpty();
            if (useGroups) {
                advanceGroup();
            } else {
                nextUrl = GRAPH_BASE_URL
                        + "/users?$select=id,displayName,userPrincipalName,mail,givenName,surname,jobTitle";
            }
        }

        @Override
        public boolean hasNext() {
            buffer();
            return !pending.isEmpty();
        }

        @Override
        public MicrosoftGraphUser next() {
            buffer();
            return pending.poll();
        }

        /**
         * Keeps fetching until pending has a user or every source is used up, since a whole page
         * may be filtered away. Example: group A's single page has only devices and group B's has
         * two users. The first call reads A, finds nothing, moves on to B, reads it and returns
         * with two users pending.
         */
        private void buffer() {
            while (pending.isEmpty()) {
                if (StringUtils.isBlank(nextUrl)) {
                    if (useGroups && advanceGroup()) {
                        continue;
                    }
                    return;
                }
                var page = fetchPage(nextUrl, accessToken);
                nextUrl = page.nextLink;
                for (var entry : page.entries) {
                    addUserIfEligible(entry, currentGroupId, domains, seen, pending);
                }
                // When the current group has no more pages, it moves straight to the next group
                // instead of stopping.
                if (useGroups && StringUtils.isBlank(nextUrl) && advanceGroup()) {
                    continue;
                }
                // Stops once nothing is pending, no page is left, and no group remains.
                if (pending.isEmpty() && StringUtils.isBlank(nextUrl)
                        && (!useGroups || !groupIterator.hasNext())) {
                    return;
                }
            }
        }

        /**
         * Moves to the next group id and its members URL. At the end it clears both fields and
         * returns false, which lets buffer stop.
         */
        private boolean advanceGroup() {
            if (!groupIterator.hasNext()) {
                nextUrl = null;
                currentGroupId = null;
                return false;
            }
            currentGroupId = groupIterator.next();
            nextUrl = GRAPH_BASE_URL + "/groups/" + currentGroupId
                    + "/members?$select=id,displayName,userPrincipalName,mail,givenName,surname,jobTitle";
            return true;
        }
    }

    /**
     * Holds one page's entries and its next link, which is null on the last page or after a 404 or
     * empty response.
     */
    private static class PageResult {
        final List<Map<String, Object>> entries;
        final String nextLink;

        PageResult(List<Map<String, Object>> entries, String nextLink) {
            this.entries = entries;
            this.nextLink = nextLink;
        }
    }

    /**
     * A 404 gives an empty page with no next link, so a missing group ends only that source. Other
     * errors that RestTemplate raises reach the caller, and a 2xx reply with no body also ends the
     * source.
     */
    private PageResult fetchPage(String url, String accessToken) {
        var headers = bearerHeaders(accessToken);
        ResponseEntity<Map> response;
        try {
            response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    new HttpEntity<>(headers),
                    Map.class
            );
        } catch (HttpClientErrorException.NotFound e) {
            // The members of a deleted or mistyped group: that source gives no users.
            return new PageResult(Collections.emptyList(), null);
        }
        if (response.getStatusCode().is2xxSuccessful() && response.getBody() != null) {
            @SuppressWarnings("unchecked")
            var body = (Map<String, Object>) response.getBody();
            var entries = new ArrayList<Map<String, Object>>();
            var value = body.get("value");
            if (value instanceof Collection<?> collection) {
                for (var entry : collection) {
                    if (!(entry instanceof Map)) {
                        continue;
                    }
                    @SuppressWarnings("unchecked")
                    var mapEntry = (Map<String, Object>) entry;
                    entries.add(mapEntry);
                }
            }
            var next = body.get("@odata.nextLink");
            var nextLink = next instanceof String ? (String) next : null;
            return new PageResult(entries, nextLink);
        }
        return new PageResult(Collections.emptyList(), null);
    }

    /**
     * Counts distinct users after the domain filter by reading every page of every source, so it
     * costs as many requests as a full import. With a blank token the iterator is empty and the
     * count is 0.
     */
    public int countImportableUsersFast() {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        if (!Boolean.TRUE.equals(cfg.getImportEnabled())) {
            return 0;
        }

        // Counts by walking the full user iterator
        var iterator = fetchConfiguredUsersIterator();
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }

    /**
     * Reads one group's members under the same domain rules as the full import; each returned user
     * carries only this group id.
     */
    public List<MicrosoftGraphUser> fetchGroupMembers(String groupId) {
        var cfg = userConfig.getObject(MicrosoftUsersConfiguration.class);
        if (!Boolean.TRUE.equals(cfg.getImportEnabled())) {
            return Collections.emptyList();
        }

        var accessToken = acquireAccessToken(cfg);
        if (StringUtils.isBlank(accessToken)) {
            return Collections.emptyList();
        }

        var domains = new LinkedHashSet<String>(cfg.getImportDomains());
        if (domains.isEmpty() && StringUtils.isNotBlank(cfg.getPrimaryDomain())) {
            domains.add(cfg.getPrimaryDomain());
        }

        var users = new LinkedHashMap<String, MicrosoftGraphUser>();
        fetchGroupMembers(accessToken, groupId, domains, users);
        return new ArrayList<>(users.values());
    }
}
