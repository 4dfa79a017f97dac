/*
 * Writes an exception's full stack trace to an SLF4J logger at error level, with an optional
 * leading message.
 */
package com.dratetro.fncservice.common.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;

public class ExceptionLogger {

    public static void logError(Logger logger, Exception e, String msg) {

        // A null logger or exception writes nothing.
        if (logger == null || e == null) return;
        StringWriter errorWriter = new StringWriter();
        e.printStackTrace(new PrintWriter(errorWriter));
        if(msg == null) {
            logger.error(errorWriter.toString());
        }else {
            // For example, msg "Parse failed" gives "Parse failed Stack trace: " followed by a
            // newline and the trace.
            logger.error(msg + " Stack trace: \n" + errorWriter.toString());
        }
    }

    public static void logError(Logger logger, Exception e) {
        logError(logger, e, null);
    }
}
