package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.UpdateSteps.ID;
import static com.dratetro.fncservice.websocket.UpdateSteps.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 9 and 10 across restarts: the update's link moves (as an expiring link does) and a scheduler
 * pass stores the new one; the download that follows, its stored status and its extraction are kept
 * by a restart, and a deleted download's extraction is cleaned up by the next one.
 */
class DownloadRestartIT {
	private static Program program;
	private static Path notifications;
	private static String listed;
	private static Path served;
	private static Path moved;

	@BeforeAll
	static void start() throws Exception {
		program = Program.start();
		notifications = Program.standInData().resolve("notifications.json");
		listed = new String(Files.readAllBytes(notifications), StandardCharsets.UTF_8);
		served = Program.standInData().resolve("files/downloads/DemoEditor_1.1.zip");
		moved = Program.standInData().resolve("files/moved/DemoEditor_1.1b.zip");
	}

	@AfterAll
	static void stop() throws Exception {
		Files.write(notifications, listed.getBytes(StandardCharsets.UTF_8));
		if (Files.exists(moved)) {
			Files.move(moved, served, StandardCopyOption.REPLACE_EXISTING);
		}
		program.stop();
	}

	/** Stops the program and starts it again on its folder (without the old logs, where the harness looks for the port). */
	private static FncClient restart() throws Exception {
		program.stop();
		for (File log : program.home.resolve("Avid/Support/Logs/AppManagerHelper").toFile().listFiles()) {
			log.delete();
		}
		program = new Program(program.home);
		FncClient client = program.connect();
		Program.waitFor(() -> client.data("fnc.echo", null), 10);
		return client;
	}

	@Test
	void aDownloadFromAMovedLinkAndItsExtractionOutliveARestart() throws Exception {
		FncClient user = UpdateSteps.loggedIn(program);
		assertEquals("COMPLETED", tag(UpdateSteps.download(user), "Status"));

		Files.createDirectories(moved.getParent());
		Files.move(served, moved);
		Files.write(notifications, listed.replace("/downloads/DemoEditor_1.1.zip", "/moved/DemoEditor_1.1b.zip").getBytes(StandardCharsets.UTF_8));
		UpdateSteps.pass(user);
		String progress = UpdateSteps.download(user);
		assertEquals("COMPLETED", tag(progress, "Status"));
		assertEquals(UpdateSteps.folder(program, "Downloads/DemoEditor_1.1b.zip").toString(), tag(progress, "FilePath"));
		user.data("fnc.product.install", ID);
		Path extracted = UpdateSteps.folder(program, "EX/DemoEditor_1.1b.extract");
		UpdateSteps.installCompleted(user);
		assertTrue(Files.isRegularFile(extracted.resolve("Setup.exe")));

		FncClient client = restart();
		assertEquals(progress, client.data("fnc.product.downloadProgress", ID));
		assertTrue(Files.isRegularFile(extracted.resolve("Setup.exe")));

		assertEquals("true", client.data("fnc.product.update.delete", ID));
		client = restart();
		assertEquals("NOT_STARTED", tag(client.data("fnc.product.downloadProgress", ID), "Status"));
		assertFalse(Files.exists(extracted));
	}
}
