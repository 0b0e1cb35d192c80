/*
 * Callback through which the request tasks report a result string and error code.
 */
package com.norrilin.mobilesdk.util;

public interface NetworkListener {

	void networkRequestCompleted(String result,int errorCode);

}
