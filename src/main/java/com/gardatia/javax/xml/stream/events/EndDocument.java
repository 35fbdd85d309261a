/*
 * Marks the end of a document and adds nothing beyond XMLEvent.
 */
package com.gardatia.javax.xml.stream.events;

public interface EndDocument extends XMLEvent {

}
