/*
 * Base for the application's Spring events: the source goes to ApplicationEvent, while a payload,
 * a notification type and a subject are set afterwards through setters. toString gives only the
 * concrete class's simple name, which the step-printing handlers put in their output.
 */
package com.dratetro.fncservice.event;

import org.springframework.context.ApplicationEvent;

public abstract class AbstractApplicationEvent<T> extends ApplicationEvent {
    private T data;
    private String notificationType;
    private String notificationSubject;

    public AbstractApplicationEvent(Object source) {
        super(source);
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationSubject(String notificationSubject) {
        this.notificationSubject = notificationSubject;
    }

    public String getNotificationSubject() {
        return notificationSubject;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
