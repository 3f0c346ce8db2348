/*
 * Callback that receives a ResponseItem when a response arrives.
 */
package com.altatro.paycontrol.sdk;

interface ResponseCallback {

	void onResponse(ResponseItem response);
	
}
