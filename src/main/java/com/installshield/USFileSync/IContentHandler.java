/*
 * Declares a handler that downloads and runs a message's content, with optional language id and
 * silent flag, lets download listeners be added and removed, and exposes reading and attribute
 * calls.
 */
package com.installshield.USFileSync;

import isus.IDownloadEvents;
import isus.IMessageProperties;

import java.io.IOException;

/**
 * A handler that downloads and executes the content of a message.
 */
public interface IContentHandler {
	boolean Download(IMessageProperties pMessage, int langid, boolean bSilent);

	boolean DownloadEx(IMessageProperties pMessage, String szTempLoc, int langid, boolean bSilent);

	boolean Execute(IMessageProperties pMessage, int langid, boolean bSilent);

	void addDownloadListener(IDownloadEvents e);

	void removeDownloadListener(IDownloadEvents e);

	void CloseEntry();

	int read() throws IOException;

	long GetHandlerAttributes();
}
