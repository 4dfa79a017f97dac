package com.installshield.USFileSync;

import isus.Agent;
import isus.ICancel;
import isus.IDownloadEvents;
import isus.IMessageProperties;
import isus.IUpdateEvents;
import isus.Message;
import isus.Strings;
import isus.shared.Tracer;
import isus.util.Progress;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class USFileSync implements IContentHandler, ICancel {
	USZipEntry entries[];
	String baseUrl;
	int MaxFileOffset;
	private static final int STORED = ZipOutputStream.STORED;
	private static final int DEFLATED = ZipOutputStream.DEFLATED;
	private static final long LOCSIG = 0x04034b50;
	private static final long CENSIG = 0x02014b50;
	private static final int BUFSIZE = 10240;
	private EventHandler evtHandler = null;

	// Message attributes
	private String m_productname = "InstallShield Professional";
	private String m_subject = "Object Gallery";

	// Progress indicator
	private Progress m_progress = null;

	// Abort notification
	private volatile boolean m_bCancel = false;

	// Pause support
	private volatile boolean paused = false;
	private String pausedURL;
	private String pausedLocaldir;
	private boolean pausedSilent;
	private String pausedTemp;

	public void FileSyncEx(final String url, final String localdir, final boolean silent, final String szTemp) {
		// Downloads are written to szTemp when it is given,
		// otherwise to localdir.
		Runnable fsync = new Runnable() {
			public void run() {
				FileSyncImpl(url, localdir, silent, szTemp);
			}
		};
		final Thread thread = new Thread(fsync);
		thread.start();

	}

	public void FileSync(final String url, final String localdir, final boolean silent) {
		Runnable fsync = new Runnable() {
			public void run() {
				FileSyncImpl(url, localdir, silent, null);
			}
		};
		final Thread thread = new Thread(fsync);
		thread.start();

	}

	public void FileSyncImpl(final String url, final String localdir, final boolean silent, final String
			szTempLoc) {
		try {
			// Save parms in case of stop & resume
			pausedURL = url;
			pausedLocaldir = localdir;
			pausedSilent = silent;
			pausedTemp = szTempLoc;

			m_bCancel = false;
			String szTemp = null;
			if (szTempLoc != null && szTempLoc.length() > 0)
				szTemp = szTempLoc;

			if (m_progress == null && silent == false) {
				m_progress = new Progress(m_subject, m_productname, this);
				m_progress.HideXfrRate();
			}
			// fire begin download event
			evtHandler._fireDownloadBegin();

			// Load(url) reads the archive's central directory
			if (Load(url) == false) {
				// User canceling or a missing central directory
				// can lead here
				if (m_bCancel) {
					evtHandler._fireDownloadComplete();
					return;
				}

				if (silent == false) {
					m_progress.setFinish("File Not Found - " + url);
				}
				evtHandler._fireDownloadError("File Not Found - " + url);
				return;
			}

			// incr => how much % each archive entry accounts for
			double percent = 0.0;
			double incr = 100.0;
			double uTotalSoFar = 0.0;
			double uTotalToDo = 0;
			if (this.getSize() > 0)
				incr = 100.0 / this.getSize();

			for (int i = 0; i < this.getSize(); i++) {
				USZipEntry z1 = this.getEntry(i);

				if (z1.isDirectory() == false) {

					String fname = localdir;
					String dstFname = (szTemp == null) ? localdir : szTemp;
					if (fname.endsWith(File.separator) == false
							&& z1.getName().startsWith(File.separator) == false
							&& z1.getName().startsWith("/") == false) {
						fname += File.separator;
					}
					if (dstFname.endsWith(File.separator) == false
							&& z1.getName().startsWith(File.separator) == false
							&& z1.getName().startsWith("/") == false) {
						dstFname += File.separator;
					}

					fname += z1.getName();
					dstFname += z1.getName();

					// turn unix separators into platform separators
					fname = fname.replace('/', File.separatorChar);
					dstFname = dstFname.replace('/', File.separatorChar);

					File tmpz = new File(fname);
					File tmpx = new File(dstFname);

					// Entries must resolve to a location inside the target folders
					if (!isWithinDir(localdir, tmpz)
							|| (szTemp != null && !isWithinDir(szTemp, tmpx))) {
						Tracer.trace(this, "Skipping " + z1.getName());
						percent += incr;
						evtHandler._fireDownloadProgress((int) percent, 0, 0);
						if (m_bCancel || paused)
							break;
						continue;
					}

					// See if a file download is needed. The file locally must
					// match the crc of the archive or it'll be downloaded.
					boolean bDownload = true;

					if (tmpz.isFile() && getCRC(fname) == z1.getCrc())
						bDownload = false;

					// download the data
					if (bDownload) {
						if (szTemp == null) {
							if (tmpz.getParentFile() != null) {
								File tmp1 = new File(tmpz.getParentFile().getAbsolutePath());
								tmp1.mkdirs();
							}
						} else {
							if (tmpx.getParentFile() != null) {
								File tmp1 = new File(tmpx.getParentFile().getAbsolutePath());
								tmp1.mkdirs();
							}
						}
						Tracer.trace(this, "Now downloading " + tmpz.getAbsolutePath());
						if (silent == false) {
							// new entity
							m_progress.SetProgressMessage(z1.getName());
						}
						evtHandler._fireDownloadProgress((int) percent, 0, 0);

						// null for empty entries
						InputStream in = this.GetInputStream(z1);

						File tmp;
						tmp = new File((szTemp == null) ? fname : dstFname);

						DataOutputStream out = null;
						try {
						FileOutputStream fo = new FileOutputStream(tmp);
						out = new DataOutputStream(fo);

						// incrementing step per chunk for current file
						uTotalToDo = z1.getSize();
						uTotalSoFar = 0;
						int bytestoread = (int) ((uTotalToDo - uTotalSoFar) > 10240 ? 10240 : (uTotalToDo
								- uTotalSoFar));
						int bytesread = 0;
						byte bucket[] = new byte[10 * 1024 + 1];
						while (in != null && (bytesread = in.read(bucket, 0, bytestoread)) > 0) {
							out.write(bucket, 0, bytesread);
							uTotalSoFar += bytesread;
							bytestoread = (int) ((uTotalToDo - uTotalSoFar) > 10240 ? 10240 : (uTotalToDo
									- uTotalSoFar));
							percent = incr * i + incr * uTotalSoFar / uTotalToDo;
							evtHandler._fireDownloadProgress((int) percent, 0, 0);
							//update downloaded bytes
							if (m_bCancel || paused)
								break;
							if (silent == false) {
								m_progress.StepIt((int) percent);
							}
							if (uTotalSoFar >= uTotalToDo)
								break;
						}
						} finally {
						if (out != null)
							out.close();
						if (in != null)
							in.close();
						}
					} else {
						Tracer.trace(this, "Skipping " + tmpz.getAbsolutePath());
						percent += incr;
						evtHandler._fireDownloadProgress((int) percent, 0, 0);
						//update downloaded bytes
						if (m_bCancel || paused)
							break;
						if (silent == false) {
							m_progress.StepIt((int) percent);
						}
					}

					// Bail out on user-initiated cancel
					if (m_bCancel || paused)
						break;
				} // if (z1.isDirectory() == false)
				else {
					// directory support
					percent += incr;
					evtHandler._fireDownloadProgress((int) percent, 0, 0);
					// Bail out on user-initiated cancel
					if (m_bCancel || paused)
						break;
				}
			} // for()
		} catch (Exception e) {
			String sErr = Strings.getUIString("IDS_E_HTTP");
			sErr = replaceString(sErr, "%d", e.toString());

			if (m_bCancel == false && silent == false) {
				m_progress.setFinish(sErr);
			}
			evtHandler._fireDownloadError(sErr);
			Tracer.trace(this, sErr);
			return;
		}

		// fire scripting engine download is complete && success
		if (m_bCancel == false && paused == false) {
			evtHandler._fireDownloadComplete();
		} else {
			// canceled by user
			if (m_bCancel)
			evtHandler._fireDownloadError(Strings.getUIString("IDS_E_USER_CANCEL"));
		}
		if (m_bCancel == false && paused == false) {
			if (silent == false) {
				m_progress.setFinish("");
				m_progress.setTitle(Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
			}
		} else {
			// canceled by user
			// need to tell user download canceled
			if (m_bCancel && silent == false)
				m_progress.setFinish(Strings.getUIString("IDS_E_USER_CANCEL"));
		}

		Tracer.trace(this, Strings.getUIString("IDS_FINISHED_SINGLEFILE_TITLE"));
	}

	public boolean IsFileSyncRequired(String url, String localdir) {
		try {
			// Ensure local sync dir and resolve macros
			if (localdir.indexOf("<TARGETDIR>") >= 0) {

				// if executing in script engine
				// then use the database dir
				Agent agent = new Agent();

				String resolved = agent.getDatabaseDir();
				if (resolved != null) {
					int posStart = localdir.indexOf("<TARGETDIR>");
					int posEnd = posStart + "<TARGETDIR>".length();
					String leftpart = localdir.substring(0, posStart);
					String rghtpart = localdir.substring(posEnd);
					localdir = leftpart + resolved + rghtpart;
				}
			} else if (localdir.indexOf("<") >= 0 && localdir.indexOf(">") > 0) {
				int posStart = localdir.indexOf('<');
				int posEnd = localdir.indexOf('>');
				if (posStart < posEnd) {
					String macro = localdir.substring(posStart + 1, posEnd);
					String resolved = System.getProperty(macro);
					if (resolved != null) {
						String leftpart = localdir.substring(0, posStart);
						String rghtpart = localdir.substring(posEnd + 1);
						localdir = leftpart + resolved + rghtpart;
					} else {
						resolved = System.getenv(macro);
						if (resolved != null) {
							String leftpart = localdir.substring(0, posStart);
							String rghtpart = localdir.substring(posEnd + 1);
							localdir = leftpart + resolved + rghtpart;
						}
					}
				}
			}

			// Load(url) reads the archive's central directory
			if (Load(url) == false) {
				return true;
			}

			for (int i = 0; i < this.getSize(); i++) {
				USZipEntry z1 = this.getEntry(i);

				if (z1.isDirectory() == false) {
					// Determine file path and prepare for download
					String fname = localdir;
					if (fname.endsWith(File.separator) == false
							&& z1.getName().startsWith(File.separator) == false
							&& z1.getName().startsWith("/") == false) {
						fname += File.separator;
					}
					fname += z1.getName();

					// turn unix separators into platform separators
					fname = fname.replace('/', File.separatorChar);

					// See if a file download is needed. The file locally must
					// match the crc of the archive or it'll be downloaded.
					if (getCRC(fname) != z1.getCrc()) {
						// need to download
						return true;
					}
				}

			}
			// no sync needed
			return false;
		} catch (Exception e) {
			// On any problems, do a sync
			return true;
		}
	}

	public void addDownloadListener(IDownloadEvents e) {
		evtHandler.addDownloadListener(e);
	}

	public void removeDownloadListener(IDownloadEvents e) {
		evtHandler.removeDownloadListener(e);
	}

	public USFileSync() {
		evtHandler = new EventHandler();
	}

	public static void main(String[] args) {
		USFileSync sync = new USFileSync();
		String url = "http://downloads.example/eclipse-SDK-3.1-win32.zip";
		if (args.length == 1) {
			url = args[0];
		}
		if (sync.IsFileSyncRequired(url, "c:\\temp\\") == true) {
			System.out.println("File Sync is required.");
			sync.FileSync(url, "c:\\temp\\", false);
		} else {
			System.out.println("File Sync is NOT required.");
		}
	}

	private static long getCRC(String name) throws IOException {

		File tmp = new File(name);

		if (tmp.isFile()) {
			CRC32 crc = new CRC32();
			crc.reset();

			FileInputStream fo;
			try {
				fo = new FileInputStream(tmp);
			} catch (FileNotFoundException e) {
				return 0;
			}

			DataInputStream in = new DataInputStream(fo);

			int bytestoread = 10 * 1024 * 4;
			int bytesread = 0;
			byte bucket[] = new byte[10 * 1024 * 4 + 1];
			while ((bytesread = in.read(bucket, 0, bytestoread)) > 0) {
				crc.update(bucket, 0, bytesread);
			}
			in.close();

			return crc.getValue();
		}
		return 0;
	};

	class CentralDir {

		private int CentralOffset;

		private int CentralSize;

		private int TotalEntries;

		/**
		 * Sets the centralOffset.
		 * @param centralOffset The centralOffset to set
		 */
		public void setCentralOffset(int centralOffset) {
			CentralOffset = centralOffset;
		}

		/**
		 * Returns the centralOffset.
		 * @return int
		 */
		public int getCentralOffset() {
			return CentralOffset;
		}

		/**
		 * Sets the centralSize.
		 * @param centralSize The centralSize to set
		 */
		public void setCentralSize(int centralSize) {
			CentralSize = centralSize;
		}

		/**
		 * Returns the centralSize.
		 * @return int
		 */
		public int getCentralSize() {
			return CentralSize;
		}

		/**
		 * Sets the totalEntries.
		 * @param totalEntries The totalEntries to set
		 */
		public void setTotalEntries(int totalEntries) {
			TotalEntries = totalEntries;
		}

		/**
		 * Returns the totalEntries.
		 * @return int
		 */
		public int getTotalEntries() {
			return TotalEntries;
		}

	};

	public boolean Load(String url) throws IOException {
		int CentralOffset = 0, CentralSize = 0;
		int TotalEntries = 0;

		CentralDir c = new CentralDir();
		if (FindCentralDirectory(url, c) == false)
			return false;

		CentralOffset = c.getCentralOffset();
		CentralSize = c.getCentralSize();
		TotalEntries = c.getTotalEntries();
		MaxFileOffset = CentralOffset;
		baseUrl = url;

		entries = new USZipEntry[TotalEntries];

		HttpFile req = new HttpFile(url);
		req.AddRange(CentralOffset, CentralOffset + CentralSize);
		InputStream res = req.GetInputStream();

		try {
			for (int i = 0; i < TotalEntries; i++) {
				// Bail out on user-initiated cancel
				if (m_bCancel) {
					res.close();
					return false;
				}
				if (ReadLeInt(res) != CENSIG)
					throw new ZipException("Wrong Central Directory signature");

				ReadLeInt(res); // versions
				ReadLeShort(res); // flags

				int method = ReadLeShort(res);
				int dostime = ReadLeInt(res);
				int crc = ReadLeInt(res);
				int csize = ReadLeInt(res);
				int size = ReadLeInt(res);
				int nameLen = ReadLeShort(res);
				int extraLen = ReadLeShort(res);
				int commentLen = ReadLeShort(res);

				// disk number, internal and external attributes
				ReadLeInt(res);
				ReadLeInt(res);

				int offset = ReadLeInt(res);

				byte buffer[] = new byte[(nameLen > commentLen) ? nameLen : commentLen];

				ReadAll(buffer, 0, nameLen, res);
				String name = new String(buffer, 0, nameLen);

				USZipEntry entry = new USZipEntry(name);
				entry.setMethod(method);
				entry.setCrc(crc & 0xFFFFFFFFL);
				entry.setSize(size & 0xFFFFFFFFL);
				entry.setCompressedSize(csize & 0xFFFFFFFFL);
				entry.setTime(dostime);

				if (extraLen > 0) {
					byte extra[] = new byte[extraLen];
					ReadAll(extra, 0, extraLen, res);
					entry.setExtra(extra);
				}
				if (commentLen > 0) {
					ReadAll(buffer, 0, commentLen, res);
					entry.setComment(new String(buffer, 0, commentLen));
				}
				entry.setIndex(i);
				entry.setOffset(offset);
				entries[i] = entry;
			}
			return true;
		} finally {
			res.close();
		}
	}

	synchronized void SkipLocalHeader(InputStream baseStream, ZipEntry entry) throws IOException {
		if (ReadLeInt(baseStream) != LOCSIG) {
			throw new ZipException("Wrong Local header signature");
		}
		Skip(baseStream, 22);
		int namelen = ReadLeShort(baseStream);
		int extralen = ReadLeShort(baseStream);
		Skip(baseStream, namelen + extralen);

	}

	public boolean FindCentralDirectory(String url, CentralDir dir) throws IOException {
		int currentLength = 256;

		dir.setTotalEntries(0);
		dir.setCentralSize(0);
		dir.setCentralOffset(-1);

		for (;;) {
			HttpFile req = new HttpFile(url);
			req.AddRange(-(currentLength + 22));
			PartialInputStream res = req.GetInputStream();

			// Bail out on user-initiated cancel
			if (m_bCancel)
				return false;

			byte bytes[] = new byte[req.getContentLength()];
			int endSize = ReadAll(bytes, 0, req.getContentLength(), res);
			res.close();

			int pos = endSize - 22;
			while (pos >= 0) {
				if (bytes[pos] != 0x50) {
					pos--;
					continue;
				}

				if (bytes[pos + 1] == 0x4B && bytes[pos + 2] == 0x05 && bytes[pos + 3] == 0x06) {
					break;
				}
				pos -= 4;
			}
			if (pos >= 0) {
				dir.setCentralSize(MakeInt(bytes, pos + 12));
				dir.setCentralOffset(MakeInt(bytes, pos + 16));
				dir.setTotalEntries(MakeShort(bytes, pos + 10));
				return true;
			} else {
				if (currentLength == 256 * 256) {
					return false;
				} else if (currentLength == 256) {
					currentLength = 1024;
				} else if (currentLength == 1024) {
					currentLength = 256 * 256;
				} else {
					return false;
				}
			}
		}
	}

	public InputStream GetInputStream(USZipEntry entry) throws IOException {

		if (entry.getSize() == 0)
			return null;

		if (entries == null)
			throw new ZipException("ZipFile has closed");

		int index = entry.getIndex();

		if (index < 0 || index >= entries.length || entries[index].getName() != entry.getName()) {
			throw new IndexOutOfBoundsException();
		}
		HttpFile req = new HttpFile(baseUrl);

		// request the entry's data plus room for the local header,
		// but never past the central directory
		int limit = (int) (entry.getOffset() + entry.getCompressedSize() + 4 * 4 + 128 * 1024);
		if (limit >= MaxFileOffset)
			limit = MaxFileOffset - 1;
		req.AddRange(entry.getOffset(), limit);
		InputStream baseStream = req.GetInputStream();
		SkipLocalHeader(baseStream, entries[index]);

		int method = entries[index].getMethod();

		PartialInputStream istr = new PartialInputStream(baseStream, entries[index].getCompressedSize());
		switch (method) {
			case STORED :
				return istr;
			case DEFLATED :
				return new InflaterInputStream(istr, new Inflater(true));
			default :
				throw new ZipException("Unknown compression method " + method);
		}
	}

	int ReadLeShort(InputStream stream) throws IOException {
		return stream.read() | (stream.read() << 8);
	}

	int ReadLeInt(InputStream stream) throws IOException {
		return ReadLeShort(stream) | (ReadLeShort(stream) << 16);
	}

	static void Skip(InputStream stream, int count) throws IOException {
		while (count > 0) {
			long n = stream.skip(count);
			if (n <= 0) {
				if (stream.read() < 0)
					return;
				n = 1;
			}
			count -= n;
		}
	}

	static int ReadAll(byte buffer[], int offset, int length, InputStream stream) throws IOException {
		int total = 0;
		while (total < length) {
			int count;
			count = stream.read(buffer, offset, length - total);
			if (count <= 0)
				return total;
			total += count;
			offset += count;
		}
		return total;
	}

	public static int MakeInt(byte data[], int pos) {
		return ((data[pos + 0] & 0xff)) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16)
				| ((data[pos + 3] & 0xff) << 24);
	}

	public static int MakeShort(byte data[], int pos) {
		return ((data[pos + 0] & 0xff)) | ((data[pos + 1] & 0xff) << 8);
	}

	public int getSize() {
		return entries == null ? 0 : entries.length;
	}

	public USZipEntry getEntry(int index) {
		return entries[index];
	}

	public void CloseEntry() {
	}

	public int read() throws IOException {
		System.out.println("This should not be called");
		return 0;
	}

	public long GetHandlerAttributes() {
		return 7L;
	}

	public boolean DownloadEx(IMessageProperties pMessage, String szTempLoc, int langid, boolean bSilent) {
		return DownloadImpl(pMessage, langid, bSilent, szTempLoc);
	}
	
	public boolean Download(IMessageProperties pMessage, int langid, boolean bSilent) {
		return DownloadImpl(pMessage, langid, bSilent, "");
	}

	public boolean DownloadImpl(IMessageProperties pMessage, int langid, boolean bSilent, String szTempLoc) {

		// Downloads are written to szTempLoc when it is given,
		// otherwise to the local sync dir.

		// Ensure local sync dir
		String localdir = pMessage.getLocalSyncDir();
		if (localdir == null)
			localdir = "."; // sync cur dir

		// Setup msg attributes
		m_subject = pMessage.getTitle();
		if (m_subject == null)
			m_subject = "File Synchronization";
		m_productname = pMessage.getProductName();

		Message message = (Message) pMessage;

		// Resolve macros
		if (localdir.indexOf("<TARGETDIR>") >= 0) {

			// if executing in script engine
			// then use the database dir
			Agent agent = new Agent();

			String resolved = agent.getDatabaseDir();
			if (resolved != null) {
				int posStart = localdir.indexOf("<TARGETDIR>");
				int posEnd = posStart + "<TARGETDIR>".length();
				String leftpart = localdir.substring(0, posStart);
				String rghtpart = localdir.substring(posEnd);
				localdir = leftpart + resolved + rghtpart;
			}
		} else if (localdir.indexOf("<") >= 0 && localdir.indexOf(">") > 0) {
			int posStart = localdir.indexOf('<');
			int posEnd = localdir.indexOf('>');
			if (posStart < posEnd) {
				String macro = localdir.substring(posStart + 1, posEnd);
				String resolved = System.getProperty(macro);
				if (resolved != null) {
					String leftpart = localdir.substring(0, posStart);
					String rghtpart = localdir.substring(posEnd + 1);
					localdir = leftpart + resolved + rghtpart;
				} else {
					resolved = System.getenv(macro);
					if (resolved != null) {
						String leftpart = localdir.substring(0, posStart);
						String rghtpart = localdir.substring(posEnd + 1);
						localdir = leftpart + resolved + rghtpart;
					}
				}
			}
		}

		FileSyncEx(pMessage.getDownloadURL(), localdir, bSilent, szTempLoc);

		// TRUE to continue, FALSE to stop
		// always true unless we want to allow a listener to halt download.
		return true;
	}

	public boolean Execute(IMessageProperties pMessage, int langid, boolean bSilent) {
		// fire begin & complete install
		evtHandler._fireInstallStart();
		evtHandler._fireInstallEnd(0);
		return true;
	}

	//// A small class that contains all logic to handle event
		//// firing and notification for the IDownloadEvents interface
		class EventHandler {
			private List _listeners = null;

			public EventHandler() {
				_listeners = new ArrayList();
			}

			public synchronized void addDownloadListener(IDownloadEvents e) {
				_listeners.add(e);
			}

			public synchronized void removeDownloadListener(IDownloadEvents e) {
				_listeners.remove(e);
			}

			private synchronized boolean _fireDownloadBegin() {
				boolean bContinue = true;
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext() && bContinue) {
					bContinue = ((IDownloadEvents) listeners.next()).OnDownloadBegin();
				}
				return bContinue;
			}

			private synchronized boolean _fireDownloadComplete() {
				boolean bContinue = true;
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext() && bContinue) {
					bContinue = ((IDownloadEvents) listeners.next()).OnDownloadComplete();
				}
				return bContinue;
			}

			private synchronized boolean _fireDownloadProgress(int p, int ts, int tr) {
				boolean bContinue = true;
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext() && bContinue) {
					bContinue = ((IDownloadEvents) listeners.next()).OnDownloadProgress(p, ts, tr);
				}
				return bContinue;
			}

			private synchronized boolean _fireDownloadError(String s) {
				boolean bContinue = true;
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext() && bContinue) {
					bContinue = ((IDownloadEvents) listeners.next()).OnDownloadError(s);
				}
				return bContinue;
			}

			private synchronized void _fireInstallStart() {
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext()) {
					((IUpdateEvents) listeners.next()).OnInstallStart();
				}
			}

			private synchronized void _fireInstallEnd(int rc) {
				Iterator listeners = _listeners.iterator();
				while (listeners.hasNext()) {
					((IUpdateEvents) listeners.next()).OnInstallEnd(rc);
				}
			}
		}

	public synchronized void Cancel() {
		m_bCancel = true;
	}

	public synchronized void pause() {
		if (paused == false) 
		 paused = true;
		else {
		 paused = false;
		 // resume the interrupted sync
		 FileSyncEx(pausedURL, pausedLocaldir, pausedSilent, pausedTemp);
			
		}
	}

	private static boolean isWithinDir(String base, File target) throws IOException {
		String basePath = new File(base).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.getCanonicalPath().startsWith(basePath);
	}

	private String replaceString(String src, String substr, String substitute) {
		int posStart = src.indexOf(substr);
		int posEnd = posStart + substr.length();
		String leftpart = src.substring(0, posStart);
		String rghtpart = src.substring(posEnd);
		return leftpart + substitute + rghtpart;
	}

}
