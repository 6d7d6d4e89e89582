// Stand-in for the repository host: an aspect of the data dictionary.
package org.alfresco.service.cmr.dictionary;

public interface AspectDefinition extends ClassDefinition {
}
