/*
 * One callback that reports a failure as an integer code plus a description.
 */
package com.norrilin.mobilesdk;

public interface NorrilinErrorListener {
	
	void didFailWithError(int errorCode, String errorDescription);
}
