/*
 * Resolves a relative path into a JAX-RS WebTarget for outgoing HTTP calls.
 */
package com.dratetro.upstream.service;

import javax.ws.rs.client.WebTarget;

public interface ClientService {

	WebTarget getRelativeWebTarget(String relativePath);
}
