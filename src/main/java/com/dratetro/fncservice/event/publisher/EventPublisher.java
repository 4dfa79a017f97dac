/*
 * Builds Spring application events and publishes them through the publisher the container injects
 * via ApplicationEventPublisherAware. An event is chosen either by a numeric code or by class; a
 * class is instantiated reflectively and optionally given data, a notification type and a subject.
 * Reflection failures are logged and swallowed, so a failed publish raises nothing to the caller
 * and the event is simply not sent. publishError routes through the four-argument overload with a
 * fixed error type and subject.
 */
package com.dratetro.fncservice.event.publisher;

import com.dratetro.fncservice.event.AbstractApplicationEvent;
import com.dratetro.fncservice.event.Event1;
import com.dratetro.fncservice.event.Event2;
import com.dratetro.fncservice.event.Event3;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

@Component
public class EventPublisher implements ApplicationEventPublisherAware {

    public static final Logger logger = LoggerFactory.getLogger(EventPublisher.class);

    /**
     * Assigned by the container through the setter below; every publish method depends on it being
     * set.
     */
    private ApplicationEventPublisher publisher;

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.publisher = applicationEventPublisher;
    }

    /**
     * Maps 1 to Event1, 2 to Event2 and any other value, including 0 or negatives, to Event3, with
     * this publisher as the event source.
     */
    public void publishEvent(int i) {

        AbstractApplicationEvent event;

        switch (i) {
        case 1:
            event = new Event1(this);
            break;
        case 2:
            event = new Event2(this);
            break;
        default:
            event = new Event3(this);
        }
        publisher.publishEvent(event);
    }

    /**
     * Although declared to throw Exception, the overload it calls catches the reflective
     * exceptions itself.
     */
    public void publishError(Class<? extends AbstractApplicationEvent> eventType, String notificationXmlToSend)
            throws Exception {
        publishEvent(eventType, notificationXmlToSend, "appmanager_error",
                "avid.appmanager.error");
    }

    public void publishEvent(Class<? extends AbstractApplicationEvent> eventType) {
        publishEvent(eventType, null);
    }

    /**
     * The event class needs a public constructor taking a single Object, which receives this
     * publisher as source; a class without one is logged and not published. A null data argument
     * leaves the event's data unset.
     */
    public void publishEvent(Class<? extends AbstractApplicationEvent> eventType, Object data) {
        Constructor<? extends AbstractApplicationEvent> constructor;
        try {
            constructor = eventType.getConstructor(Object.class);
            AbstractApplicationEvent abstractApplicationEvent = constructor.newInstance(this);
            if (null != data) {
                abstractApplicationEvent.setData(data);
            }
            publisher.publishEvent(abstractApplicationEvent);
        } catch (NoSuchMethodException e) {
            logger.error("Can't publish event", e);
        } catch (InvocationTargetException e) {
            logger.error("Can't publish event", e);
        } catch (InstantiationException e) {
            logger.error("Can't publish event", e);
        } catch (IllegalAccessException e) {
            logger.error("Can't publish event", e);
        }
    }

    /**
     * Works like the two-argument form but also sets the notification type and subject; each null
     * argument leaves the matching field at the event's own default.
     */
    public void publishEvent(Class<? extends AbstractApplicationEvent> eventType, Object data,
            String notificationType, String notificationSubject) {
        Constructor<? extends AbstractApplicationEvent> constructor;
        try {
            constructor = eventType.getConstructor(Object.class);
            AbstractApplicationEvent abstractApplicationEvent = constructor.newInstance(this);
            if (null != data) {
                abstractApplicationEvent.setData(data);
            }
            if (null != notificationType) {
                abstractApplicationEvent.setNotificationType(notificationType);
            }
            if (null != notificationSubject) {
                abstractApplicationEvent.setNotificationSubject(notificationSubject);
            }
            publisher.publishEvent(abstractApplicationEvent);
        } catch (NoSuchMethodException e) {
            logger.error("Can't publish event", e);
        } catch (InvocationTargetException e) {
            logger.error("Can't publish event", e);
        } catch (InstantiationException e) {
            logger.error("Can't publish event", e);
        } catch (IllegalAccessException e) {
            logger.error("Can't publish event", e);
        }
    }

}
