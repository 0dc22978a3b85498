/*
 * Holds the single settings record for Microsoft users: a tenant id shared by two credential sets,
 * one for sign-in and one for Graph import, plus import scope and exclusions. Its annotations
 * register it as a singleton object and as an authentication configuration, split its fields over
 * three views and request event templates. MicrosoftUserDatabase listens for changes to it, tests
 * whichever credential set is complete, and reads importEnabled to gate password handling.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.auth.AuthenticationConfig;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectViewDefinition;
import com.elvevik.api.template.ObjectViews;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;

import java.util.ArrayList;
import java.util.Collection;

@ObjectDefinition(resourceKey = MicrosoftUsersConfiguration.RESOURCE_KEY, type = ObjectType.SINGLETON)
@AuthenticationConfig(
		resourceKey = "microsoftUsersConfiguration",
		icon = "fa-microsoft",
		iconGroup = "fa-brands"
		)
@ObjectViews({
	// Views are ordered by weight: sign-in first, then import, then exclusions, each using the
	// resource key as message bundle.
	@ObjectViewDefinition(value = MicrosoftUsersConfiguration.SIGNIN, bundle= MicrosoftUsersConfiguration.RESOURCE_KEY, weight = 1),
	@ObjectViewDefinition(value = MicrosoftUsersConfiguration.IMPORT, bundle= MicrosoftUsersConfiguration.RESOURCE_KEY, weight = 2),
	@ObjectViewDefinition(value = MicrosoftUsersConfiguration.EXCLUSIONS, bundle= MicrosoftUsersConfiguration.RESOURCE_KEY, weight = 3)
})
@GenerateEventTemplates
public class MicrosoftUsersConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -1512014864377672044L;

	// Used by the annotations and by getResourceKey, so changing it changes the key in every one
	// of those places.
	public static final String RESOURCE_KEY = "microsoftUsersConfiguration";

	public static final String SIGNIN = "signinView";
	public static final String IMPORT = "importView";
	public static final String EXCLUSIONS = "exclusionsView";
	
	// This field and tenantId carry no view attribute, unlike every field declared after them.
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.DOMAIN)
	String primaryDomain;
	
	// Required, and part of both credential checks, so a blank tenant id stops sign-in and import
	// alike whenever either is enabled.
	@ObjectField(type = FieldType.TEXT)
	@Validator(type = ValidationType.REQUIRED)
	String tenantId;
	
	// When true, a blank clientId or clientSecret makes the change listener throw
	// error.signinCredentialsRequired.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = SIGNIN)
	Boolean signinEnabled;

	@ObjectField(type = FieldType.TEXT, view = SIGNIN)
	String clientId;
	
	// Stored with the automatic encryption option, as is graphClientSecret.
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = SIGNIN)
	String clientSecret;

	// Lets a Microsoft sign-in create a local user who has not been imported yet.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = SIGNIN)
	Boolean allowDynamicImport;
	
	// Gates password changes, password expiry lookups and the password action filter; when true,
	// the Graph credentials and tenant id must all be filled in.
	@ObjectField(type = FieldType.BOOL, defaultValue = "false", view = IMPORT)
	Boolean importEnabled;
	
	// Each entry is validated as a domain; the collection starts as an empty list so a new record
	// has no null list.
	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	@Validator(type = ValidationType.DOMAIN)
	Collection<String> importDomains = new ArrayList<>();

	// Unlike importDomains, entries carry no validator.
	@ObjectField(type = FieldType.TEXT, view = IMPORT)
	Collection<String> importGroupIds = new ArrayList<>();

	// Kept apart from the sign-in client pair and tested whenever it, the secret and the tenant id
	// are all filled in.
	@ObjectField(type = FieldType.TEXT,view = IMPORT)
	String graphClientId;
	
	@ObjectField(type = FieldType.PASSWORD, options = FieldOptions.AUTOMATIC_ENCRYPTION, view = IMPORT)
	String graphClientSecret;

	// Each entry must pass email validation.
	@ObjectField(type = FieldType.TEXT, view = EXCLUSIONS)
	@Validator(type = ValidationType.EMAIL)
	Collection<String> excludedIdentities = new ArrayList<>();
	
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public Boolean getSigninEnabled() {
		return signinEnabled;
	}

	public void setSigninEnabled(Boolean signinEnabled) {
		this.signinEnabled = signinEnabled;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public Boolean getAllowDynamicImport() {
		return allowDynamicImport;
	}

	public void setAllowDynamicImport(Boolean allowDynamicImport) {
		this.allowDynamicImport = allowDynamicImport;
	}

	public Boolean getImportEnabled() {
		return importEnabled;
	}

	public void setImportEnabled(Boolean importEnabled) {
		this.importEnabled = importEnabled;
	}

	public String getPrimaryDomain() {
		return primaryDomain;
	}

	public void setPrimaryDomain(String primaryDomain) {
		this.primaryDomain = primaryDomain;
	}

	public Collection<String> getImportDomains() {
		return importDomains;
	}

	public void setImportDomains(Collection<String> importDomains) {
		this.importDomains = importDomains;
	}

	public Collection<String> getImportGroupIds() {
		return importGroupIds;
	}

	public void setImportGroupIds(Collection<String> importGroupIds) {
		this.importGroupIds = importGroupIds;
	}

	public Collection<String> getExcludedIdentities() {
		return excludedIdentities;
	}

	public void setExcludedIdentities(Collection<String> excludedIdentities) {
		this.excludedIdentities = excludedIdentities;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getGraphClientId() {
		return graphClientId;
	}

	public void setGraphClientId(String graphClientId) {
		this.graphClientId = graphClientId;
	}

	public String getGraphClientSecret() {
		return graphClientSecret;
	}

	public void setGraphClientSecret(String graphClientSecret) {
		this.graphClientSecret = graphClientSecret;
	}
	
}
