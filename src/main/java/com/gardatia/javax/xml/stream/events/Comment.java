package com.gardatia.javax.xml.stream.events;

/**
 *
 * <p>The Comment interface provides access to XML comments</p>
 */
public interface Comment extends XMLEvent {

  /**
   * @return the content of the comment
   */
  String getText();
}
