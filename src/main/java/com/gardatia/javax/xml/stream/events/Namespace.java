package com.gardatia.javax.xml.stream.events;

/**
 * <p>This interface describes a namespace.  Namespaces can appear
 * as NMSPC items on the stack, and on Attributes and StartElements</p>
 */
public interface Namespace extends Attribute {

  /**
   * Returns the prefix that was bound to the namespace, the prefix is related to the value
   * instance, and is not related to the namespace URI
   *
   * @return null if this is the default namespace for the
   * element, non-null if is a namespace declaration in which
   * case this returns the prefix defined for the namespace
   * declaration, xml is allowed as a prefix.
   */
  String getPrefix();

  /**
   * @return the namespace URI bound to the prefix
   */
  String getNamespaceURI();

  /**
   * Returns whether this is a default namespace.  A creator
   * of an {@link Namespace} may declare it as a default namespace
   * if its prefix is the empty String.
   * In general, validation of an XML stream provides
   * this information and the application should
   * not try to calculate it unless it knows what it is doing
   *
   * @return whether this namespace is a default namespace
   */
  boolean isDefaultNamespaceDeclaration();
}
