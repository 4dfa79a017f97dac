/*
 * A service class that declares no fields or methods.
 */
package com.dratetro.fncservice.service;

public class UserService {

}
