// Stand-in for the repository host: a type of the data dictionary.
package org.alfresco.service.cmr.dictionary;

public interface TypeDefinition extends ClassDefinition {
}
