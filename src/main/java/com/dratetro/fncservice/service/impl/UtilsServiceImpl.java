/*
 * Measures remote file sizes with HTTP HEAD requests and local free disk space, and combines the
 * two into checks that a download will fit. Methods taking a string URL parse it first and
 * delegate to the URL overloads. The long-returning instance methods delegate to static ones that
 * read the first Content-Length header value. Failures become FncServiceException: error "24" for
 * connection problems, "1" for a missing directory and "9" for insufficient space.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.dto.ErrorEntity;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.service.UtilsService;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UtilsServiceImpl implements UtilsService {



    @Override
	public int getFileSize(String url) {
        URL target = null;

        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            throw new FncServiceException(e);
        }

        return getFileSize(target);

    }
    
    @Override
	public int getFileSize(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            // HEAD asks only for headers, so the size is read without downloading the body.
            conn.setRequestMethod("HEAD");
            // Reading the input stream sends the request; error responses and network failures
            // surface here as IOException and are mapped to error "24".
            conn.getInputStream();
            conn.getContentLength();
            // Returns -1 when the length is unknown or does not fit an int; the getFileSizeLong
            // methods cover larger files.
            return conn.getContentLength();
        } catch (IOException e) {
            throw new FncServiceException(new ErrorEntity("24", null, "Downloading interrupted due to connection problems."));
        } finally {
            conn.disconnect();
        }
    }
    
    @Override
	public long getFileSizeLong(String url) {
        return getFileSizeLongStatic(url);
    }

	@Override
	public long getFileSizeLongForSecuredLink(String url) {
		return getFileSizeLongStaticForSecuredLink(url);	
	}
	
    @Override
	public long getFileSizeLong(URL url) {
        return getFileSizeLongStatic(url);
    }
    
    public static long getFileSizeLongStatic(String url) {
        URL target = null;

        try {
            target = new URL(url);
        } catch (MalformedURLException e) {
            throw new FncServiceException(e);
        }

        return getFileSizeLongStatic(target);
    }

	public static long getFileSizeLongStaticForSecuredLink(String url) {
		URL target = null;
		try {
			target = new URL(url);
		} catch (MalformedURLException e) {
			throw new FncServiceException(e);
		}
		return getFileSizeLongStaticForSecuredLink(target);
	}
    
    /**
     * Uses only the first Content-Length value, and only if it is all digits; otherwise the result
     * is -1. A missing header gives -1, and "1048576" gives 1048576.
     */
    public static long getFileSizeLongStatic(URL url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection)url.openConnection();
            conn.setRequestMethod("HEAD");
            conn.getInputStream();

            List<String> strings = (List<String>) conn.getHeaderFields().get("Content-Length");


            Long length  = -1L;
            if (strings != null && !strings.isEmpty() && StringUtils.isNumeric(strings.get(0))) {
                length = Long.parseLong(strings.get(0));
            }
            return length;
        } catch (IOException e) {
            throw new FncServiceException(new ErrorEntity("24", null, "Downloading interrupted due to connection problems."));
        } finally {
            conn.disconnect();
        }
    }

	/**
	 * Sends the same request as getFileSizeLongStatic, but a missing or empty Content-Length
	 * yields 0 instead of -1; -1 remains only for a non-numeric value.
	 */
	public static long getFileSizeLongStaticForSecuredLink(URL url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("HEAD");
			conn.getInputStream();

			List<String> strings = (List<String>) conn.getHeaderFields().get("Content-Length");


			Long length  = -1L;
			if(strings  == null || strings.size()==0){
				return 0L;
			}else if (StringUtils.isNumeric(strings.get(0))) {
				length = Long.parseLong(strings.get(0));
			}
			return length;
		} catch (IOException e) {
			throw new FncServiceException(new ErrorEntity("24", null, "Downloading interrupted due to connection problems."));
		} finally {
			conn.disconnect();
		}
	}
	
    @Override
	public long getFreeSpace(String path) {
        if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Cant determine file size cause path is blank");
        }
        return getFreeSpace(new File(path));
    }
    
    @Override
	public long getFreeSpace(File file) {
        // A missing directory is reported as a wrong download path with error "1" rather than as a
        // size of zero.
        if (!file.exists()) {
            throw new FncServiceException(new ErrorEntity("1", null, "Wrong download file path."));
        }
        return file.getUsableSpace();

    }
    
    @Override
	public boolean isEnoughSpace(File downloadDirectory, URL updateUrl) {
        // An unreadable size comes back as -1, which is below any non-negative free space, so this
        // check then passes.
        long fileSize = getFileSizeLong(updateUrl);
        return isEnoughSpace(downloadDirectory, fileSize);
    }
    
    @Override
	public boolean isEnoughSpace(File downloadDirectory, long fileSize) {
        long freeSpace = getFreeSpace(downloadDirectory);
        // The comparison is strict, so a file exactly as large as the free space is rejected.
        return fileSize < freeSpace;
    }

    @Override
	public void checkIsEnoughSpace(File downloadDirectory, URL updateUrl) {
        checkIsEnoughSpace(downloadDirectory, getFileSizeLong(updateUrl));
    }

    @Override
	public void checkIsEnoughSpace(File downloadDirectory, long fileSize) {
        if (!isEnoughSpace(downloadDirectory, fileSize)) {
            throw new FncServiceException(new ErrorEntity("9", null, "Not enough space on hard drive for download Update. Need at least " + toGB(fileSize) + "GB "));
        }
    }
    
    @Override
	public  double toGB(Long bytesQuantity) {
        if (bytesQuantity != null) {
            return bytesQuantity / Math.pow(1024, 3);
        }
        return 0;
    }


}
