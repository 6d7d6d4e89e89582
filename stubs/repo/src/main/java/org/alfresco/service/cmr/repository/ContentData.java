// Stand-in for the repository host: the value of a content property (where the bytes are, their type and size).
package org.alfresco.service.cmr.repository;

import java.io.Serializable;
import java.util.Objects;

public class ContentData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String contentUrl;
    private final String mimetype;
    private final long size;
    private final String encoding;

    public ContentData(String contentUrl, String mimetype, long size, String encoding) {
        this.contentUrl = contentUrl;
        this.mimetype = mimetype;
        this.size = size;
        this.encoding = encoding;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getMimetype() {
        return mimetype;
    }

    public long getSize() {
        return size;
    }

    public String getEncoding() {
        return encoding;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ContentData)) {
            return false;
        }
        ContentData that = (ContentData) other;
        return Objects.equals(contentUrl, that.contentUrl) && Objects.equals(mimetype, that.mimetype)
                && size == that.size && Objects.equals(encoding, that.encoding);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contentUrl, mimetype, size, encoding);
    }

    @Override
    public String toString() {
        // Unlike the repository class, this string has no locale part.
        return "contentUrl=" + contentUrl + "|mimetype=" + mimetype + "|size=" + size + "|encoding=" + encoding;
    }
}
