/*
 * Response body made of text messages. Each constructor wraps its input into Message objects in
 * one list, add appends more, and toString joins their string forms with newlines.
 */
package com.dratetro.fncservice.common.dto;

import com.dratetro.fncservice.common.Message;
import com.dratetro.fncservice.common.service.AbstractElementsList;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple response. Contains collection of messages
 */
@XmlRootElement(name = "Response")
@XmlAccessorType(XmlAccessType.NONE)
public class SimpleResponseEntity extends AbstractElementsList<Message> {

    @XmlElement(name = "Message")
    private List<Message> messages = new ArrayList<>();

    public SimpleResponseEntity() {
    }

    public SimpleResponseEntity(StringBuilder sb) {
        messages.add(new Message(sb.toString()));
    }

    /**
     * A null status throws NullPointerException; true gives one message "true".
     */
    public SimpleResponseEntity(Boolean status) {
        messages.add(new Message(status.toString()));
    }

    public SimpleResponseEntity(String message) {
        messages.add(new Message(message));
    }

    public SimpleResponseEntity(List<String> messages) {
        for (String message : messages) {
            this.messages.add(new Message(message));
        }
    }

    /**
     * Wraps the text in a Message and returns whatever the inherited add reports.
     */
    public boolean add(String textMessage) {
        Message message = new Message(textMessage);
        return super.add(message);
    }

    @Override
    protected List<Message> getList() {
        return messages;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // One message gives its string form alone; for several, newlines go between entries but
        // not after the last, so "a" and "b" give "a\nb"; no messages give an empty string.
        if (messages.size() == 1) {
            sb.append(messages.get(0));
        } else {
            for (Message message : messages) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }

                sb.append(message);
            }
        }

        return sb.toString();
    }
}
