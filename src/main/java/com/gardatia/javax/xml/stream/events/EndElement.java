package com.gardatia.javax.xml.stream.events;

import javax.xml.namespace.QName;

import java.util.Iterator;

/**
 *
 * <p>The EndElement interface is returned via a XMLStreamReader#next() or
 * XMLEventReader#nextEvent() call.</p>
 * <p>There is no mechanism to retrieve characters</p>
 */
public interface EndElement extends XMLEvent {

  /**
   * Returns the qualified name of this event
   */
  QName getName();

  /**
   * Returns an immutable Iterator containing all
   * Namespace declarations for this EndElement.  These are
   * namespaces that are going out of scope as a result of the
   * EndElement.  Exceptions on remove()
   * until out-of-scope. Returns an empty iterator if there are no namespace
   * declarations associated with this event. Namespaces are
   * reported as attributes.
   */
  Iterator getNamespaces();

}
