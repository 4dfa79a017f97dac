/*
 * Builds one JAX-RS client targeting a fixed bus URL and hands out targets for paths beneath it.
 */
package com.dratetro.upstream.service.impl;

import com.dratetro.upstream.service.ClientService;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

public class ClientServiceImpl implements ClientService {
	public static final String BUS_URL = "http://172.24.18.28/";
	private WebTarget baseWebTarget;

	public ClientServiceImpl() {
		@SuppressWarnings("unused")
		ClientBuilder cliBuilder = ClientBuilder.newBuilder();
		Client client = ClientBuilder.newClient();
		baseWebTarget = client.target(BUS_URL);
	}

	@Override
	public WebTarget getRelativeWebTarget(String relativePath) {
		// path returns a new WebTarget with the segment appended, so the shared base stays
		// unchanged across calls.
		return baseWebTarget.path(relativePath);
	}
}
