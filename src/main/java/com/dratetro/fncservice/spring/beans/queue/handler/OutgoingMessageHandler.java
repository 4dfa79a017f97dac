/*
 * Sends outgoing text over the web socket endpoint through a queue that one background thread
 * drains. At startup it registers itself with the send-message event handler, so text given to
 * sendMessage is wrapped in a MessageBox flagged for encryption and pushed onto the
 * "outgoingQueue" bean. The thread pulls each box in order, enciphers flagged ones and prefixes
 * them with "<Encrypted>", and sends unflagged ones unchanged.
 */
package com.dratetro.fncservice.spring.beans.queue.handler;

import com.dratetro.fncservice.MessageBox;
import com.dratetro.fncservice.common.exceptions.KeyIsNotGeneratedException;
import com.dratetro.fncservice.common.service.CipherService;
import com.dratetro.fncservice.common.websocket.OutgoingMessageInterface;
import com.dratetro.fncservice.event.handler.OnSendMessageBySocket;
import com.dratetro.fncservice.service.impl.Base64;
import com.dratetro.fncservice.spring.beans.queue.Queue;
import com.dratetro.fncservice.websocket.endpoint.FncWebSocketEndpoint;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OutgoingMessageHandler implements OutgoingMessageInterface{

	@Resource(name = "outgoingQueue")
	private Queue<MessageBox> outgoingQueueImpl;

	@Autowired
	private FncWebSocketEndpoint fncWebSocketEndpoint;

	@Autowired
	OnSendMessageBySocket onSendMessageBySocket;

	@Autowired
	private CipherService cipherService;
	
	@PostConstruct
	public void init() {
		// @PostConstruct runs after injection, so the queue, endpoint and cipher service are set
		// before the worker thread first uses them.
		onSendMessageBySocket.setOutgoingMessageInterface(this);
		new Thread(new MessageHandlerThread()).start();

	}

	private class MessageHandlerThread implements Runnable {

		@Override
		public void run() {
			while (true) {
				MessageBox messageBox = outgoingQueueImpl.pull();
				// If no key has been generated yet, a Base64-encoded notification is sent in place
				// of the ciphertext, still carrying the "<Encrypted>" prefix.
				if (messageBox.isEncryptionRequired()) {
					String messageForSend = null;
					try {
						messageForSend = cipherService.encipherMessage(messageBox.getMessage());
					} catch (KeyIsNotGeneratedException e) {
						String message = "<Notification>Key is not generated</Notification>";  
						byte[] bytes = message.getBytes();
						messageForSend = Base64.encode(bytes);
					}
					fncWebSocketEndpoint.sendMessage("<Encrypted>" + messageForSend);
				} else {
					fncWebSocketEndpoint.sendMessage(messageBox.getMessage());
				}
			}
		}
	}

	@Override
	public void sendMessage(String message) {
		MessageBox messageBox = new MessageBox(message, true);
		outgoingQueueImpl.push(messageBox);
	}
}
