// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

import com.elvevik.api.servlet.Request;

import java.util.Objects;

import org.jsoup.nodes.Document;

public class PageHelper {

	public static void appendStylesheet(Document doc, String href) {
		doc.head().appendElement("link").attr("rel", "stylesheet").attr("href", href);
	}

	/**
	 * Collected on the current request; the page's response sends them as its Content-Security-Policy.
	 */
	public static void addContentSecurityPolicy(String directive, String value) {
		var request = Request.get();
		var policy = request.getAttribute("contentSecurityPolicy");
		request.setAttribute("contentSecurityPolicy", (Objects.isNull(policy) ? "" : policy + "; ") + directive + " " + value);
	}
}
