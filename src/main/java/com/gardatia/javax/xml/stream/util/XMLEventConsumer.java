package com.gardatia.javax.xml.stream.util;

import com.gardatia.javax.xml.stream.XMLStreamException;
import com.gardatia.javax.xml.stream.events.XMLEvent;

/**
 * The required client implemented consumer of the output of a XMLEventAllocator
 * implementation
 */
public interface XMLEventConsumer {
	/**
	 * Add an event to this object
	 *
	 */
	public void add(XMLEvent event) throws XMLStreamException;
}
