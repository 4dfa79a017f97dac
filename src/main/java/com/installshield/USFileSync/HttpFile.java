package com.installshield.USFileSync;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET of a file over HTTP, of the whole file or of one byte range.
 */
public class HttpFile {
	private final String url;
	private String range;
	private int contentLength = -1;

	public HttpFile(String url) {
		this.url = url;
	}

	/**
	 * Asks for the bytes from first to last, both included.
	 */
	public void AddRange(int first, int last) {
		range = "bytes=" + first + "-" + last;
	}

	/**
	 * Asks for the bytes from the given offset to the end; a negative value asks for that many
	 * bytes at the end of the file ("bytes=-N").
	 */
	public void AddRange(int from) {
		range = (from < 0) ? "bytes=" + from : "bytes=" + from + "-";
	}

	/**
	 * Sends the request. A range must be answered 206, a whole file 200.
	 *
	 * @return the body, limited to its Content-Length
	 */
	public PartialInputStream GetInputStream() throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (range != null)
			connection.setRequestProperty("Range", range);
		int status = connection.getResponseCode();
		if (status != ((range != null) ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
			connection.disconnect();
			throw new IOException("HTTP " + status + " for " + url);
		}
		contentLength = connection.getContentLength();
		return new PartialInputStream(connection.getInputStream(), (contentLength < 0) ? Integer.MAX_VALUE : contentLength);
	}

	/**
	 * Returns the length of the body that came back.
	 * @return int
	 */
	public int getContentLength() {
		return contentLength;
	}
}
