/*
 * Waits in the background for an upstream error page to clear and then pushes fresh notifications.
 * On NotEmptyErrorPageEvent it starts a thread that loads the stored upstream links, sets the
 * avid:issue entry aside, and polls that entry's address every 30 s until the page reads empty or
 * cannot be fetched. It then publishes two SendMessageEvents: a URI update listing the other links
 * with a success code, and a token update carrying the null token with error code "1".
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.exceptions.SocketNotificationError;
import com.dratetro.fncservice.common.serialization.XmlClassSerializer;
import com.dratetro.fncservice.common.websocket.BasicSocketNotification;
import com.dratetro.fncservice.common.websocket.NotificationError;
import com.dratetro.fncservice.common.websocket.UpstreamLinks;
import com.dratetro.fncservice.common.websocket.UpstreamLinksCollection;
import com.dratetro.fncservice.common.websocket.UpstreamLinksContent;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.fncservice.event.SendMessageEvent;
import com.dratetro.fncservice.event.publisher.EventPublisher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Repository;

/**
 * ON SEEING ERROR PAGE EVENT
 */
@Repository
public class OnCheckingErrorPage implements ApplicationListener<NotEmptyErrorPageEvent> {
    public static final Logger logger = LoggerFactory.getLogger(OnCheckingErrorPage.class);

    @Autowired
    private UpstreamLinksDao upstreamLinksDao;

    @Autowired
    EventPublisher eventPublisher;

    /**
     * Get page content without cookies from server
     *
     * @param address address of web-page
     * @return page content
     */
    public static String getPageContentWithoutCookies(final String address) {
        // Any failure, from a malformed address to a refused connection, is logged as a warning
        // and yields null instead of an exception.
        try {
            final URL url = new URL(address);
            final URLConnection con = url.openConnection();
            Reader reader = new InputStreamReader(con.getInputStream());
            try (final BufferedReader br = new BufferedReader(reader)) {

                StringBuffer xmlStringBuffer = new StringBuffer();

                String line = "";
                // readLine drops line terminators, so the lines are joined with no separator
                // between them.
                while ((line = br.readLine()) != null) {
                    xmlStringBuffer.append(line);
                }

                return xmlStringBuffer.toString();
            }

        } catch (final Exception e) {
            logger.warn("Error page endpoint doesn't exists");
            return null;
        }
    }

    /**
     * check page for empty return false and return true otherwise
     *
     * @param address address of web-page
     * @return check result
     */
    public static boolean checkPageForNotEmpty(final String address) {
        // True only for a non-null, non-empty body; a page that cannot be fetched counts as empty,
        // which also ends the polling loop below.
        String content = getPageContentWithoutCookies(address);

        if (content != null)
            return !(content.length() == 0);
        else
            return false;
    }

    @Override
    public void onApplicationEvent(final NotEmptyErrorPageEvent event) {
        String message = (String) event.getData();

        // Seconds between polls; the sleep below multiplies by 1000 to get 30000 ms.
        int interval = 30;

        // Each event starts its own thread, so the listener returns at once and several events
        // produce several independent pollers.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    UpstreamLinksEntity issueEtity = null;
                    Collection<UpstreamLinksEntity> upstreamLinksEntityCollection = upstreamLinksDao.findAll();
                    Collection<UpstreamLinks> upstreamLinksCollection = new ArrayList<>();
                    for (UpstreamLinksEntity upstreamLinksEntity : upstreamLinksEntityCollection) {
                        UpstreamLinks upstreamLinks = new UpstreamLinks();
                        upstreamLinks.setName(upstreamLinksEntity.getServiceName());
                        upstreamLinks.setValue(upstreamLinksEntity.getAddress());
                        // The avid:issue entry is held back for polling and left out of the
                        // published list; if several entries have that name, the last one wins. A
                        // null service name throws here and ends the thread through the catch.
                        if (upstreamLinksEntity.getServiceName().equals("avid:issue"))
                            issueEtity = upstreamLinksEntity;
                        else
                            upstreamLinksCollection.add(upstreamLinks);
                    }
                    // poll the issue page until it becomes empty
                    do {
                        // The sleep comes before each check, so at least 30 s pass before anything
                        // is sent. Example: a page with content at the first two checks and empty
                        // at the third sends after about 90 s. Without an avid:issue entry the
                        // thread returns after the first sleep and sends nothing.
                        Thread.sleep(interval * 1000);
                        if (issueEtity == null)
                            return;
                    } while (checkPageForNotEmpty(issueEtity.getAddress()));

                    String notificationServiceURIsXmlToSend = "";
                    BasicSocketNotification<UpstreamLinksContent> upstreamLinksNotification = null;

                    NotificationError error = new NotificationError();

                    error.setErrorCode(Integer.toString(SocketNotificationError.SUCCESS.getErrorCode()));

                    UpstreamLinksCollection collection = new UpstreamLinksCollection();

                    collection.setUpstreamLinksCollection(upstreamLinksCollection);

                    UpstreamLinksContent data = new UpstreamLinksContent();
                    data.setData(collection);

                    upstreamLinksNotification =
                            BasicSocketNotification.createNotification(
                                    "uri",
                                    "avid.uri.update",
                                    data);
                    upstreamLinksNotification.addError(error);
                    notificationServiceURIsXmlToSend = XmlClassSerializer.getXmlStringByClass(upstreamLinksNotification);
                    // The XML is published with the same type and subject strings used to build
                    // the notification.
                    eventPublisher.publishEvent(SendMessageEvent.class, notificationServiceURIsXmlToSend,
                            "uri", "avid.uri.update");
                    NotificationError err = new NotificationError();
                    Token nullToken = Account.getNullToken();
                    BasicSocketNotification<Token> tokenNotification =
                            BasicSocketNotification.createNotification(
                                    "token",
                                    "avid.token.update",
                                    nullToken);
                    // Error code "1" with this description tells receivers the token is empty,
                    // alongside the null token from Account.
                    err.setErrorCode("1");
                    err.setErrorDescription("Token is empty or invalidate");
                    tokenNotification.addError(err);
                    String notificationXmlToSend = XmlClassSerializer.getXmlStringByClass(tokenNotification);
                    eventPublisher.publishEvent(SendMessageEvent.class, notificationXmlToSend,
                            "token", "avid.token.update");
                } catch (Exception e) {
                    // An interrupt during the sleep also ends up here, so the thread stops with a
                    // log entry; a failure after the URI update still leaves that update
                    // published.
                    ExceptionLogger.logError(logger, e);
                }

            }
        }).start();


    }

}
