/*
 * Backs users stored as MicrosoftUser records: it keeps a managed all-users role in each tenant,
 * pulls users and groups through MicrosoftGraphImportHelper into the tenant-aware object database
 * and into roles, and creates single users on demand by their Graph user id. No password is
 * checked locally; changes are forwarded to Entra through the helper, and password change and
 * expiry only apply while the singleton configuration has import enabled. At startup it registers
 * a listener that tests each credential set in the configuration whenever that record changes.
 * Users are matched by the pair userId and resourceKey "microsoftUser" everywhere except findUser.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.app.App;
import com.elvevik.api.app.StartupAware;
import com.elvevik.api.avatar.Avatar;
import com.elvevik.api.avatar.AvatarProvider;
import com.elvevik.api.avatar.AvatarRequest;
import com.elvevik.api.db.SearchField;
import com.elvevik.api.db.SingletonObjectDatabase;
import com.elvevik.api.db.TenantAwareObjectDatabase;
import com.elvevik.api.entity.ObjectException;
import com.elvevik.api.entity.ObjectNotFoundException;
import com.elvevik.api.events.EventService;
import com.elvevik.api.role.Role;
import com.elvevik.api.role.RoleService;
import com.elvevik.api.template.ObjectTemplate;
import com.elvevik.api.template.TemplateService;
import com.elvevik.api.tenant.Tenant;
import com.elvevik.api.tenant.TenantAware;
import com.elvevik.api.ui.Html;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserDatabase;
import com.elvevik.api.user.UserDatabaseCapabilities;
import com.elvevik.api.user.UserImportService;
import com.elvevik.utils.Utils;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MicrosoftUserDatabase implements UserDatabase, TenantAware, AvatarProvider, UserImportService, StartupAware {

	/**
	 * Fixed UUID so that initializeTenant can look the role up and create it only once per tenant.
	 */
	private static final String ENTRA_ROLE_UUID = "100869f2-b9fc-445d-915a-90843200b086";

	@Autowired
	private TenantAwareObjectDatabase<MicrosoftUser> objectDatabase;
	
	@Autowired
	private TemplateService templateService; 
	
	@Autowired
	private RoleService roleService;
	
	@Autowired
	private SingletonObjectDatabase<MicrosoftUsersConfiguration> configDatabase;
	
	@Autowired
	private EventService eventService;
	
	@Autowired
	private MicrosoftGraphImportHelper importHelper;
	
	@Override
	public void initializeTenant(Tenant tenant, boolean newSchema) {
		// The role is built only when the lookup throws ObjectNotFoundException; an existing role
		// is left as it is, so running this again for the same tenant changes nothing.
		try {
			roleService.getRoleByUUID(ENTRA_ROLE_UUID);
		}  catch(ObjectNotFoundException e) {
			Role role = new Role();
			role.setUuid(ENTRA_ROLE_UUID);
			role.setName("Entra ID Users");
			role.setSystem(true);
			// Applies to all users and is tied to the microsoftUser template, unlike the group
			// roles built by importUsers, whose member lists are filled in one by one.
			role.setAllUsers(true);
			role.setManaged(true);
			role.getUserTemplates().add("microsoftUser");
			roleService.saveOrUpdate(role);

		}
	}
		
	@Override
	public void setPassword(User user, char[] password, boolean passwordChangeRequired) {
		// The helper reports failure as false rather than throwing, so the failure is turned into
		// an ObjectException naming the user.
		if(!importHelper.setEntraPassword(((MicrosoftUser)user).getUserId(), password, passwordChangeRequired)) {
			throw new ObjectException("microsoftUsersConfiguration", "error.passwordChangeFailed", user.getUsername());
		}
	}

	@Override
	public boolean verifyPassword(User user, char[] password) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean hasPassword(User u) {
		// False because setPassword forwards to Entra and verifyPassword is not supported, so
		// nothing here holds a password.
		return false;
	}

	@Override
	public void updateUser(User user) {
		objectDatabase.saveOrUpdate((MicrosoftUser) user);
	}
	
	@Override
	public ObjectTemplate getUserTemplate() {
		return templateService.get("microsoftUser");
	}

	@Override
	public Class<? extends User> getUserClass() {
		return MicrosoftUser.class;
	}
	
	@Override
	public Set<UserDatabaseCapabilities> getCapabilities() {
		return new HashSet<>(Arrays.asList(UserDatabaseCapabilities.LOGON, UserDatabaseCapabilities.MODIFY_PASSWORD));
	}

	@Override
	public void enableUser(User user) {
		
	}

	@Override
	public void disableUser(User user) {
		
	}

	@Override
	public Integer weight() {
		return 9998;
	}
	
	@Override
	public void registerLogin(User user) {
		user.setLastLogin(Utils.now());
		// Saved at once so the new last-login time is persisted.
		objectDatabase.saveOrUpdate((MicrosoftUser) user);
	}

	@Override
	public User findUser(String username) {
		// Looks up by username alone, unlike the userId and resourceKey lookups used elsewhere.
		var users = objectDatabase.searchObjects(MicrosoftUser.class, SearchField.eq("username", username));
		
		if(users.isEmpty()) {
			// Uses the generic logon message so an unknown account reads the same as a wrong
			// password.
			throw new ObjectNotFoundException("Bad username or password");
		}
		
		// If several records share the username, the first one the search returns is used.
		return users.iterator().next();
	}
	
	public User getByUserId(String userId) {
		return objectDatabase.get(MicrosoftUser.class, 
				SearchField.eq("userId", userId), 
				SearchField.eq("resourceKey", "microsoftUser"));
	}
	
	/**
	 * Synchronized on this bean so that two concurrent calls for the same userId cannot both miss
	 * the lookup and save two records; an existing user is returned as found, without updating its
	 * name, email or avatar.
	 */
	public synchronized User createOrGet(String userId, String username, String email, String name, String pictureUrl, String locale) {
		try {
			return objectDatabase.get(MicrosoftUser.class, 
					SearchField.eq("userId", userId), 
					SearchField.eq("resourceKey", "microsoftUser"));
		} catch(ObjectNotFoundException e) {
		
			var user = new MicrosoftUser();
			user.setUserId(userId);
			user.setUsername(username);
			user.setEmail(email);
			user.setName(name);
			
			if(StringUtils.isNotBlank(pictureUrl)) {
				try {
					user.setAvatar(Utils.urlToBase64Image(pictureUrl));
				} catch (IOException e1) {
				}
			}
			
			// Still blank when no picture URL was given or reading it failed, so the bundled icon
			// stands in.
			if(StringUtils.isBlank(user.getAvatar())) {
				try {
					user.setAvatar(Utils.urlToBase64Image("image/png", getClass().getResourceAsStream("/microsoft-user-icon.png")));
				} catch (IOException e1) {
				}
			}
			
			objectDatabase.saveOrUpdate(user);
			
			return user;
		}
		
	}

	
	@Override
	public Optional<Avatar> find(AvatarRequest request) {
		// Only users whose resource key is microsoftUser get the Microsoft brand icon; any other
		// user, or a request without one, yields an empty Optional.
		return request.user().
				filter(u -> u.getResourceKey().equals("microsoftUser")).
				map(u -> new WindowsAvatar());
	}

	@Override
	public int avatarWeight() {
		return Integer.MIN_VALUE;
	}
	
	class WindowsAvatar implements Avatar {

		@Override
		public Element render() {
			return Html.i("fa-brands", "fa-microsoft", "fa-2x");
		}
		
	}

	@Override
	public boolean canChangePassword(User currentUser) {
		var config = configDatabase.getObject(MicrosoftUsersConfiguration.class);
		// Password changes are offered only while import is enabled, the same gate used by
		// MicrosoftUserPasswordActionFilter.
		return config.getImportEnabled();
	}
	
	@Override
	public Date getPasswordExpiry(User user) {
		var config = configDatabase.getObject(MicrosoftUsersConfiguration.class);
		if(config.getImportEnabled()) {
			return importHelper.calculatePasswordExpiry(((MicrosoftUser)user).getUserId());
		}
		// Returned when import is disabled, without calling the helper.
		return null;
	}
	@Override
	public void importUsers(Instant lastImport, ImportFeedback feedback) {
		
		var helper = App.bean(MicrosoftGraphImportHelper.class);
		
		// The count is reported before any user is processed.
		feedback.importCount(helper.countImportableUsersFast());
		
	    // Import users
        var userIterator = helper.fetchConfiguredUsersIterator();
        while(userIterator.hasNext()) {
        	var user = userIterator.next();

        	MicrosoftUser u;
        	// Existing users are matched by Graph id and get principal name, mail and display name
        	// overwritten; unmatched ones are built new and reported as imported.
        	try {
        		u =  objectDatabase.get(MicrosoftUser.class,
        				SearchField.eq("userId", user.getId()), 
        				SearchField.eq("resourceKey", "microsoftUser"));
        		u.setUsername(user.getUserPrincipalName());
        		u.setEmail(user.getMail());
        		u.setName(user.getDisplayName());
        		feedback.userUpdated(u);
        	} catch(ObjectNotFoundException e) {
        		u = new MicrosoftUser();
        		u.setUserId(user.getId());
        		u.setUsername(user.getUserPrincipalName());
        		u.setEmail(user.getMail());
        		u.setName(user.getDisplayName());
        		
        		feedback.userImported(u);
        	}
        	
            // Saved in both branches, so an updated user is written even when none of its fields
            // changed.
            objectDatabase.saveOrUpdate(u);
        }
        
		// Import groups as roles
		for(var group : helper.fetchConfiguredGroups()) {
			Role role;
			try {
				// The group's Graph id serves as the role UUID, so each group maps to the same
				// role on every run.
				role = roleService.getRoleByUUID(group.getId());
			} catch(ObjectNotFoundException e) {
				role = new Role();
				role.setUuid(group.getId());
				role.setName(group.getDisplayName());
				role.setSystem(true);
				role.setManaged(true);
			}
			
			// Membership is rebuilt from scratch each run, so users who left the group drop out of
			// the role.
			role.getUsers().clear();
			
			for(var user : helper.fetchGroupMembers(group.getId())) {
				// Members with no local MicrosoftUser record are skipped rather than created.
				try {
					var u = objectDatabase.get(MicrosoftUser.class,
	        				SearchField.eq("userId", user.getId()), 
	        				SearchField.eq("resourceKey", "microsoftUser"));
					role.getUsers().add(u);
				} catch(ObjectNotFoundException e) {}
			}
			
			roleService.saveOrUpdate(role);
		}
			
	}
	
	@Override
	public void onApplicationStartup() {
		eventService.changed(MicrosoftUsersConfiguration.class, e -> {
			var helper = App.bean(MicrosoftGraphImportHelper.class);
			// Graph import set: if tenant id, Graph client id or secret is blank, throw only when
			// import is enabled; if all are set, test the connection even when import is off.
			if(StringUtils.isAnyBlank(e.getObject().getTenantId(), e.getObject().getGraphClientId(), e.getObject().getGraphClientSecret())) {
				if(e.getObject().getImportEnabled()) {
					throw new ObjectException("microsoftUsersConfiguration", "error.credentialsRequired");
				}
			} else {
				if(!helper.testImportConfiguration()) {
					throw new ObjectException("microsoftUsersConfiguration", "error.credentialsInvalid");
				}
			}
			// The sign-in set is checked the same way with tenant id, client id and secret,
			// independently of the import check.
			if(StringUtils.isAnyBlank(e.getObject().getTenantId(), e.getObject().getClientId(), e.getObject().getClientSecret())) {
				if(e.getObject().getSigninEnabled()) {
					throw new ObjectException("microsoftUsersConfiguration", "error.signinCredentialsRequired");
				}
			} else {
				if(!helper.testSigninConfiguration()) {
					throw new ObjectException("microsoftUsersConfiguration", "error.signinCredentialsInvalid");
				}
			}
		});
	}


}
