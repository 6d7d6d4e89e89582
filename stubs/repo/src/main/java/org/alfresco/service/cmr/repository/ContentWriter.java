// Stand-in for the repository host: writes the content of a node property.
package org.alfresco.service.cmr.repository;

import java.io.File;
import java.io.InputStream;

public interface ContentWriter {

    void setMimetype(String mimetype);

    String getMimetype();

    void setEncoding(String encoding);

    String getEncoding();

    void putContent(String content);

    void putContent(InputStream inputStream);

    void putContent(File file);

    long getSize();

    ContentData getContentData();
}
