/*
 * Implements SocketService but declares no members of its own.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.service.SocketService;

public class SocketServiceImpl implements SocketService
{
}
