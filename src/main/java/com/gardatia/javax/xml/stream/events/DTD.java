package com.gardatia.javax.xml.stream.events;

import java.util.List;

/**
 *
 * A DTD event is generated when a document  type declaration is
 * encountered.  It contains a non-interpreted set of declarations and
 * entities for the document.
 */

public interface DTD extends XMLEvent {
    /**
     * Returns the Document Type Declaration (internal subset) as a string.
     * <p/>
     * If the DTD location is a set of parameters and/or declarations, it is
     * up to the application to use the supplied location to resolve the
     * parameters into a document.
     *
     * @return A string representation of the DTD
     */
    public String getDocumentTypeDeclaration();

    /**
     * An implementation may return a representation of an interpreted version
     * of the DTD if it wishes. This method may do any combination of
     * synchronously processing the DTD, asynchronously updating the DTD or
     * doing nothing.
     *
     * @return An implementation dependent representation of an interpreted
     *         DTD, may return null, if an interpreted DTD is not available
     */
    public Object getProcessedDTD();

    /**
     * Returns a Java List of Notation objects that were declared in the DTD.
     * If the DTD was not fully processed, may return null.
     *
     * @return An unordered List containing the notations, may return null,
     *         if the notations are not available
     */
    public List getNotations();

    /**
     * Returns a Java List of EntityDeclaration objects that were declared
     * in the DTD.
     * If the DTD was not fully processed, may return null.
     *
     * @return An unordered List containing the entities, may return null,
     *         if the entities are not available
     */
    public List getEntities();

}
