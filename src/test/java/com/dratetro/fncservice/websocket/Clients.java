package com.dratetro.fncservice.websocket;

import com.dratetro.fncservice.websocket.Program.FncClient;

import java.lang.reflect.Field;

/** Test support for SessionIT. */
final class Clients {

	private Clients() {
	}

	/**
	 * Program.connect can return before the client's onOpen has run (the Tyrus 1.0 client releases
	 * connectToServer on the handshake response, before it opens the session); this waits for it.
	 */
	static FncClient connect(Program program, String path) throws Exception {
		FncClient client = program.connect(path);
		Field session = FncClient.class.getDeclaredField("session");
		session.setAccessible(true);
		Program.waitFor(() -> session.get(client) != null, 10);
		return client;
	}
}
