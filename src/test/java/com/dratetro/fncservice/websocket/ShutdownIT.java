/*
 * Starts a fresh program, sends fnc.shutDown on a /context/fnc client, expects the reply "true",
 * then waits up to 30 seconds for the process to exit with status 0.
 */
package com.dratetro.fncservice.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** fnc.shutDown answers and then ends the program. */
class ShutdownIT {

	@Test
	void shutDownAnswersAndEndsTheProcess() throws Exception {
		Program program = Program.start();
		try {
			assertEquals("true", program.connect("/context/fnc").data("fnc.shutDown", null));
			assertTrue(program.process.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, program.process.exitValue());
		} finally {
			// Runs even when an assertion fails, so the launched process does not outlive the
			// test.
			program.stop();
		}
	}
}
