/*
 * Feeds HandleJSON an HTML error page in place of JSON and checks that it still ends its fetch,
 * with no alerts and the default milestone "1".
 */
package com.dorrilor.studyplanalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HandleJSONTest {

	@Test
	public void unreadableAnswerEndsTheWaitWithNoAlerts() {
		HandleJSON json = new HandleJSON("http://www.studyplanner.example");
		json.readAndParseJSON("<html>Service Unavailable</html>");
		// the screens and the service spin until fetchRunning turns false
		assertFalse(json.fetchRunning);
		assertTrue(json.getAlerts().isEmpty());
		assertEquals("1", json.getMilestone());
	}
}
