/*
 * Four-part version number, printed dot-separated, e.g. 1.0.0.1.
 */
package com.ralratia.util;

public class VersionDef {
	public int v0, v1, v2, v3;

	public String toStr() {
		return v0 + "." + v1 + "." + v2 + "." + v3;
	}
}
