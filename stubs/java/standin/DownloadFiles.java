// Stand-in for the download server and the product-list server: files of the data folder's
// files/ folder by their path (HEAD, GET, byte ranges), and for a missing "<name>.md5" the MD5 of
// its sibling "<name>.<extension>", computed from the file.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.glassfish.grizzly.http.server.Request;
import org.glassfish.grizzly.http.server.Response;

class DownloadFiles {

	/** The update that notifications.json lists for the install job, and the installer in it. */
	static final String INSTALLER_ZIP = "downloads/DemoEditor_1.1.zip";
	static final String INSTALLER = "Setup.exe";

	private final File root;

	DownloadFiles(File root) {
		this.root = root;
	}

	/** Writes the small zip of the install job (its installer a short sh script), unless it is there. */
	void createInstallerZipIfAbsent() throws IOException {
		File zip = new File(root, INSTALLER_ZIP);
		if (zip.exists())
			return;
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addStored(out, INSTALLER, "# Stand-in installer of Demo Editor 1.1, an sh script: it installs nothing.\n"
					+ "echo \"Demo Editor 1.1 stand-in installer ran, nothing installed\"\nexit 0\n");
			addStored(out, "readme.txt", "Demo Editor 1.1 update, served by the stand-in server.\n");
		}
	}

	/** Stored entries carry their sizes in the local headers, so a reader needs no data descriptor. */
	private static void addStored(ZipOutputStream out, String name, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		CRC32 crc = new CRC32();
		crc.update(bytes);
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(bytes.length);
		entry.setCompressedSize(bytes.length);
		entry.setCrc(crc.getValue());
		out.putNextEntry(entry);
		out.write(bytes);
		out.closeEntry();
	}

	void handle(Request request, Response response, String path) throws IOException {
		String method = request.getMethod().getMethodString();
		if (!method.equals("GET") && !method.equals("HEAD")) {
			StandInServer.send(response, 405, "text/plain", "method not allowed");
			return;
		}
		File file = new File(root, path).getCanonicalFile();
		if (!file.toPath().startsWith(root.getCanonicalFile().toPath())) {
			StandInServer.send(response, 404, "text/plain", "not found");
			return;
		}
		if (!file.isFile() && file.getName().endsWith(".md5")) {
			File sibling = sibling(file);
			if (sibling != null) {
				String md5;
				try (InputStream in = new FileInputStream(sibling)) {
					md5 = DigestUtils.md5Hex(in);
				}
				StandInServer.send(response, 200, "text/plain", md5 + " " + sibling.getName() + "\n");
				return;
			}
		}
		if (!file.isFile()) {
			StandInServer.send(response, 404, "text/plain", "not found");
			return;
		}

		long length = file.length();
		long first = 0;
		long last = length - 1;
		int status = 200;
		String range = request.getHeader("Range");
		if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
			String spec = range.substring("bytes=".length()).trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					// "bytes=-N": the last N bytes
					first = Math.max(0, length - Long.parseLong(spec.substring(1)));
				} else if (dash > 0) {
					first = Long.parseLong(spec.substring(0, dash));
					if (dash < spec.length() - 1)
						last = Math.min(last, Long.parseLong(spec.substring(dash + 1)));
				}
				if (dash >= 0) {
					if (first >= length || first > last) {
						response.setHeader("Content-Range", "bytes */" + length);
						StandInServer.send(response, 416, "text/plain", "range not satisfiable");
						return;
					}
					status = 206;
					response.setHeader("Content-Range", "bytes " + first + "-" + last + "/" + length);
				}
			} catch (NumberFormatException e) {
				// a range that can't be read is ignored: the whole file
				first = 0;
				last = length - 1;
			}
		}
		long count = last - first + 1;
		response.setStatus(status);
		response.setHeader("Accept-Ranges", "bytes");
		response.setContentType(file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
		response.setContentLengthLong(count);
		if (method.equals("HEAD"))
			return;
		try (InputStream in = new FileInputStream(file)) {
			OutputStream out = response.getOutputStream();
			in.skipNBytes(first);
			byte[] buffer = new byte[64 * 1024];
			while (count > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
				if (read < 0)
					break;
				out.write(buffer, 0, read);
				count -= read;
			}
		}
	}

	/** The file "<name>.<extension>" beside "<name>.md5", the first by name if several. */
	private static File sibling(File md5File) {
		String name = FilenameUtils.removeExtension(md5File.getName());
		File[] siblings = md5File.getParentFile().listFiles(
				f -> f.isFile() && !f.getName().endsWith(".md5") && FilenameUtils.removeExtension(f.getName()).equals(name));
		if (siblings == null || siblings.length == 0)
			return null;
		Arrays.sort(siblings);
		return siblings[0];
	}
}
