/*
 * Holds the JSON indent, two spaces unless changed, that JalveVikDataManager uses when it logs
 * zones.
 */
package jp.jalvevik.sdk.core.util;

public class LogSettings {
	private static int indent = 2;

	/**
	 * Spaces a level when the SDK logs JSON.
	 */
	public static void setIndent(int indentParam) {
		indent = indentParam;
	}

	public static int getIndent() {
		return indent;
	}
}
