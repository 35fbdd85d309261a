package com.gardatia.javax.xml.stream;

/**
 * The pull reader whose current item an XMLEventAllocator maps to events.
 */
public interface XMLStreamReader {
}
