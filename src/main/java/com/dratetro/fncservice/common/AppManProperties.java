package com.dratetro.fncservice.common;

import java.util.Properties;

/**
 * Properties of the AppManager configuration file.
 */
public class AppManProperties extends Properties {
}
