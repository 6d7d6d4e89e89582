// Stand-in for the repository host: cache of content read during an import.
package org.alfresco.service.cmr.view;

public interface ImporterContentCache {
}
