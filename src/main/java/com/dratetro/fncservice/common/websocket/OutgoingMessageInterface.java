/*
 * One-method contract taking an outgoing message already rendered as a string.
 */
package com.dratetro.fncservice.common.websocket;

public interface OutgoingMessageInterface {
	
	public void sendMessage(String outgoingMessage);

}
