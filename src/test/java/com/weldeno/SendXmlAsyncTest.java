/*
 * Checks that SendXmlAsync still calls its listener when a request fails, passing an empty string,
 * which the lambda stores in a one-element array for checking.
 */
package com.weldeno;

import static org.junit.Assert.assertEquals;

import com.weldeno.utility.SendXmlAsync;

import org.junit.Test;

public class SendXmlAsyncTest extends AppTest {

	@Test
	public void failedRequestHandsTheListenerAnEmptyReply() throws Exception {
		final String[] reply = new String[1];
		new SendXmlAsync("https://service.example/driverWebservice/noSuchEndpoint", "<noSuchEndpoint/>",
				respose -> reply[0] = respose, null, false).execute();
		waitFor(() -> reply[0] != null);
		assertEquals("", reply[0]);
	}
}
