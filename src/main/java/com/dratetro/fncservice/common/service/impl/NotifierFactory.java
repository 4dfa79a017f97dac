/*
 * Creates one shared TokenNotifier on the first createNotifier call and returns that same instance
 * on every later call, unless the public field is reassigned.
 */
package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.service.impl.TokenNotifier;

public class NotifierFactory {
	public static TokenNotifier tokenNotifier;

	public static TokenNotifier createNotifier() {
		if (tokenNotifier == null) {
			tokenNotifier = new TokenNotifier();
		}

		return tokenNotifier;
	}
}
