/*
 * Uses the shared program instance. It checks the fnc.echo round trip and the error reply for an
 * unknown subject. It also checks that a second launch on the same home folder exits on its own
 * while the first process keeps running.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.common.websocket.StringSocketNotification;
import com.dratetro.fncservice.websocket.Program.FncClient;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The program starts, answers on /context/fnc, and a second start on the same folder ends. */
class StartIT {

	@Test
	void echoAnswersAndAnUnknownSubjectGetsTheWorkersError() throws Exception {
		FncClient client = Program.shared().connect();
		assertEquals("Fnc service works.", client.data("fnc.echo", null));
		StringSocketNotification reply = client.call("fnc.no.such.subject", "x");
		assertEquals("Response", reply.getType());
		assertEquals("fnc.no.such.subject", reply.getSubject());
		// The reply keeps the request's subject and carries an error entry with code "1".
		assertEquals("1", reply.getError().get(0).getErrorCode());
		client.close();
	}

	@Test
	void aSecondStartOnTheHeldDatabaseEnds() throws Exception {
		Program first = Program.shared();
		Process second = Program.launch(first.home, "second.txt");
		// The second process must end by itself within 120 seconds, and the first home's log then
		// records the refusal.
		assertTrue(second.waitFor(120, TimeUnit.SECONDS));
		assertTrue(Program.log(first.home).contains("Another instance of AppManagerHelper is running"));
		assertTrue(first.process.isAlive());
	}
}
