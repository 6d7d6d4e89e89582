// Stand-in for the repository host: imports nodes from the XML view format.
package org.alfresco.service.cmr.view;

import java.io.Reader;

public interface ImporterService {

    void importView(Reader viewReader, Location location, ImporterBinding binding, ImporterProgress progress);
}
