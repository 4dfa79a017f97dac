/*
 * Prints numbered steps to standard output for each Event2, tagged with the event's simple class
 * name.
 */
package com.dratetro.fncservice.event.handler;

import com.dratetro.fncservice.event.Event2;

import org.springframework.context.ApplicationListener;

public class Event2Handler implements ApplicationListener<Event2> {

    @Override
    public void onApplicationEvent(Event2 event) {
        // 100 steps × 100 ms is about 10 s per event. An interrupt ends the steps.
        for (int i=0;i<100; i++) {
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
