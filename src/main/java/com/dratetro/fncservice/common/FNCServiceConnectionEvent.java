package com.dratetro.fncservice.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Describes one connection attempt. The start time is stamped at construction, and the end time
 * stays null until it is set.
 */
public class FNCServiceConnectionEvent {

    public enum ConnectionResult {
        SUCCESSFUL,
        UNSUCCESSFUL
    }

    public enum ConnectionStatus {
        STARTED,
        IN_PROGRESS,
        FINISHED
    }

    protected ConnectionResult connectionResult;
    protected ConnectionStatus connectionStatus;
    protected List<Throwable> errors = new ArrayList<Throwable>();
    protected List<Throwable> warnings = new ArrayList<Throwable>();
    protected String message;
    protected Long startTimeInMS;
    protected Long endTimeInMS;

    /**
     * Defaults to a STARTED, SUCCESSFUL event with a null message.
     */
    public FNCServiceConnectionEvent() {
        this(null, ConnectionStatus.STARTED, ConnectionResult.SUCCESSFUL);
    }

    public FNCServiceConnectionEvent(String message, ConnectionStatus connectionStatus, ConnectionResult connectionResult) {
        this.message = message;
        this.connectionStatus = connectionStatus;
        this.connectionResult = connectionResult;
        this.startTimeInMS = System.currentTimeMillis();
    }

    /**
     * The result comes first here but last in the three-argument constructor. The given error list
     * is stored as is, so a null list leaves errors null and toString then fails.
     */
    public FNCServiceConnectionEvent(ConnectionResult connectionResult, ConnectionStatus connectionStatus, List<Throwable> errors, String message) {
        this(message, connectionStatus, connectionResult);
        this.errors = errors;
    }

    public ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public void setConnectionResult(ConnectionResult connectionResult) {
        this.connectionResult = connectionResult;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Returns the stored list itself, so changes made through it show in this event.
     */
    public List<Throwable> getErrors() {
        return errors;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Long getStartTimeInMS() {
        return startTimeInMS;
    }

    public void setStartTimeInMS(Long startTimeInMS) {
        this.startTimeInMS = startTimeInMS;
    }

    public Long getEndTimeInMS() {
        return endTimeInMS;
    }

    public void setEndTimeInMS(Long endTimeInMS) {
        this.endTimeInMS = endTimeInMS;
    }

    public List<Throwable> getWarnings() {
        return warnings;
    }

    @Override
    public String toString() {
        return "FNCServiceConnectionEvent{" +
                "connectionResult=" + connectionResult +
                ", connectionStatus=" + connectionStatus +
                ", startTimeInMS=" + startTimeInMS +
                ", endTimeInMS=" + endTimeInMS +
                ", errors=" + Arrays.toString(errors.toArray()) +
                ", warnings=" + Arrays.toString(warnings.toArray()) +
                ", message='" + message + '\'' +
                '}';
    }
}
