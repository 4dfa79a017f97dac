/*
 * Contract for a queue of payloads: push adds, pull removes, peek inspects.
 */
package com.dratetro.fncservice.spring.beans.queue;

public interface Queue<T> {

	void push(T payload);
	
	T pull();
	
	T peek();
	
}
