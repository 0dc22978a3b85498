/*
 * Runs the OAuth 2.0 authorization-code sign-in against Microsoft's login and Graph endpoints.
 * redirectToMicrosoft makes a random state value and stores it in two places: a five-minute shared
 * cache mapped to the tenant, and the caller's HTTP session. It then redirects the browser to the
 * authorize endpoint. Microsoft returns the browser to verifyMicrosoftToken, which checks the
 * state against both stores and exchanges the code for an access token. It then reads the profile
 * from Graph, applies the exclusion list, finds or creates the local user and completes
 * authentication. Redirects and outcomes are raised as thrown exceptions rather than returned, and
 * the callback only succeeds in the same session within five minutes of the redirect.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.auth.AuthenticationService;
import com.elvevik.api.auth.AuthenticationState;
import com.elvevik.api.cache.CacheService;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.servlet.PluginController;
import com.elvevik.api.servlet.Request;
import com.elvevik.api.session.SessionConfiguration;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageCache;
import com.elvevik.api.ui.PageRedirect;
import com.elvevik.api.ui.UriRedirect;
import com.elvevik.api.ui.pages.auth.Login;
import com.elvevik.api.user.User;
import com.elvevik.utils.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Controller
@Extension
public class MicrosoftSigninController implements PluginController {

	/**
	 * Both base URLs come from system properties read once when the class loads, so later changes
	 * to the properties are not seen.
	 */
	private static final String LOGIN_URL = System.getProperty("microsoft.loginUrl", "https://login.microsoftonline.com");
	private static final String GRAPH_URL = System.getProperty("microsoft.graphUrl", "https://graph.microsoft.com");
	
	@Autowired
    private MicrosoftUserDatabase microsoftDatabase;
	
	@Autowired
	private AuthenticationService authenticationService;

	@Autowired
	private SingletonObjectDatabase<SessionConfiguration> config;
	
	@Autowired
	private SingletonObjectDatabase<MicrosoftUsersConfiguration> uconfig;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private PageCache pageCache;
	
	@Autowired
	private CacheService cacheService;

	@RequestMapping(value = "/app/api/microsoft/auth/{uuid}", method = RequestMethod.GET)
	public void redirectToMicrosoft(HttpServletRequest request, HttpServletResponse response, @PathVariable String uuid) {
	    var cfg = uconfig.getObject(MicrosoftUsersConfiguration.class);
	    var clientId = cfg.getClientId();
		
		var tenant = tenantService.getTenantByUUID(uuid);
		
		// The same state value goes into the cache and, on the next line, into the session, so the
		// callback can require both to agree.
		var state= createTenantState(tenant);
		
		request.getSession(true).setAttribute("microsoftLoginState", state);
		
		// The authorize URL is built as the looked-up tenant, and the lambda always ends by
		// throwing UriRedirect, which carries the redirect instead of a normal return.
		tenantService.executeAs(tenant, ()->{
		
		String microsoftAuthUrl = UriComponentsBuilder.fromHttpUrl(String.format(LOGIN_URL + "/%s/oauth2/v2.0/authorize", StringUtils.defaultIfBlank(cfg.getTenantId(), "common")))
	            .queryParam("client_id", clientId)
	            .queryParam("response_type", "code")
	            .queryParam("redirect_uri", Utils.getBaseURL(Request.get().getRequestURL().toString()) + "/app/api/microsoft/signin")
	            .queryParam("response_mode", "query")
	            .queryParam("scope", "openid profile email User.Read")
	            .queryParam("state", state)
	            .toUriString();
		
		throw new UriRedirect(microsoftAuthUrl);
		});
	}

	/**
	 * Must use the same cache name, key and value types and five-minute lifetime as
	 * createTenantState to see its entries. The callback treats a null result as an unknown or
	 * expired state.
	 */
	public Tenant getTenantFromState(String state) {
		return cacheService.getCacheOrCreate("microsoftLoginStates",
                String.class, Tenant.class,
                Duration.ofMinutes(5).toMillis()).get(state);
	}

	public String createTenantState(Tenant tenant) {
		var state= UUID.randomUUID().toString();
		
		cacheService.getCacheOrCreate("microsoftLoginStates",
                String.class, Tenant.class,
                Duration.ofMinutes(5).toMillis()).put(state, tenant);
		
		return state;
	}

	@ResponseBody
	@RequestMapping(value = "/app/api/microsoft/signin", method = { RequestMethod.POST, RequestMethod.GET })
	public void verifyMicrosoftToken(HttpServletRequest request, HttpServletResponse response)
			throws IOException, GeneralSecurityException {

		// Captured first so every failure path below can report against the same authentication
		// state.
		var state = authenticationService.getCurrentState();

		var returnedState = request.getParameter("state");
		// getSession(false) avoids creating a session. With no session, expectedState is null and
		// the equals check below fails.
		var session = request.getSession(false);
		var expectedState = Objects.isNull(session) ? null : session.getAttribute("microsoftLoginState");
		if(Objects.nonNull(session)) {
			// Removed before any check, so a state value can complete at most one callback per
			// session even if validation fails.
			session.removeAttribute("microsoftLoginState");
		}

		// Rejects a missing state, one not issued to this session, and one whose cache entry has
		// expired after five minutes.
		if(StringUtils.isBlank(returnedState)
				|| !returnedState.equals(expectedState)
				|| Objects.isNull(getTenantFromState(returnedState))) {
			authenticationService.reportAuthenticationFailure(state, null);
			throw new PageRedirect(Login.class);
		}

		var cfg = uconfig.getObject(MicrosoftUsersConfiguration.class);

		var code = request.getParameter("code");

		// A missing or refused code yields an empty token, which sends the user back to the page
		// they were on with a failure reported.
		var accessToken = getAccessToken(code);
		
		if(StringUtils.isBlank(accessToken)) {
			 Page page = pageCache.resolvePage(state.getCurrentPage().get());
			 authenticationService.reportAuthenticationFailure(state, page);
             throw new PageRedirect(page);
		}

		var userInfo = getUserInfo(accessToken);

		// These keys are read from the Graph /me response. A missing key gives null, and a null
		// email never matches an excluded identity.
		var username = (String)userInfo.get("userPrincipalName");
		var email = (String)userInfo.get("mail");
		var name = (String)userInfo.get("displayName");
		var userId = (String)userInfo.get("id");
		// No picture is fetched, so null is passed to createOrGet.
		String pictureUrl = null;
		String locale = (String)userInfo.get("preferredLanguage");

		if (isExcluded(email)) {

			Page page = pageCache.resolvePage(state.getCurrentPage().get());

			authenticationService.reportAuthenticationFailure(state, page);

			throw new PageRedirect(page);
		}

		User user = null;

		// With dynamic import, a first-time Microsoft user is created locally. Otherwise the Graph
		// id must already belong to a stored user, or the sign-in fails back to Login.
		if (cfg.getAllowDynamicImport()) {
			user = microsoftDatabase.createOrGet(userId, username, email, name, pictureUrl, locale);
		} else {

			try {
				user = microsoftDatabase.getByUserId(userId);
			} catch (ObjectNotFoundException e) {
				authenticationService.reportAuthenticationFailure(state, null);
				throw new PageRedirect(Login.class);
			}
		}

		state.setUser(user);

		// The object returned by maybeAttachToSession is thrown to end the request, using the
		// session timeout from SessionConfiguration.
		throw authenticationService.completeAuthentication(state, Optional.empty())
				.maybeAttachToSession(request, config.getObject(SessionConfiguration.class).getTimeout());
	}
	

	 /**
	  * Posts the code with client credentials to the tenant's token endpoint as a form body. Any
	  * 4xx reply or non-200 status returns an empty string, which the caller treats as failure.
	  */
	 private String getAccessToken(String code) {
	        RestTemplate restTemplate = new RestTemplate();
	        
	        var cfg = uconfig.getObject(MicrosoftUsersConfiguration.class);
	        
	        String tokenUrl = String.format(LOGIN_URL + "/%s/oauth2/v2.0/token", 
	        		StringUtils.defaultIfBlank(cfg.getTenantId(), "common"));
	        
	        MultiValueMap<String, String> body = new LinkedMultiValueMap<>();
	        body.add("client_id", cfg.getClientId());
	        body.add("scope", "openid profile email User.Read");
	        body.add("code", code);
	        body.add("redirect_uri", String.format("%s/app/api/microsoft/signin", Utils.getBaseURL(Request.get().getRequestURL().toString())));
	        body.add("grant_type", "authorization_code");
	        body.add("client_secret", cfg.getClientSecret());

	        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(body, new HttpHeaders());
	        ResponseEntity<Map> response;
	        try {
	        	response = restTemplate.postForEntity(tokenUrl, requestEntity, Map.class);
	        } catch (HttpClientErrorException e) {
	        	// A refused code, or none when the user cancels, fails the sign-in below.
	        	return "";
	        }
	        
	        if(response.getStatusCode() == HttpStatus.OK) {
	        	// A 200 reply with no body throws NullPointerException here, and a body without
	        	// access_token returns null, which also counts as blank.
	        	return (String) Objects.requireNonNull(response.getBody()).get("access_token");
	        }
	        
	        return "";
	    }
	 
	 /**
	  * Sends the token as a Bearer header to GET /v1.0/me. HTTP errors are not caught here and
	  * propagate to verifyMicrosoftToken.
	  */
	 private Map<String, Object> getUserInfo(String accessToken) {
	        RestTemplate restTemplate = new RestTemplate();
	        String userInfoUrl = GRAPH_URL + "/v1.0/me";

	        HttpHeaders headers = new HttpHeaders();
	        headers.setBearerAuth(accessToken);

	        HttpEntity<String> entity = new HttpEntity<>("", headers);
	        ResponseEntity<Map> response = restTemplate.exchange(userInfoUrl, HttpMethod.GET, entity, Map.class);

	        return response.getBody();
	 }
	 
	private boolean isExcluded(String email) {
		for (var identity : uconfig.getObject(MicrosoftUsersConfiguration.class).getExcludedIdentities()) {
			if (identity.equalsIgnoreCase(email)) {
				return true;
			}
		}
		return false;
	}
}
