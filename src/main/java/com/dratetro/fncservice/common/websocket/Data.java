/*
 * Empty class with no fields or methods; it carries no state.
 */
package com.dratetro.fncservice.common.websocket;

public class Data {
}
