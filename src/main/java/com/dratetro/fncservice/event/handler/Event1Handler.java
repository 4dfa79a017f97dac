/*
 * Listens to every AbstractApplicationEvent, subclasses included, and prints 5000 numbered steps
 * 100 ms apart, about 500 s per event.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.AbstractApplicationEvent;

import org.springframework.context.ApplicationListener;

public class Event1Handler implements ApplicationListener<AbstractApplicationEvent> {

    @Override
    public void onApplicationEvent(AbstractApplicationEvent event) {
        for (int i=0;i<5000; i++) {
            System.out.println(event.toString() + " executing step " + i);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restoring the interrupt flag lets callers still see the interruption that the
                // catch cleared.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
