// Stand-in for the repository host: mimetypes and file extensions.
package org.alfresco.service.cmr.repository;

public interface MimetypeService {

    String getExtension(String mimetype);

    String guessMimetype(String filename);
}
