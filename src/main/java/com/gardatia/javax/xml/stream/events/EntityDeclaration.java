package com.gardatia.javax.xml.stream.events;

/**
 * An entity declared in a DTD, as returned by EntityReference.getDeclaration.
 */
public interface EntityDeclaration extends XMLEvent {
}
