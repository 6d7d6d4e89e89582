// Stand-in for the repository host: reads the content of a node property.
package org.alfresco.service.cmr.repository;

import java.io.InputStream;

public interface ContentReader {

    boolean exists();

    String getContentString();

    InputStream getContentInputStream();

    String getContentUrl();

    String getMimetype();

    String getEncoding();

    long getSize();

    ContentData getContentData();
}
