package com.gardatia.javax.xml.stream;

/**
 * Thrown for a streaming error.
 */
public class XMLStreamException extends Exception {
}
