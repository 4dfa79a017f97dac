package com.dratetro.upstream.service.websocket.notification;

/**
 * Base class for the types of content in upstream notifications
 * 
 */
public class Content {

}
