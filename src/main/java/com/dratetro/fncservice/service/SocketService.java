/*
 * Declares a service contract that has no methods.
 */
package com.dratetro.fncservice.service;

public interface SocketService {

}
