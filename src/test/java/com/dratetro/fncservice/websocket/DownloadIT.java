/*
 * Starts its own program, logs in through UpdateSteps and opens a second client for product state
 * messages. One test downloads the listed update, checks the file against the served copy by size,
 * bytes and MD5, waits for the COMPLETED message and deletes the download. The other asks for an
 * update id that is not stored.
 */
package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.UpdateSteps.ID;
import static com.dratetro.fncservice.websocket.UpdateSteps.tag;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Download of a listed update from the stand-in, its progress, and its deletion. */
class DownloadIT {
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
	void downloadFetchesTheServedFileWithItsMd5AndDeleteForgetsIt() throws Exception {
		// UpdateSteps.download returns the progress reply whose tags the checks below read.
		String progress = UpdateSteps.download(client);
		Path served = Program.standInData().resolve("files/downloads/DemoEditor_1.1.zip");
		Path file = Path.of(tag(progress, "FilePath"));
		assertEquals("COMPLETED", tag(progress, "Status"));
		assertEquals(String.valueOf(Files.size(served)), tag(progress, "TotalSize"));
		assertArrayEquals(Files.readAllBytes(served), Files.readAllBytes(file));
		assertEquals(DigestUtils.md5Hex(Files.readAllBytes(served)), tag(progress, "md5Hex"));
		// The product state client gets a JSON message with status COMPLETED and progress 100.
		productState.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.download\"")
				&& message.contains("\"status\":\"COMPLETED\",\"progress\":100"), 30);

		assertEquals("true", client.data("fnc.product.update.delete", ID));
		// Progress falls back to NOT_STARTED at once, while the file is removed later, hence the
		// wait.
		assertEquals("NOT_STARTED", tag(client.data("fnc.product.downloadProgress", ID), "Status"));
		Program.waitFor(() -> !Files.exists(file), 10);
	}

	@Test
	void anUpdateIdNotInTheDatabaseGetsErrorEntity2() throws Exception {
		String reply = client.data("fnc.product.download", "no-such-update");
		// The error reply carries code 2 and a description naming the requested id.
		assertEquals("2", tag(reply, "ErrorCode"));
		assertEquals("Update no-such-update not found at db", tag(reply, "ErrorDescription"));
	}
}
