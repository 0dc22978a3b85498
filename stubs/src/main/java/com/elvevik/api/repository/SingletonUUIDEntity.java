// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.repository;

import com.elvevik.api.entity.AbstractObject;

public abstract class SingletonUUIDEntity extends AbstractObject {

	private static final long serialVersionUID = 1L;
}
