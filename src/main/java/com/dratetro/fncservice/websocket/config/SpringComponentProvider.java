package com.dratetro.fncservice.websocket.config;

import com.dratetro.fncservice.websocket.endpoint.FncWebSocketEndpoint;
import com.dratetro.fncservice.websocket.endpoint.SsoWebSocketEndpoint;

import org.glassfish.tyrus.spi.ComponentProvider;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Hands Tyrus the Spring beans of the two server endpoints. Tyrus makes its own instance through
 * META-INF/services/org.glassfish.tyrus.spi.ComponentProvider; the instance Spring makes (a bean of
 * SpringConfigurator) receives the context, which is kept for all instances.
 */
public class SpringComponentProvider extends ComponentProvider implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    @Override
    public boolean isApplicable(Class<?> c) {
        return c == FncWebSocketEndpoint.class || c == SsoWebSocketEndpoint.class;
    }

    @Override
    public <T> T provideInstance(Class<T> c) {
        return applicationContext.getBean(c);
    }
}
