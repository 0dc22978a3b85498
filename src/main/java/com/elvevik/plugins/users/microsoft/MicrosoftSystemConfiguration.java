/*
 * Singleton settings entity holding a Microsoft client id, an automatically encrypted client
 * secret edited through a set-password renderer, and an authorization domain, stored under the
 * resource key "microsoftSystemConfiguration".
 */
package com.elvevik.plugins.users.microsoft;

import com.elvevik.api.repository.SingletonUUIDEntity;
import com.elvevik.api.template.FieldOptions;
import com.elvevik.api.template.FieldRenderer;
import com.elvevik.api.template.FieldType;
import com.elvevik.api.template.ObjectField;
import com.elvevik.api.template.ValidationType;
import com.elvevik.api.template.Validator;
import com.elvevik.api.template.Validators;

public class MicrosoftSystemConfiguration extends SingletonUUIDEntity {

	private static final long serialVersionUID = -1512014864377672044L;

	public static final String RESOURCE_KEY = "microsoftSystemConfiguration";

	@ObjectField(type=FieldType.TEXT)
	String clientId;
	
	@ObjectField(type=FieldType.PASSWORD, options = { FieldOptions.AUTOMATIC_ENCRYPTION }, renderer = FieldRenderer.SET_PASSWORD)
	String clientSecret;
	
	/**
	 * The framework validators require a non-empty value in domain form before the configuration
	 * can be saved.
	 */
	@ObjectField(type=FieldType.TEXT)
	@Validators({@Validator(type=ValidationType.DOMAIN), @Validator(type=ValidationType.REQUIRED)})
	String authorizationDomain;
	

	@Override
	public String getResourceKey() {
		return RESOURCE_KEY;
	}

}
