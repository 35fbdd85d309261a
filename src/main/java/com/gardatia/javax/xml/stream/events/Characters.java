package com.gardatia.javax.xml.stream.events;

/**
 *
 * <p>The Characters interface provides access to untyped
 * character data</p>
 * 
 * <p>
 * 	This must also handle SPACE events: Characters isWhiteSpace
 * 		- this is an ignorableSpace</p>
 * 
 * You cannot assume that a whitespace string is maximal in length.
 * <p>
 * If this is an CDATA then this is reported as a CDATA event</p>
 * <p>
 *  Note that while XMLStreamWriter has separate methods for writing
 * 	characters and whitespace this information is not available from
 * 		the XMLStreamReader so the Characters event needs to be able
 * 		to carry general character data and return that it is whitespace</p>
 * 	<p>
 * 		Need to differentiate ignoreable whitespace from whitespace</p>
 */
public interface Characters extends XMLEvent {

  /**
   * @return the characters
   */
  String getData();

  /**
   * @return true if this is just white space,
   * this always returns false if this was reported as an
   * ignoreable space
   */
  boolean isWhiteSpace();

  /**
   * If the unparsed character is an ignorableSpace
   * then this method returns true.  It can be used
   * to optimize whitespace processing. Once can assume that contiguous
   * characters will be reported as events of type ignorableSpace.
   */
  boolean isIgnorableWhiteSpace();

  /**
   * If this event is CDATA this method will return true.
   * CDATA is reported as an event type one of, CDATA, CHAR,
   * ENTITY_REF, SPACE
   *
   * @return true if is a CDATA
   */
  boolean isCData();
}
