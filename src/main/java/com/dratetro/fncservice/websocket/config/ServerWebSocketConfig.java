/*
 * Registers the two programmatic WebSocket endpoints with the container, each built with default
 * settings through ServerEndpointConfig.Builder: FncWebSocketEndpoint at /context/fnc and
 * SsoWebSocketEndpoint at the root path.
 */
package com.dratetro.fncservice.websocket.config;

import com.dratetro.fncservice.websocket.endpoint.FncWebSocketEndpoint;
import com.dratetro.fncservice.websocket.endpoint.SsoWebSocketEndpoint;

import java.util.HashSet;
import java.util.Set;

import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

public class ServerWebSocketConfig implements ServerApplicationConfig {

    @Override
    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
        ServerEndpointConfig fncServerEndpointConfig;
        fncServerEndpointConfig = ServerEndpointConfig.Builder.create(FncWebSocketEndpoint.class,
            "/context/fnc").build();
        ServerEndpointConfig ssoServerEndpointConfig;
        ssoServerEndpointConfig = ServerEndpointConfig.Builder.create(SsoWebSocketEndpoint.class,
            "/").build();
        Set<ServerEndpointConfig> configs = new HashSet<>();
        configs.add(fncServerEndpointConfig);
        configs.add(ssoServerEndpointConfig);
        return configs;
    }

    @Override
    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
        return null;
    }
}
