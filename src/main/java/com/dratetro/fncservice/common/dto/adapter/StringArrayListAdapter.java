package com.dratetro.fncservice.common.dto.adapter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter allows to handle collection of string by JAXB.
 * It will parse elements with tags "Messages" included element with tag "Message" for each string.
 */
public class StringArrayListAdapter extends XmlAdapter<StringArrayListAdapter.Messages, List<String>> {
    @Override
    public List<String> unmarshal(Messages v) throws Exception {
        List<String> result = new ArrayList<>();
        // A Messages with a null array, as when no child elements were read, is
        // treated as empty.
        for (Message s : v.messages != null ? v.messages : new Message[0]) {
            result.add(s.message);
        }
        return result;
    }

    @Override
    public Messages marshal(List<String> v) throws Exception {
        ArrayList<Message> messages = new ArrayList<>();
        for (String s : v) {
            messages.add(new Message(s));
        }

        // Order is kept. An empty list gives an empty array.
        return new Messages(messages.toArray(new Message[messages.size()]));
    }

    @XmlRootElement(name = "Messages")
    public static class Messages {
        /**
         * Array items are written as repeated Messages elements, each wrapping a Message element
         * that holds the text.
         */
        @XmlElement(name = "Messages")
        Message[] messages;

        public Messages() {
        }

        public Messages(Message[] messages) {
            this.messages = messages;
        }
    }

    @XmlRootElement(name = "Message")
    public static class Message {
        @XmlElement(name = "Message")
        public String message;

        public Message() {
        }

        public Message(String message) {
            this.message = message;
        }
    }
}
