package com.dratetro.fncservice.websocket;

import static com.dratetro.fncservice.websocket.UpdateSteps.ID;
import static com.dratetro.fncservice.websocket.UpdateSteps.tag;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * fnc.product.cancelDownload stops a running download. The stand-in's update file is made
 * about 2 GB (sparse) in the test data copy for this class, so the download runs for seconds.
 */
class DownloadCancelIT {
	private static Program program;
	private static FncClient client;
	private static FncClient productState;
	private static Path served;
	private static Path saved;

	@BeforeAll
	static void start() throws Exception {
		served = Program.standInData().resolve("files/downloads/DemoEditor_1.1.zip");
		saved = Files.createTempFile("DemoEditor_1.1", ".zip");
		Files.copy(served, saved, StandardCopyOption.REPLACE_EXISTING);
		try (RandomAccessFile file = new RandomAccessFile(served.toFile(), "rw")) {
			file.setLength(2_100_000_000L);
		}
		program = Program.start();
		client = UpdateSteps.loggedIn(program);
		productState = UpdateSteps.productStateClient(program);
	}

	@AfterAll
	static void stop() throws Exception {
		Files.move(saved, served, StandardCopyOption.REPLACE_EXISTING);
		program.stop();
		// a download the test did not cancel leaves up to 2 GB behind
		FileUtils.deleteQuietly(UpdateSteps.folder(program, "Downloads").toFile());
	}

	@Test
	void cancelStopsADownloadThatASchedulerPassAndASecondRequestLeftRunning() throws Exception {
		assertEquals("IN_PROGRESS", tag(client.data("fnc.product.download", ID), "Status"));
		// a pass rewrites the stored update; asking again must not drop the file being written
		UpdateSteps.pass(client);
		assertEquals("IN_PROGRESS", tag(client.data("fnc.product.download", ID), "Status"));
		int done = Integer.parseInt(tag(client.data("fnc.product.downloadProgress", ID), "DonePercents"));
		Program.waitFor(() -> Integer.parseInt(tag(client.data("fnc.product.downloadProgress", ID), "DonePercents")) > done, 30);

		assertEquals("CANCELLED", tag(client.data("fnc.product.cancelDownload", ID), "Status"));
		productState.next(message -> message.contains("\"subject\":\"avid.everywhere.appmanager.download\"")
				&& message.contains("\"status\":\"CANCELLED\""), 30);
		Path downloads = UpdateSteps.folder(program, "Downloads");
		Program.waitFor(() -> downloads.toFile().list().length == 0, 10);
	}
}
