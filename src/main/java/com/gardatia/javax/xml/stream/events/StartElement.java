package com.gardatia.javax.xml.stream.events;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

import java.util.Iterator;

/**
 *
 * <p>The StartElement interface provides access to information about
 * start elements.  A StartElement is reported for each Start tag
 * in the document</p>
 * <p>The XMLStreamReader contains an next() and isStartElement() method to
 * enable control flow by subtype.  This event interface
 * can be used to efficiently process the
 * XML stream, reporting a StartElement by it's localName.</p>
 * <p>All elements that are not empty will report a corresponding EndElement
 * event.</p>
 * <p>Namespace information is available immediately.  Namespace Attributes
 * are not reported in the list of attributes, but are reported separately.</p>
 */
public interface StartElement extends XMLEvent {

  /**
   * Returns the qualified name of this event
   */
  QName getName();

  /**
   * Returns an Iterator of non namespace
   * attributes declared on this START_ELEMENT,
   * may contain DTD default and fixed attributes
   *
   * @return an readonly Iterator of non-namespace attributes
   * or an empty Iterator
   */
  Iterator getAttributes();

  /**
   * Returns an Iterator of namespaces declared on this
   * element.  This Iterator does not contain previously
   * declared namespaces. An element with out namespaces will return
   * a zero size Iterator. An Namespace object is returned
   * in order to encapsulate the possible information: the prefix and the URI
   *
   * @return an Iterator of namespaces
   */
  Iterator getNamespaces();

  /**
   * Random access to the attributes list
   *
   * @param name the QName of the attribute
   * @return the attribute if specified or null otherwise
   */
  Attribute getAttributeByName(QName name);

  /**
   * Gets the namespace context in scope at this element. It holds the bindings inherited from
   * enclosing elements as well as those declared here, unlike getNamespaces(), which lists only
   * this element's own declarations. Use it to resolve prefixes found inside attribute values or
   * text.
   */
  NamespaceContext getNamespaceContext();

  /**
   * Gets the URI bound to a prefix in the current scope.  Used for resolving
   * QNames, e.g. in attribute values.
   *
   * @param prefix The prefix to lookup, may be null, will return the
   *               default Namespace, i.e the value of the default Namespace attribute.
   *               Use "" in order to lookup the default Namespace
   * @return the uri bound to the prefix or null
   */
  String getNamespaceURI(String prefix);

}
