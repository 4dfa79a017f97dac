/*
 * Standalone entry point that only prints a scheduler-run marker to standard output.
 */
package com.dratetro.fncservice.scheduler;

public class ScheduleRun {
	public static void main(String[] args){
        System.out.println("SCHEDULER RUN");
    }
}
