/*
 * Keeps at most one websocket subscriber per product name and pushes notifications to them. When a
 * subscriber arrives with a session different from the one already held for that product, the old
 * session is closed and the old subscriber replaced; a subscriber with the same session simply
 * replaces the entry. The lookup methods accept a session only if it is the one registered for the
 * product. The backing HashMap is not synchronized in this class.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.websocket.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenNotifier
{
    public static final Logger LOGGER = LoggerFactory.getLogger( TokenNotifier.class );
    /**
     * Product name to its single current subscriber.
     */
    private Map<String, TokenSubscriber> tokenSubscribers;

    public TokenNotifier ()
    {
        tokenSubscribers = new HashMap<String, TokenSubscriber>();
    }

    /**
     * Null or empty names and subscribers without a session are logged and ignored. The subscriber
     * itself must be non-null, since its session is read before any other check.
     */
    public void addTokenSubscriberForProduct( TokenSubscriber tokenSubscriber, String productName )
    {
        if ( productName == null || productName.isEmpty() || tokenSubscriber.getSession() == null )
        {
            LOGGER.error( "Null/empty argument in TokenNotifier.addTokenSubscriberForProduct" );

            return;
        }

        if ( tokenSubscribers.containsKey( productName ) )
        {
            final TokenSubscriber existingSubscriber = tokenSubscribers.get( productName );

            // A different session means a new connection for the product, so the old session is
            // closed to leave one live connection. A close failure is only logged, and the old
            // entry is still removed and the new one stored.
            if ( !tokenSubscriber.getSession().equals( existingSubscriber.getSession() ) )
            {
                try
                {
                    existingSubscriber.getSession().close();
                }
                catch ( IOException e )
                {
                    ExceptionLogger.logError( LOGGER, e,
                            "[WEBSOCKET] Exception occured during closing of websocket session" );
                }

                removeTokenSubscriberForProduct( productName );
            }
        }

        tokenSubscribers.put( productName, tokenSubscriber );
    }

    public void removeTokenSubscriberForProduct( String productName )
    {
        tokenSubscribers.remove( productName );
    }

    /**
     * Each subscriber's notify catches its own exceptions, so one failed send does not stop the
     * loop from reaching the others.
     */
    public <T> void notifyAllSubscribes( BasicSocketNotification<T> message )
    {
        for ( TokenSubscriber tokenSubscriber : tokenSubscribers.values() )
        {
            tokenSubscriber.notify( message );
        }
    }

    public <T> void notifySubscriberWithProductName( BasicSocketNotification<T> message, String productName )
    {
        if ( tokenSubscribers.containsKey( productName ) )
        {
            final TokenSubscriber tokenSubscriber = tokenSubscribers.get( productName );

            if ( tokenSubscriber != null )
            {
                tokenSubscriber.notify( message );
            }
        }
    }

    /**
     * True only when the registered subscriber's session equals the given one. For example, with
     * session A registered for "x", asking with session B returns false.
     */
    public boolean isTokenSubscriberExists( String productName, Session session )
    {
        boolean clientApplicationAuthenticated = false;

        if ( productName == null || productName.isEmpty() || session == null )
        {
            LOGGER.error( "Null/empty argument in TokenNotifier.isClientApplicationAuthenticated" );

            return false;
        }

        if ( tokenSubscribers.containsKey( productName ) )
        {
            final TokenSubscriber existingTokenSubscriber = tokenSubscribers.get( productName );

            // Check if session with provided productName is correct
            if ( existingTokenSubscriber != null && session.equals( existingTokenSubscriber.getSession() ) )
            {
                // Token subscriber exists for current socket session
                clientApplicationAuthenticated = true;
            }
        }

        return clientApplicationAuthenticated;
    }

    /**
     * Applies the same session match as isTokenSubscriberExists but returns the subscriber, or
     * null on bad arguments, an unknown name or a session mismatch.
     */
    public TokenSubscriber getTokenSubscriber( String productName, Session session )
    {
        TokenSubscriber existingTokenSubscriber = null;
        if ( productName == null || productName.isEmpty() || session == null )
        {
            LOGGER.error( "Null/empty argument in getTokenSubscriber" );

            return existingTokenSubscriber;
        }

        if ( tokenSubscribers.containsKey( productName ) )
        {
            existingTokenSubscriber = tokenSubscribers.get( productName );

            // Check if session with provided productName is correct
            if ( existingTokenSubscriber == null || !session.equals( existingTokenSubscriber.getSession() ) )
            {
                existingTokenSubscriber = null;
            }
        }

        return existingTokenSubscriber;
    }
}
