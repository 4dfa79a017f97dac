/*
 * Tests the silent-install subjects on one logged-in client whose update the setup has already
 * downloaded. The first test starts three installs in turn and ends each one differently: with an
 * exit code reported by the client, with terminate-all, and with an untrusted-installer report.
 * The second test downloads again and asks the program to run the installer itself. Both tests
 * share the static program and client, so @Order fixes their sequence.
 */
package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.UpdateSteps.ID;
import static com.dratetro.fncservice.websocket.UpdateSteps.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Silent install. The helper extracts the zip and pushes the command line for the client
 * to run; the client reports how it ended. The no-credential variant launches the installer
 * itself, through cmd (the stand-in), like fnc.product.install; it runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SilentInstallIT {
	/**
	 * Created once in start and shared by both tests until stop ends the process.
	 */
	private static Program program;
	private static FncClient client;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
		client = UpdateSteps.loggedIn(program);
		assertEquals("true", client.data("fnc.product.setSessionId", "session-1"));
		assertEquals("COMPLETED", tag(UpdateSteps.download(client), "Status"));
	}

	@AfterAll
	static void stop() throws Exception {
		program.stop();
	}

	/** Starts a silent install and answers the command line it pushed. */
	private static String silentInstall() throws Exception {
		// Counts the earlier pushes first, so a push left over from an earlier install is not
		// taken for this one.
		long before = UpdateSteps.count(client, "avid.productDetails.silentInstall");
		client.data("fnc.product.silentInstall", ID);
		Program.waitFor(() -> UpdateSteps.count(client, "avid.productDetails.silentInstall") > before, 60);
		// The reduce keeps the last matching frame, which is the push this call caused.
		return client.received().stream().filter(message -> message.contains("avid.productDetails.silentInstall"))
				.reduce((first, second) -> second).get();
	}

	private static String installStatus() throws Exception {
		return client.data("fnc.product.installStatus", ID);
	}

	@Test
	@Order(1)
	void silentInstallPushesTheCommandLineAndEndsAsTheClientReports() throws Exception {
		Path installer = UpdateSteps.folder(program, "EX/DemoEditor_1.1.extract/Setup.exe");
		String push = silentInstall();
		assertEquals("cmd /c \"\"" + installer + "\" /s /w /v\"/qn\" /v\"/norestart\"\"", tag(push, "CommandLine"));
		assertEquals(installer.toString(), tag(push, "InstallerFileFullPath"));
		assertEquals(ID, tag(push, "UpdateId"));
		assertEquals("session-1", tag(push, "SessionId"));
		assertEquals("IN_PROGRESS", tag(installStatus(), "Status"));
		// The argument joins the update id and the exit code with a colon, here DE-1.1-update:0.
		assertEquals("COMPLETED", tag(client.data("fnc.product.silentInstallFinished", ID + ":0"), "Status"));

		silentInstall();
		assertEquals("true", client.data("fnc.product.silentInstallTerminateAll", null));
		assertEquals("COMPLETED", tag(installStatus(), "Status"));

		silentInstall();
		assertEquals("true", client.data("fnc.product.silentInstallerNotTrusted", ID));
		assertEquals("18", tag(installStatus(), "ErrorCode"));
		assertEquals("COMPLETED", tag(installStatus(), "Status"));
		Path file = UpdateSteps.folder(program, "Downloads/DemoEditor_1.1.zip");
		// After the untrusted report, waits up to 10 seconds for the downloaded zip to disappear.
		Program.waitFor(() -> !Files.exists(file), 10);
	}

	@Test
	@Order(2)
	void noCredentialSilentInstallRunsTheInstaller() throws Exception {
		// Runs after the first test, so the update is downloaded again before the program installs
		// it.
		assertEquals("COMPLETED", tag(UpdateSteps.download(client), "Status"));
		// the installer thread may already have moved the status on when the reply is written
		assertTrue(tag(client.data("fnc.product.noCredentialSilentInstall", ID), "Status").matches("STARTED|UNZIPPING|IN_PROGRESS|COMPLETED"));
		UpdateSteps.installCompleted(client);
	}
}
