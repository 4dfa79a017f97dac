/*
 * Downloads an update file from a URL on a background thread and reports begin, progress, pause,
 * resume, error and completion to registered UpdateListener instances. A download call records the
 * target filename, sets inProgres and starts a DownloadTread. That thread writes into a sibling
 * temporary file and renames it to the target only after the byte count matches updateLength.
 * Cancel and pause are flags read by the worker loop, and a paused worker waits on its own monitor
 * until pauseDownload or cancelDownload notifies it. The execution, authentication and
 * synchronization methods of the interface throw IllegalStateException.
 */
package com.dratetro.fncservice.utils;

import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.service.impl.UtilsServiceImpl;

import isus.INotification;
import isus.IUpdateEvents;
import isus.NotificationProperty;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationImpl implements INotification {

	static final Logger logger = LoggerFactory.getLogger(NotificationImpl.class);
	/**
	 * Holds only UpdateListener instances because addUpdateListener rejects any other
	 * IUpdateEvents; every notification loop in this class walks this list.
	 */
	private List<UpdateListener> updateListeners = Collections.synchronizedList(new ArrayList<UpdateListener>());
	private String addres;
	/**
	 * Set by download or downloadForSecuredLink and cleared by the worker's finally block or by
	 * removeFile; the worker loop stops reading once it is false.
	 */
	private boolean inProgres = false;
	private DownloadTread downloadTread;
	/**
	 * Expected total size in bytes. Both init methods fill it only while it is null, so it is
	 * computed once and then kept. writeNext divides by it for progress and checkFileSize compares
	 * against it.
	 */
	private Long updateLength;

	/**
	 * Looks up the size of the resource at addres through UtilsServiceImpl on the first call only;
	 * later calls return the cached value even after setNewDownloadUrl changes the address.
	 */
	public Long initUpdateLength() {
		if (updateLength == null) {
			updateLength = UtilsServiceImpl.getFileSizeLongStatic(addres);
		}
		return updateLength;
	}
	
	/**
	 * Uses the caller-supplied size instead of querying the address; the argument is ignored when
	 * a length is already cached.
	 */
	public Long initUpdateLengthForSecuredLink(long size) {
		if (updateLength == null) {
			updateLength = size;
		}
		return updateLength;
	}

	private Properties properties = new Properties();

	/**
	 * Volatile so the worker loop sees a cancel issued from another thread; the worker resets it
	 * to false after reporting the cancellation.
	 */
	private volatile boolean cancelled = false;
	private String filename;
	/**
	 * Absolute path of the in-progress file, derived from filename by the worker; while a download
	 * runs, removeFile deletes this path instead of filename.
	 */
	private String tempFileName;

	/**
	 * Rejects a second assignment only when a non-empty name is already stored; download and
	 * downloadForSecuredLink assign filename directly without this check.
	 */
	public void setFilename(String filename) {
		if(StringUtils.isNotEmpty(this.filename)){
			throw new FncServiceException("-1", "Filename should be set only once.");
		}
		this.filename = filename;
	}

	public NotificationImpl(String addres) throws MalformedURLException {
		this.addres = addres;
	}
		
	public void setNewDownloadUrl(String downloadUrl) {
		this.addres = downloadUrl;
	}
	
	/**
	 * Returns the stored value of the given notification property.
	 *
	 * @param notificationProperty
	 *            Property Id constant.
	 * @return The property value or NULL if it was not set.
	 */
	@Override
	public String getProperty(NotificationProperty notificationProperty) {
		// Properties are keyed by the property's integer value as a decimal string, so constants
		// with equal intValue share one slot.
		return properties.getProperty(String.valueOf(notificationProperty.intValue()));
	}

	/**
	 * Stores a notification property value.
	 *
	 * @param notificationProperty
	 *            Property Id constant.
	 * @param value
	 *            New value of the property.
	 */
	@Override
	public void setProperty(NotificationProperty notificationProperty, String value) {
		properties.setProperty(String.valueOf(notificationProperty.intValue()), value);
		
	}

	@Override
	public boolean downloadAndExecute(boolean silent) {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public boolean download(String filename, boolean silent) {
		// Refuses a second download while one runs; the worker clears the flag when it finishes,
		// so the same instance can download again afterwards.
		if (inProgres) {
			throw new IllegalStateException("Download already in progress");
		}

		// Listeners receive the begin event before the URL is parsed, so a malformed address
		// yields a begin event followed by an exception.
		for (IUpdateEvents updateListener : updateListeners) {
			updateListener.OnDownloadBegin();
		}
		this.filename = filename;
		inProgres = true;
		try {
			// Must come before the thread starts, because writeNext and checkFileSize read
			// updateLength.
			initUpdateLength();
			downloadTread = new DownloadTread(new URL(this.addres));
			downloadTread.start();
			return true;
		} catch (MalformedURLException e) {
			throw new FncServiceException(new ErrorEntity("6", null, "Wrong url: " + addres));
		}


	}
	
	/**
	 * Same flow as download, except that the total length comes from the size argument rather than
	 * from a lookup of the address.
	 */
	public boolean downloadForSecuredLink(String filename, boolean silent, long size) {
		if (inProgres) {
			throw new IllegalStateException("Download already in progress");
		}

		for (IUpdateEvents updateListener : updateListeners) {
			updateListener.OnDownloadBegin();
		}
		this.filename = filename;
		inProgres = true;
		try {
			initUpdateLengthForSecuredLink(size);
			downloadTread = new DownloadTread(new URL(this.addres));
			downloadTread.start();
			return true;
		} catch (MalformedURLException e) {
			throw new FncServiceException(new ErrorEntity("6", null, "Wrong url: " + addres));
		}

	}

	public void removeFile() {
		// While a download runs, the partly written temporary file is the one to delete, otherwise
		// the finished file is. Clearing inProgres also makes the worker loop exit on its next
		// check.
		String absoluteUpdatePath = inProgres?tempFileName:filename;
		if (inProgres) {
			inProgres = false;
		}
		try {
			if (StringUtils.isNotEmpty(absoluteUpdatePath)) {
				final File file = new File(absoluteUpdatePath);
				logger.info("trying to remove not existing file " + absoluteUpdatePath);
				if (file.exists()) {
					logger.info("removing " + absoluteUpdatePath);
					// Deletion runs on its own thread with up to 15 attempts spaced 100 ms apart,
					// so for a file that stays locked the caller returns at once and the failure
					// is logged only after about 1.5 seconds.
					new Thread() {
						@Override
						public void run() {
							int tryQuantity = 0;
							while (file.exists() && tryQuantity < 15) {
								if (FileUtils.deleteQuietly(file)) {
									break;
								}
								tryQuantity++;
								try {
									sleep(100L);
								} catch (InterruptedException e) {
									logger.error("Cant delete a file " + file, e);
								}
							}
							if (file.exists()) {
								logger.error("Cant delete a file " + file);
							}
						}
					}.start();
				}
			}
		} catch (Throwable e) {
			logger.error("Cant remove file " + absoluteUpdatePath, e);
		}
	}

	/**
	 * Listeners get the structured ErrorEntity when the cause is an FncServiceException, and
	 * otherwise a string made of the class name and message.
	 */
	private void handleError(Throwable e) {
		logger.error("Download error ", e);
		for (IUpdateEvents updateListener : updateListeners) {
			if (updateListener instanceof UpdateListener && e instanceof FncServiceException) {
				((UpdateListener) updateListener).OnDownloadError(((FncServiceException)e).getErrorEntity());
			}
			else{
				updateListener.OnDownloadError(e.getClass() + " message: " + e.getMessage());
			}
		}
	}

	@Override
	public void execute() {
		throw new IllegalStateException("Not supported yet");
	}
	
	@Override
	public void cancelDownload() {
		// The worker sees the flag at its next loop check; the notify wakes it if it is blocked in
		// the pause wait and otherwise has no effect.
		this.cancelled = true;
		// a paused download thread waits until it is notified
		if (this.downloadTread != null) {
			synchronized (downloadTread) {
				downloadTread.notify();
			}
		}
	}

	@Override
	public void pauseDownload() {
		// Delegates to the worker, which toggles between pause and resume; before any download has
		// started there is no worker and the call fails.
		if(this.downloadTread != null) {
			this.downloadTread.pauseDownload();
		} else {
			throw new FncServiceException(new ErrorEntity("4", null, "Need to start download to pause it."));

		}
	}

	@Override
	public void addUpdateListener(IUpdateEvents listener) {
		// Plain IUpdateEvents implementations are rejected because the worker calls progress,
		// pause and resume methods that only UpdateListener offers.
		if (listener instanceof UpdateListener) {
			updateListeners.add((UpdateListener) listener);
		} else {
			throw new FncServiceException(new ErrorEntity("-1", null, "Old API doesn't support please use " + UpdateListener.class + " instead of "
					+ IUpdateEvents.class));
		}
	}

	@Override
	public void removeUpdateListener(IUpdateEvents listener) {
		updateListeners.remove(listener);
	}

	@Override
	public long authenticate(String[][] parameters, StringBuffer message) {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public String[][] getAuthenticationParameters() {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public int fileSynchronization(String path, boolean silent) {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public boolean isNextUse() {
		throw new IllegalStateException("Not supported yet");
	}

	@Override
	public boolean isUpdate() {
		return true;
	}

	@Override
	public boolean isMessage() {
		return false;
	}

	/**
	 * Worker thread for one download. It reads 1 KB chunks into the temporary file. On an
	 * IOException other than the out-of-quota message it drops the stream, so the next loop pass
	 * reopens it and skips the bytes already written. After the loop it either reports
	 * cancellation or checks the byte count and renames the temporary file.
	 */
	class DownloadTread extends Thread {
		private static final long DEFAULT_DELAY = 2000L;
		/**
		 * Used both as the read timeout in milliseconds and as the longest time reconnect attempts
		 * may go on.
		 */
		private static final int DEFAULT_TIMEOUT = 40000;

		private long delay = DEFAULT_DELAY;
		private int timeout = DEFAULT_TIMEOUT;
		/**
		 * Wall-clock time of the first reconnect in a row; null while the connection is healthy
		 * and reset after a successful reopen.
		 */
		private Long connectionLooseTime;

		/**
		 * nanoTime of the previous chunk write, used to compute the rate of the latest chunk.
		 */
		private long t1;
		private long downloadedBytes = 0l;
		private int count = 0;
		URL url;
		private boolean paused = false;

		DownloadTread(URL url) {
			this.url = url;
		}

		public BufferedInputStream openStream() throws IOException {
			URLConnection urlConnection = this.url.openConnection();
			urlConnection.setReadTimeout(timeout);
			InputStream inputStream = urlConnection.getInputStream();
			return new BufferedInputStream(inputStream);
		}

		public void writeNext(FileOutputStream out, byte[] data, int count) throws IOException {
			out.write(data, 0, count);
			downloadedBytes += count;
			// Integer percent of the expected size: 512 of 2048 bytes gives 512*100/2048 = 25.
			int downloadedPercents = new Long(downloadedBytes * 100 / updateLength).intValue();
			Long t2 = System.nanoTime();
			long timeDiff = t2 - t1;
			// Two writes within one nanoTime tick would otherwise divide by zero below.
			if (timeDiff == 0)
				timeDiff = 1;
			// Bytes per second for the latest chunk alone: 1024 bytes over 2,000,000 ns gives
			// 1e9*1024/2e6 = 512,000.
			int downloadRate = new Long(1000000000l * count / timeDiff).intValue();
			t1 = t2;
			for (UpdateListener updateListener : updateListeners) {
				updateListener.OnDownloadProgress(downloadedPercents, updateLength.intValue(), downloadRate);

			}
		}

		/**
		 * Waits delay ms, then reopens the URL and skips downloadedBytes so the remote stream
		 * lines up with what is already on disk. Once more than timeout ms have passed since
		 * connectionLooseTime was stamped, the download is abandoned with an FncServiceException.
		 */
		public BufferedInputStream reopenStream() throws IOException {
			BufferedInputStream in = null;
			try {
				logger.warn("error during downloading");
				sleep(delay);
				logger.info("Trying to restart download process...");
				// With the defaults, each reopen follows a 2 s sleep, and attempts stop once more
				// than 40 s have passed since the first one in a row.
				if (connectionLooseTime == null) {
					connectionLooseTime = System.currentTimeMillis();
				}
				long diff; 
				if ((diff = System.currentTimeMillis() - connectionLooseTime) > timeout) {
					logger.error("Downloading interrupted due to connection problems. ms = " + diff);

					throw new FncServiceException(new ErrorEntity("24", null, "Downloading interrupted due to connection problems."));
				}
				in = openStream();
				logger.info("Stream opened");
				logger.info("Skipping bytes " + downloadedBytes);
				long st1 = System.currentTimeMillis();
				// skipNBytes throws EOFException if the stream ends early; as an IOException, the
				// run loop treats it as another connection failure.
				in.skipNBytes(downloadedBytes);
				Long st2 = System.currentTimeMillis()-st1;
				logger.info(downloadedBytes + "bytes skiped in "+st2+" ");
				connectionLooseTime = null;
				logger.info("Skipped bytes " + downloadedBytes);
				logger.info("Download process restarted.");
			} catch (InterruptedException e) {
				logger.error("Download tread interrupted ", e);
			}
			return in;
		}
		
		/**
		 * Method to create a Temporary path location for Download
		 */
		private String getTempDownloadFilePath(String filePath){

		    File inputFile = new File(filePath);
		    File parentFolder = inputFile.getParentFile();
		    String fullFilename = inputFile.getName();
		    String fileNameWithoutExtension = fullFilename;
		    String extension = "";
		    // Splits at the last dot, so /d/setup.tar.gz becomes
		    // /d/setup.tar_download_in_progress.gz, and a name without a dot just gets the suffix
		    // appended.
		    int lastIndexOf = fullFilename.lastIndexOf("."); 
		    if(lastIndexOf != -1){
		    	extension = fullFilename.substring(lastIndexOf);
		    	fileNameWithoutExtension = fullFilename.substring(0, lastIndexOf);
		    }
		    final String tempFileName = fileNameWithoutExtension + "_download_in_progress" + extension;
		    File tempFile = new File(parentFolder, tempFileName);
		    return tempFile.getAbsolutePath();
		}

		/**
		 * Any existing temporary file is recreated empty, so each run starts from byte zero. The
		 * finally block closes both streams and clears inProgres. Only a download whose size check
		 * passed is renamed into place and reported complete.
		 */
		@Override
		public void run() {
			BufferedInputStream in = null;
			FileOutputStream out = null;
			Boolean isSuccessfullDownload = false;
			try {
				byte data[] = new byte[1024];
				tempFileName = getTempDownloadFilePath(filename);
	            final File tempDownloadFile = new File(tempFileName); 
	            
	            if(!tempDownloadFile.exists()){
	                tempDownloadFile.createNewFile();
	            }else{
	                tempDownloadFile.delete();
	                tempDownloadFile.createNewFile();
	            }
	            
	            String osName = System.getProperty("os.name");
	            // On macOS, chmod makes the temporary file accessible to all users; a failure is
	            // only logged and the download goes on.
	            if (osName.equals("Mac OS X")) {
	                try {
	                	Runtime.getRuntime().exec(new String[]{"chmod", "-Rf", "777", tempFileName});
	                } catch (Exception e) {
	                    logger.error("Can't change permissions for " + tempFileName);
	                }
	            }
				
				out = new FileOutputStream(tempFileName);
				in = openStream();
				t1 = System.nanoTime();
				while(!cancelled && inProgres) {
					// The pause check comes before each read, so a pause takes effect after the
					// current chunk. The thread then blocks until pauseDownload or cancelDownload
					// notifies it.
					if(this.paused){
						try {
							logger.info("Pause the download process of " + filename);
							for (UpdateListener updateListener : updateListeners) {
								updateListener.onDownloadPause();
							}
							synchronized(this){
								this.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						if (in == null) {
							in = reopenStream();
						}
						// A count of -1 means the stream ended. The loop then exits into the size
						// check, so an early end shows up as a size mismatch.
						count = in.read(data, 0, 1024);
						if (count == -1) {
							break;
						}
						writeNext(out, data, count);
					} catch (IOException ex) {
						// Only a failure with this exact message aborts the download; any other
						// IOException nulls the stream so the next pass calls reopenStream.
						if (StringUtils.equals("Not enough quota is available to process this command", ex.getMessage())) {
							throw new FncServiceException(new ErrorEntity("9", null ,"Not enough space on hard drive for download Update. Need at least " + updateLength + "bytes"));
						}
						logger.warn("steel cant reconnect");
						in = null;
					}
				}
				// A cancel sends an error event rather than completion and resets the flag so the
				// instance can be reused. The finally block still closes the streams, and the
				// partial temporary file is left in place.
				if (cancelled){
					for (IUpdateEvents updateListener : updateListeners) {
						updateListener.OnDownloadError("Download Cancelled");
					}
					cancelled= false;
					return;
				}
				checkFileSize();
				isSuccessfullDownload = true;

			} catch (IOException e) {
				logger.error("Download error", e);
				handleError(e);
			} catch (FncServiceException ex) {
				logger.error("Download service error", ex);
				handleError(ex);
			}			
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						logger.error("cant close connection", e);
						handleError(e);
					}
				
				}
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
						handleError(e);
					}
					
				}
				inProgres = false;
				if(isSuccessfullDownload){
					File tempFile = new File(tempFileName);
					File finalProductFile = new File(filename);
					// renameTo signals failure by returning false, which is reported through
					// handleError instead of the complete event.
					if (tempFile.renameTo(finalProductFile)) {
						for (IUpdateEvents updateListener : updateListeners) {
							updateListener.OnDownloadComplete();
						}
					} else {
						handleError(new IOException("Can't rename " + tempFile + " to " + finalProductFile));
					}
				}
				
			}
		}

		private void checkFileSize() throws IOException {
			// Unboxes updateLength for the comparison; a mismatch becomes an IOException, which is
			// reported through handleError and prevents the rename.
			if (downloadedBytes != updateLength) {
				throw new IOException("Download error : expected " + updateLength + " bytes but was " + downloadedBytes);
			}
		}
		
		/**
		 * The first call sets paused so the run loop blocks. The next call notifies the waiting
		 * thread, sends resume events and clears the flag. Refused once the download has finished
		 * or been cancelled.
		 */
		public void pauseDownload() {
			
			if(!inProgres || cancelled) {
				throw new FncServiceException(new ErrorEntity("4", null, "Need to restart download to pause it."));
			}
			//check if currently paused then resume
			if(this.paused) {	
				synchronized (downloadTread) {
					downloadTread.notify();
				}
				for (UpdateListener updateListener : updateListeners) {
					updateListener.onDownloadResume();
				}
			}
			this.paused = !this.paused;
		}	
		
		
	}
}
