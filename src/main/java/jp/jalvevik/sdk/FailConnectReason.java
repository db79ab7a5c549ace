package jp.jalvevik.sdk;

/**
 * Why connect failed; JalveVik.getLastErrorMessage() tells more.
 */
public enum FailConnectReason {
	/** The ad server could not be reached, or its answer could not be read. */
	NETWORK,
	/** The ad server refused the request: an unknown app id or a wrong API key. */
	REFUSED
}
