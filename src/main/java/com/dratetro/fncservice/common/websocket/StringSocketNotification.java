package com.dratetro.fncservice.common.websocket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A frame of the /context/fnc socket, serialized as a notificationMsg element with subject, type,
 * uuid, data and one error element per error. The data is kept as a plain string.
 */
@XmlRootElement(name="notificationMsg")
@XmlType(propOrder = {"subject", "type", "uuid", "data", "error"})
public class StringSocketNotification {

	private String subject;

	private String type;

	private String uuid;

	private String data;

	/**
	 * Stays null until the first addError call, so a notification with no errors holds no list.
	 */
	private List<NotificationError> error;

	@XmlElement(name="subject")
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	@XmlElement(name="type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlElement(name="uuid")
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@XmlElement(name="data")
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@XmlElement(name="error")
	public List<NotificationError> getError() {
		return error;
	}

	public void setError(List<NotificationError> error) {
		this.error = error;
	}

	public void addError(NotificationError error) {
		if(this.error == null){
			this.error = new ArrayList<NotificationError>();
		}

		this.error.add(error);
	}
}
