package com.gardatia.javax.xml.stream.events;

/**
 *
 * This interface defines the EventType reported for processing instructions
 * <p>There is no mechanism for retrieving parts of the instruction</p>
 * <p>Can be generated for XML declaration in Document Prolog</p>
 */
public interface ProcessingInstruction extends XMLEvent {

  /**
   * The PI target
   *
   * @return the target
   */
  String getTarget();

  /**
   * @return the data section of the PI
   */
  String getData();
}
