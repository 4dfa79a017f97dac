package com.dratetro.fncservice.common.websocket;

/**
 * A notification with a plain string payload that reports a zero (empty) token.
 */
public class TokenZeroError extends BasicSocketNotification<String> {
}
