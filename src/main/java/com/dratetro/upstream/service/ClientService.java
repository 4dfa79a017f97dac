package com.dratetro.upstream.service;

public interface ClientService {

}
