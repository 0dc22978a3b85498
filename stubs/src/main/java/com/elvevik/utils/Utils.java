// Stand-in for the platform that loads the plug-in.
package com.elvevik.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Base64;
import java.util.Date;

public class Utils {

	public static Date now() {
		return new Date();
	}

	/**
	 * The scheme, host and port of the address.
	 */
	public static String getBaseURL(String url) {
		var uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
	}

	/**
	 * The image at the address as a data URI.
	 */
	public static String urlToBase64Image(String url) throws IOException {
		var connection = URI.create(url).toURL().openConnection();
		return urlToBase64Image(connection.getContentType(), connection.getInputStream());
	}

	public static String urlToBase64Image(String mimeType, InputStream in) throws IOException {
		try(in) {
			return "data:" + mimeType + ";base64," + Base64.getEncoder().encodeToString(in.readAllBytes());
		}
	}
}
