// Stand-in for the platform's scheduler library.
package com.sshtools.gardensched;

public enum Affinity {
	ANY
}
