// Stand-in for the repository host: callback on import progress.
package org.alfresco.service.cmr.view;

import org.alfresco.service.cmr.repository.NodeRef;

public interface ImporterProgress {

    void nodeCreated(NodeRef nodeRef);
}
