// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.template;

import com.elvevik.api.entity.AbstractObject;

public interface ActionFilter {
	boolean showAction(AbstractObject object);
}
