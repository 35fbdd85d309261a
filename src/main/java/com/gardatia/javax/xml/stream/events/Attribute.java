package com.gardatia.javax.xml.stream.events;

import javax.xml.namespace.QName;

/**
 * <p>The Attribute interface provides access to a single
 * attribute.  The class returned from XMLEvent if isAttribute is true.
 * User can navigate from the attribute to the containing StartElement.
 * Namespaces are reported using the Namespace interface. Namespace
 * prefixes are related to their URIs at the point of the
 * containing StartElement</p>
 */
public interface Attribute extends XMLEvent {

  /**
   * @return the QName for this attribute
   */
  QName getName();

  /**
   * @return the normalized value of this attribute
   */
  String getValue();

  /**
   * Gets the type of this attribute.  It will be one of the
   * following: CDATA, ENTITIES, ENTITY, ENUMERATION,
   * IDREF, IDREFS, NMTOKEN, NMTOKENS, or NOTATION
   *
   * @return the type, XML spec says if there is no DTD this
   * defaults to CDATA
   */
  String getDTDType();

  /**
   * Returns true if this attribute was specified in
   * the start element
   *
   * @return true if this attribute was specified in
   * the start element, false if this attribute was created by
   * the parser from the DTD
   */
  boolean isSpecified();
  
}
