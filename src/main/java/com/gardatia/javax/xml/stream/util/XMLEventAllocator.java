package com.gardatia.javax.xml.stream.util;

import com.gardatia.javax.xml.stream.XMLStreamException;
import com.gardatia.javax.xml.stream.XMLStreamReader;
import com.gardatia.javax.xml.stream.events.XMLEvent;

/**
 *
 * The interface used to specify how XMLStreamReader events
 * are mapped to XMLEvents.  This interface can not be implemented
 * directly on the implementing class, it represents a snapshot of a class.
 * <p/>
 * By creating an XMLEventAllocator, instances of this interface can be changed/configured
 * independently of the reader*
 *
 * @see #newInstance()
 */
public interface XMLEventAllocator {

  /**
   * Create a new instance of the XMLEventAllocator
   * <p/>
   * this method will just return itself
   * if called again
   *
   * @return this instance of the XMLEventAllocator
   */
  XMLEventAllocator newInstance();

  /**
   * Allocates an XMLEvent from the mapping of a peek of the next item in the XMLStreamReader
   * does NOT advance the cursor
   * Resulting event must be immutable.
   *
   * @return a mapped XMLEvent or null if no mapping
   *         or there are no interesting events.  The resulting mapping is not cached.
   * @throws XMLStreamException if there is a streaming error and
   *                            processing is required to continue
   */
  XMLEvent allocate(XMLStreamReader reader) throws XMLStreamException;

  /**
   * Allocates XMLEvent's from the XMLStreamReader using the current
   * reader event type.  This method will advance the XMLStreamReader if the
   * current state of the XMLStreamReader is not an interesting event.
   * <p/>
   * When used by an implementation of XMLEventReader the XMLEventReader ensures that it's
   * current event is interesting.
   *
   * @param reader the reader the mapper is reading from
   * @throws XMLStreamException if there is a fatal error detecting the
   *                            current state
   */
  void allocate(XMLStreamReader reader, XMLEventConsumer consumer) throws XMLStreamException;
}
