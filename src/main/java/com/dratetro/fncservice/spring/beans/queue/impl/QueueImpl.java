/*
 * Unbounded first-in-first-out queue backed by a list and guarded by this object's monitor: push
 * appends and wakes all waiting threads, while pull and peek block until an element exists, then
 * pull removes the head and peek leaves it in place.
 */
package com.dratetro.fncservice.spring.beans.queue.impl;

import com.dratetro.fncservice.spring.beans.queue.Queue;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueueImpl<T> implements Queue<T> {

	private List<T> data = new ArrayList<T>();

	private static final Logger LOGGER = LoggerFactory.getLogger(QueueImpl.class);
	
	@Override
	public synchronized void push(T message) {
		data.add(message);
		notifyAll();
	}

	private synchronized void waitUntilQueueIsAvailable() {
		// The loop rechecks emptiness after each wakeup because notifyAll wakes every waiter and
		// another thread may take the element first.
		while (data.isEmpty()) {
			try {
				// while this thread is waiting, other threads can execute code within the monitor
				wait();
			} catch (InterruptedException exception) {
				LOGGER.error("Interrupted Exception: ", exception);
			}
		}
	}

	@Override
	public synchronized T pull() {
		waitUntilQueueIsAvailable();
		T message = data.get(0);
		data.remove(0);
		return message;
	}

	@Override
	public synchronized T peek() {
		waitUntilQueueIsAvailable();
		return data.get(0);
	}

}
