package com.gardatia.javax.xml.stream.events;

/**
 *
 * EntityReference generated for a reference to an internal
 * or external general parsed entity.
 * <p/>
 * Returns the entity declaration similar to how Attrubyes and Namespaces
 * are associated with StartElements.
 */
public interface EntityReference extends XMLEvent {

    /**
     * Gets the name of the entity that was referenced. That is the 'FOO' of &FOO;
     *
     * @return the name of the entity
     */
    public String getName();

    /**
     * Gets the declaration of the referenced entity, linked to the reference the way attributes
     * are linked to a StartElement.
     */
    public EntityDeclaration getDeclaration();
}
