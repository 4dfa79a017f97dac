/*
 * Adds the errors properties file from the classpath to the Spring Environment, then reads values
 * by plain name or by error code.
 */
package com.dratetro.fncservice.common.service.impl;

import com.dratetro.fncservice.common.exceptions.ErrorCodes;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@PropertySource(value = "classpath:com/dratetro/fncservice/exceptions/errors.properties")
@Component
public class PropertiesHolder {
    @Autowired
    private Environment env;

    public String getProperty(String propertyName) {
        // Environment.getProperty returns null when no property source holds the key.
        return env.getProperty(propertyName);
    }

    public String getProperty(ErrorCodes errorCode) {
        // The key is whatever errorCode.toString() returns, so that text must match a key in the
        // properties file for a value to come back.
        return env.getProperty(errorCode.toString());
    }

    /**
     * Lets an Environment be supplied without autowiring.
     */
    public void setEnvironment(Environment environment) {
        this.env = environment;
    }

}
