package com.dratetro.fncservice.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One text message. The text is the whole content of its XML element.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class Message {

    @XmlValue
    private String message;

    public Message() {
    }

    public Message(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
