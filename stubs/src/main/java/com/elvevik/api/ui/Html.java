// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

import org.jsoup.nodes.Element;

public class Html {

	public static Element i(String... classes) {
		var element = new Element("i");
		for(var name : classes) {
			element.addClass(name);
		}
		return element;
	}
}
