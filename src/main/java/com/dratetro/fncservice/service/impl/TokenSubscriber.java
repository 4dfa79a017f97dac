/*
 * Wraps a websocket session and sends notifications to it as JSON text built with Gson.
 * TokenNotifier holds one of these per product and calls notify when it pushes a message.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

import javax.websocket.Session;

import org.springframework.stereotype.Component;

@Component
public class TokenSubscriber
{

    private int id;
    private String name;
    private Session session;
    private Gson gson = new Gson();

    public void setSession( Session session )
    {
        this.session = session;
    }

    public Session getSession()
    {
        return session;
    }

    /**
     * Serializes with a TypeToken for BasicSocketNotification<T>; because T is erased, the token
     * cannot name the payload's concrete type. A JsonSyntaxException ends the call without sending
     * anything. Any other failure, including a null session or a failed send, is printed and
     * swallowed, so callers never see an exception.
     */
    public <T> void notify( BasicSocketNotification<T> message )
    {
        try
        {
            String jsonToSend;
            try
            {
                final Type authorizationMessageType = new TypeToken<BasicSocketNotification<T>>()
                {
                }.getType();
                jsonToSend = gson.toJson( message, authorizationMessageType );
            }
            catch ( JsonSyntaxException e )
            {
                return;
            }

            session.getBasicRemote().sendText( jsonToSend );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }
}
