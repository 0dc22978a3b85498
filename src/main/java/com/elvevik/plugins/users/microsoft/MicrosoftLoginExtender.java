/*
 * Adds a "Sign in with Microsoft" button to the login page once Microsoft sign-in is set up.
 * isExtending picks only the page whose URI is "login". processEnd reads the singleton Microsoft
 * configuration and changes the page only when a client id is set and sign-in is enabled. When
 * both hold, it adds a stylesheet, allows the logo's image host in the content security policy,
 * and inserts the button before the #actions element. The button links to the controller's auth
 * endpoint for the current tenant.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.tenant.TenantService;
import com.elvevik.api.ui.HtmlPageExtender;
import com.elvevik.api.ui.Page;
import com.elvevik.api.ui.PageHelper;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Document;
import org.pf4j.Extension;
import org.springframework.beans.factory.annotation.Autowired;

@Extension
public class MicrosoftLoginExtender implements HtmlPageExtender {

	@Autowired
    private SingletonObjectDatabase<MicrosoftUsersConfiguration> uconfig;
	
	@Autowired
	private TenantService tenantService;

	@Override
	public boolean isExtending(Page page, String uri) {
		return page.getUri().equals("login");
	}
	
	@Override
	public void processEnd(Document doc, String uri, Page page) throws FileNotFoundException {
	    
	    var cfg = uconfig.getObject(MicrosoftUsersConfiguration.class);
	    
	    var clientId = cfg.getClientId();
	    
		// Either early return leaves the page exactly as it was, so an unconfigured or disabled
		// setup shows no button.
		if(StringUtils.isBlank(clientId)) {
		    return;
		}

		if(!cfg.getSigninEnabled()) {
		    return;
		}
		
		PageHelper.appendStylesheet(doc, "/app/style/webapp/css/microsoftUsers.css");
        // The logo image below is loaded from this host, so the browser would block it without
        // this img-src entry.
        PageHelper.addContentSecurityPolicy("img-src", "https://learn.microsoft.com");
		
		doc.selectFirst("#actions").before("""
			<div>
			<a id="microsoftButton" href="" class="microsoftButton microsoft-login-button mb-3">
			    <img src="https://learn.microsoft.com/en-us/entra/identity-platform/media/howto-add-branding-in-apps/ms-symbollockup_mssymbol_19.svg" alt="Microsoft logo"/>
			    <span>Sign in with Microsoft</span>
			</a>
			</div>
			""");
		// The href is filled in after insertion so the current tenant's UUID goes into the path,
		// for example /app/api/microsoft/auth/<uuid>, which redirectToMicrosoft reads as its path
		// variable.
		doc.selectFirst("#microsoftButton").attr("href", String.format("/app/api/microsoft/auth/%s", tenantService.getCurrentTenant().getUuid()));
		
	}
}
