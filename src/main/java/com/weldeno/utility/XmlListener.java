/*
 * Receives SendXmlAsync's reply body on the UI thread, or "" after a failure.
 */
package com.weldeno.utility;

public interface XmlListener {
	void onResponse(String respose);
}
