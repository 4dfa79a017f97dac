/*
 * Declares a class with no fields or methods, holding no state.
 */
package com.dratetro.fncservice.service.impl;

public class SocketToolSingleton
{
}
