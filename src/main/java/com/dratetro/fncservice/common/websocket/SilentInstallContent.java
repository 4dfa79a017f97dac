/*
 * Holds the parameters of a silent installer run for XML binding: the installer path, its command
 * line, whether to wait for completion, a session and update id, and a working folder. JAXB
 * element names are declared on the accessors, each in capitalised form, so the XML names differ
 * from the Java property names.
 */
package com.dratetro.fncservice.common.websocket;

import javax.xml.bind.annotation.XmlElement;

public class SilentInstallContent{
	private String installerFileFullPath;
	private String commandLine;
	/**
	 * Boxed Boolean, so the flag can be null as well as true or false; callers that unbox it must
	 * handle null.
	 */
	private Boolean doNotWaitUntilFinish;
	private String sessionId;
	private String updateId;
	private String currentFolder;
	
	@XmlElement(name="InstallerFileFullPath")
	public String getInstallerFileFullPath() {
		return installerFileFullPath;
	}
	public void setInstallerFileFullPath(String installerFileFullPath) {
		this.installerFileFullPath = installerFileFullPath;
	}
	@XmlElement(name="DoNotWaitUntilFinish")
	public Boolean getDoNotWaitUntilFinish() {
		return doNotWaitUntilFinish;
	}
	public void setDoNotWaitUntilFinish(Boolean doNotWaitUntilFinish) {
		this.doNotWaitUntilFinish = doNotWaitUntilFinish;
	}
	@XmlElement(name="SessionId")
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	@XmlElement(name="CommandLine")
	public String getCommandLine() {
		return commandLine;
	}
	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}
	@XmlElement(name="UpdateId")
	public String getUpdateId() {
		return updateId;
	}
	public void setUpdateId(String updateId) {
		this.updateId = updateId;
	}
	public String getCurrentFolder() {
		return currentFolder;
	}
	@XmlElement(name="CurrentFolder")
	public void setCurrentFolder(String currentFolder) {
		this.currentFolder = currentFolder;
	}
	
}
