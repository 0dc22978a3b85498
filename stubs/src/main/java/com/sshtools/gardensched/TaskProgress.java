// Stand-in for the platform's scheduler library.
package com.sshtools.gardensched;

import com.elvevik.platform.PlatformApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskProgress {

	private volatile long total;
	private volatile long value;
	private final List<String> messages = new CopyOnWriteArrayList<>();

	public void start(long total) {
		this.total = total;
	}

	public void progress(long value) {
		this.value = value;
	}

	/**
	 * The text of the key in the i18n bundle, formatted with the args.
	 */
	public void message(String bundle, String key, Object... args) {
		message(PlatformApplication.text(bundle, key, args));
	}

	public void message(String text) {
		messages.add(text);
	}

	public long getTotal() {
		return total;
	}

	public long getValue() {
		return value;
	}

	public List<String> getMessages() {
		return messages;
	}
}
