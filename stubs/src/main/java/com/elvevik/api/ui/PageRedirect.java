// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.ui;

import com.elvevik.api.app.App;

/**
 * A redirect to a page's /app/ui/{uri}.
 */
public class PageRedirect extends UriRedirect {

	private static final long serialVersionUID = 1L;

	public PageRedirect(Class<? extends Page> page) {
		this(App.bean(PageCache.class).resolvePage(page));
	}

	public PageRedirect(Page page) {
		super("/app/ui/" + page.getUri());
	}
}
