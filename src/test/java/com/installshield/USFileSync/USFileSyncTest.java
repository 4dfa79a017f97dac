package com.installshield.USFileSync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import isus.IDownloadEvents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Brings a local folder in line with a zip read over HTTP byte ranges. */
class USFileSyncTest {

    private static final byte[] STORED_DATA = "stored entry".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path local;

    private HttpServer server;
    private String url;

    @BeforeEach
    void serveZip() throws IOException {
        byte[] zip = zip();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sync.zip", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = zip.length - 1;
            if (range != null) {
                String[] bounds = range.substring("bytes=".length()).split("-", -1);
                if (bounds[0].isEmpty()) {
                    from = Math.max(0, zip.length - Integer.parseInt(bounds[1]));
                } else {
                    from = Integer.parseInt(bounds[0]);
                    if (!bounds[1].isEmpty())
                        to = Math.min(to, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
            }
            exchange.sendResponseHeaders(range != null ? 206 : 200, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zip, from, to - from + 1);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void fetchesChangedEntriesAndLeavesUnchangedOnes() throws Exception {
        Files.writeString(local.resolve("changed.txt"), "old text");
        Path unchanged = Files.writeString(local.resolve("same.txt"), "same text");
        unchanged.toFile().setLastModified(1000000000000L);

        Listener listener = sync(url + "/sync.zip");

        assertNull(listener.error);
        assertEquals("new text", Files.readString(local.resolve("changed.txt")));
        assertArrayEquals(STORED_DATA, Files.readAllBytes(local.resolve("sub").resolve("stored.bin")));
        assertEquals(0, Files.size(local.resolve("empty.txt")));
        assertEquals("noted", Files.readString(local.resolve("noted.txt")));
        assertEquals(1000000000000L, unchanged.toFile().lastModified());
        assertFalse(new USFileSync().IsFileSyncRequired(url + "/sync.zip", local.toString()));
    }

    @Test
    void missingArchiveIsReportedAsDownloadError() throws Exception {
        Listener listener = sync(url + "/missing.zip");

        assertTrue(listener.error.contains("404"), listener.error);
    }

    /** Runs the sync the way main does and waits for its end. */
    private Listener sync(String zipUrl) throws InterruptedException {
        USFileSync sync = new USFileSync();
        Listener listener = new Listener();
        sync.addDownloadListener(listener);
        assertTrue(sync.IsFileSyncRequired(zipUrl, local.toString()));
        sync.FileSync(zipUrl, local.toString(), false);
        assertTrue(listener.done.await(10, TimeUnit.SECONDS));
        return listener;
    }

    private static byte[] zip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("changed.txt"));
            zip.write("new text".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("same.txt"));
            zip.write("same text".getBytes(StandardCharsets.UTF_8));
            ZipEntry stored = new ZipEntry("sub/stored.bin");
            CRC32 crc = new CRC32();
            crc.update(STORED_DATA);
            stored.setMethod(ZipEntry.STORED);
            stored.setSize(STORED_DATA.length);
            stored.setCrc(crc.getValue());
            zip.putNextEntry(stored);
            zip.write(STORED_DATA);
            zip.putNextEntry(new ZipEntry("empty.txt"));
            ZipEntry noted = new ZipEntry("noted.txt");
            noted.setComment("a comment longer than the entry's name");
            zip.putNextEntry(noted);
            zip.write("noted".getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static class Listener implements IDownloadEvents {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String error;

        public boolean OnDownloadBegin() {
            return true;
        }

        public boolean OnDownloadProgress(int donePercents, int totalSize, int transferRate) {
            return true;
        }

        public boolean OnDownloadComplete() {
            done.countDown();
            return true;
        }

        public boolean OnDownloadError(String message) {
            error = message;
            done.countDown();
            return true;
        }
    }
}
