package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.UpdateSteps.ID;
import static com.dratetro.fncservice.websocket.UpdateSteps.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Install of a downloaded zip. The code extracts it (zip4j), finds the installer the
 * product names (Setup.exe), asks REG and net (the stand-ins) whether UAC is on and launches the
 * installer through cmd (the stand-in runs it, a short sh script, and waits for its exit code).
 */
class InstallIT {
	private static Program program;
	private static FncClient client;
	private static FncClient productState;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
		client = UpdateSteps.loggedIn(program);
		productState = UpdateSteps.productStateClient(program);
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	@Test
	void installExtractsTheZipAndRunsTheInstaller() throws Exception {
		assertEquals("COMPLETED", tag(UpdateSteps.download(client), "Status"));
		// the installer thread may already have moved the status on when the reply is written
		assertTrue(tag(client.data("fnc.product.install", ID), "Status").matches("STARTED|UNZIPPING|IN_PROGRESS|COMPLETED"));
		UpdateSteps.installCompleted(client);
		assertTrue(Files.isRegularFile(UpdateSteps.folder(program, "EX/DemoEditor_1.1.extract/Setup.exe")));
		assertTrue(Program.log(program.home).contains("INSTALL ENDED with code 0"));
		productState.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.install\"")
				&& message.contains("\"status\":\"IN_PROGRESS\""), 30);
	}

	@Test
	void installFinishedAndInstallCancelledPushTheStateTheClientReports() throws Exception {
		assertEquals("true", client.data("fnc.product.installFinished", ID));
		productState.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.install\"")
				&& message.contains("\"status\":\"COMPLETED\",\"progress\":100"), 30);
		assertEquals("true", client.data("fnc.product.installCancelled", ID));
		productState.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.install\"")
				&& message.contains("\"status\":\"CANCELLED\""), 30);
	}
}
