/*
 * Holds a shared port number that starts as null and the name of the AppManagerPort property;
 * stopServer does nothing.
 */
package com.dratetro.jettyservice;

public class JettyStarter {

    public static Integer portNumber = null;
    public static final String appManagerPortProperty = "AppManagerPort";

    public static void stopServer() {
    }


}
