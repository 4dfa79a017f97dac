/*
 * Generic JAXB-mapped notification envelope with a type, a subject, a payload of any type and an
 * optional list of errors.
 */
package com.dratetro.fncservice.common.websocket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Marshalled as a Notification element. The Type, Subject, Data and ErrorSet names come from the
 * getter annotations, so JAXB maps these properties rather than the fields.
 */
@XmlRootElement(name="Notification")
public class BasicSocketNotification<DataType> {

	private String type;
	
	private String subject;
	
	private DataType data; 
	
	private List<NotificationError> errorSet;

	/**
	 * Errors appear as Error elements inside one ErrorSet wrapper element.
	 */
	@XmlElementWrapper(name="ErrorSet")
	@XmlElement(name="Error")
	public List<NotificationError> getErrorSet() {
		return errorSet;
	}

	public void setErrorSet(List<NotificationError> error) {
		this.errorSet = error;
	}

	@XmlElement(name="Data", required=true)
	public DataType getData() {
		return data;
	}

	public void setData(DataType data) {
		this.data = data;
	}

	@XmlElement(name="Type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@XmlElement(name="Subject")
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}


	/**
	 * Sets type, subject and data in one step; the error list stays null until addError is called.
	 */
	public static <DataType> BasicSocketNotification <DataType> createNotification(String type, String subject, DataType data) {
		BasicSocketNotification <DataType> notification = new BasicSocketNotification<>();
		
		notification.setType(type);
		notification.setSubject(subject);
		notification.setData(data);
		
		return notification;
	}

	public void addError(String errorCode, String errorDescription) {
		NotificationError error = new NotificationError();
		error.setErrorCode(errorCode);
		error.setErrorDescription(errorDescription);
		
		// The list is created lazily, so a notification with no errors keeps errorSet null; both
		// addError overloads follow this rule.
		if(errorSet == null){
			errorSet = new ArrayList<NotificationError>();
		}
		
		errorSet.add(error);
	}
	
	public void addError(NotificationError error) {
		if(errorSet == null){
			errorSet = new ArrayList<NotificationError>();
		}
		
		errorSet.add(error);
	}

}
