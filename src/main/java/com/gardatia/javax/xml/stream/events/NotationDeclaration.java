package com.gardatia.javax.xml.stream.events;

/**
 *
 * The interface used to report notations.
 */
public interface NotationDeclaration extends XMLEvent {

  /**
   * @return the system ID or null if it is not defined
   */
  String getSystemId();

  /**
   * @return the public ID or null if it is not defined
   */
  String getPublicId();

  /**
   * @return the notation name
   */
  String getName();
} /*  end of NotationDeclaration */
