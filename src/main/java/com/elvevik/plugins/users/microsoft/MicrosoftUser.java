/*
 * MicrosoftUser is a User subtype that adds a hidden userId text field for the Microsoft account
 * id. Its object definition makes it a global collection that cannot be created or updated through
 * the generic object screens. Its object service bean is UserService, event templates are
 * generated for it, and it is licensed as a professional feature. Each table row offers a
 * set-password action, which MicrosoftUserPasswordActionFilter decides whether to show.
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.entity.ObjectScope;
import com.elvevik.api.entity.ObjectType;
import com.elvevik.api.events.GenerateEventTemplates;
import com.elvevik.api.permissions.FeatureGroup;
import com.elvevik.api.permissions.LicensedFeature;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectDefinition;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ObjectServiceBean;
import com.elvevik.api.template.TableAction;
import com.elvevik.api.user.User;
import com.elvevik.api.user.UserService;

@ObjectDefinition(resourceKey = MicrosoftUser.RESOURCE_KEY,  
		scope = ObjectScope.GLOBAL,
		type = ObjectType.COLLECTION,
		creatable = false,
		updatable = false)
@ObjectServiceBean(bean = UserService.class)
@GenerateEventTemplates
@TableAction(bundle = "default", icon = "fa-key", resourceKey = "setPassword", target = TableAction.Target.ROW, url = "/app/ui/set-password/{uuid}", filter=MicrosoftUserPasswordActionFilter.class)
@LicensedFeature(value="microsoftUser", group=FeatureGroup.PROFESSIONAL)
public class MicrosoftUser extends User {

	private static final long serialVersionUID = -1539290664493932982L;

	public static final String RESOURCE_KEY = "microsoftUser";

	@ObjectField(type=FieldType.TEXT, hidden = true)
	String userId;
	
	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
