// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.avatar;

import org.jsoup.nodes.Element;

public interface Avatar {
	Element render();
}
