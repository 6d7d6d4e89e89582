// Stand-in for the repository host: content service keeping the bytes in memory, one immutable entry per write.
package stubs.repo.svc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ContentData;
import org.alfresco.service.cmr.repository.ContentReader;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.MimetypeService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import stubs.repo.node.NodeServiceImpl;

public class ContentServiceImpl implements ContentService {

    private static final Log LOGGER = LogFactory.getLog(ContentServiceImpl.class);

    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Content lives only in this map, for the life of this object; the real service writes it to a
     * content store instead.
     */
    private final Map<String, byte[]> store = new ConcurrentHashMap<String, byte[]>();

    private NodeService nodeService;
    private MimetypeService mimetypeService;

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setMimetypeService(MimetypeService mimetypeService) {
        this.mimetypeService = mimetypeService;
    }

    @Override
    public ContentReader getReader(NodeRef nodeRef, QName propertyQName) {
        Serializable value = nodeService.getProperty(nodeRef, propertyQName);
        if (value != null && !(value instanceof ContentData)) {
            throw new AlfrescoRuntimeException("Property " + propertyQName + " of " + nodeRef + " is not content");
        }
        // An unset property gives a Reader over null whose exists() is false, unlike the real
        // content service, which returns null rather than a reader when the property holds no
        // content.
        return new Reader((ContentData) value);
    }

    /** Reads the content at a content URL (for content copied with its ContentData). */
    public ContentReader getRawReader(ContentData contentData) {
        return new Reader(contentData);
    }

    @Override
    public ContentWriter getWriter(NodeRef nodeRef, QName propertyQName, boolean update) {
        Serializable value = nodeRef == null ? null : nodeService.getProperty(nodeRef, propertyQName);
        ContentData existing = value instanceof ContentData ? (ContentData) value : null;
        String mimetype = existing != null ? existing.getMimetype() : null;
        if (mimetype == null && nodeRef != null) {
            String name = (String) nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
            mimetype = name != null && mimetypeService != null ? mimetypeService.guessMimetype(name) : null;
        }
        String encoding = existing != null && existing.getEncoding() != null ? existing.getEncoding() : DEFAULT_ENCODING;
        return new Writer(update ? nodeRef : null, propertyQName, existing, mimetype, encoding);
    }

    private void written(NodeRef nodeRef, QName propertyQName, ContentData previous, ContentData contentData) {
        if (nodeRef == null) {
            return;
        }
        nodeService.setProperty(nodeRef, propertyQName, contentData);
        boolean newContent = previous == null || previous.getContentUrl() == null || !store.containsKey(previous.getContentUrl());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Content written to " + nodeRef + " " + propertyQName + ": " + contentData);
        }
        fireOnContentUpdate(nodeRef, newContent);
    }

    /** Fires ContentServicePolicies.OnContentUpdatePolicy for the node through the stand-in's node service. */
    protected void fireOnContentUpdate(NodeRef nodeRef, boolean newContent) {
        if (!(nodeService instanceof NodeServiceImpl)) {
            throw new AlfrescoRuntimeException("onContentUpdate needs the stand-in node service, not " + nodeService.getClass());
        }
        ((NodeServiceImpl) nodeService).invokeOnContentUpdate(nodeRef, newContent);
    }

    private class Reader implements ContentReader {

        private final ContentData contentData;

        Reader(ContentData contentData) {
            this.contentData = contentData;
        }

        @Override
        public boolean exists() {
            return contentData != null && contentData.getContentUrl() != null && store.containsKey(contentData.getContentUrl());
        }

        private byte[] bytes() {
            if (!exists()) {
                throw new AlfrescoRuntimeException("Content does not exist: " + contentData);
            }
            return store.get(contentData.getContentUrl());
        }

        @Override
        public String getContentString() {
            try {
                return new String(bytes(), getEncoding());
            } catch (UnsupportedEncodingException e) {
                throw new AlfrescoRuntimeException("Unknown encoding " + getEncoding(), e);
            }
        }

        @Override
        public InputStream getContentInputStream() {
            return new ByteArrayInputStream(bytes());
        }

        @Override
        public String getContentUrl() {
            return contentData == null ? null : contentData.getContentUrl();
        }

        @Override
        public String getMimetype() {
            return contentData == null ? null : contentData.getMimetype();
        }

        @Override
        public String getEncoding() {
            return contentData == null || contentData.getEncoding() == null ? DEFAULT_ENCODING : contentData.getEncoding();
        }

        @Override
        public long getSize() {
            return exists() ? store.get(contentData.getContentUrl()).length : 0L;
        }

        @Override
        public ContentData getContentData() {
            return contentData;
        }
    }

    private class Writer implements ContentWriter {

        private final NodeRef nodeRef;
        private final QName propertyQName;
        private final ContentData previous;
        private String mimetype;
        private String encoding;
        private ContentData written;

        Writer(NodeRef nodeRef, QName propertyQName, ContentData previous, String mimetype, String encoding) {
            this.nodeRef = nodeRef;
            this.propertyQName = propertyQName;
            this.previous = previous;
            this.mimetype = mimetype;
            this.encoding = encoding;
        }

        @Override
        public void setMimetype(String mimetype) {
            this.mimetype = mimetype;
        }

        @Override
        public String getMimetype() {
            return mimetype;
        }

        @Override
        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        @Override
        public String getEncoding() {
            return encoding;
        }

        @Override
        public void putContent(String content) {
            put(content.getBytes(Charset.forName(encoding == null ? DEFAULT_ENCODING : encoding)));
        }

        @Override
        public void putContent(InputStream inputStream) {
            try {
                put(IOUtils.toByteArray(inputStream));
            } catch (IOException e) {
                throw new AlfrescoRuntimeException("Failed to read content", e);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }

        @Override
        public void putContent(File file) {
            try {
                put(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                throw new AlfrescoRuntimeException("Failed to read content from " + file, e);
            }
        }

        private void put(byte[] bytes) {
            if (written != null) {
                throw new AlfrescoRuntimeException("A content writer can be used once only");
            }
            String url = "store://" + UUID.randomUUID();
            store.put(url, bytes);
            written = new ContentData(url, mimetype == null ? MimetypeServiceImpl.MIMETYPE_BINARY : mimetype, bytes.length, encoding);
            written(nodeRef, propertyQName, previous, written);
        }

        @Override
        public long getSize() {
            return written == null ? 0L : written.getSize();
        }

        @Override
        public ContentData getContentData() {
            return written;
        }
    }
}
