/*
 * Starts the scheduling service each time a ScheduleStartEvent is published, by handing straight
 * to the injected ScheduleBean; the handler keeps no state of its own.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.event.ScheduleStartEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SchedulerStartEventHandler implements ApplicationListener<ScheduleStartEvent> {

    @Autowired
    ScheduleBean scheduleBean;

    @Override
    public void onApplicationEvent(ScheduleStartEvent event) {
        scheduleBean.startService();
    }

}
