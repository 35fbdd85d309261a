package com.gardatia.javax.xml.stream.events;

/**
 * The base of every event interface in this package.
 */
public interface XMLEvent {
}
