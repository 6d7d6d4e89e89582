/*
 * A request runs through these steps in order: check the nodeRef parameter and that it names a
 * data list, resolve the list's item type to its columns, and collect the list's children as
 * items. Worker threads then read each item's row into a shared map. Afterwards the rows are put
 * back into child order, written as a workbook, and stored as a content node. The returned model
 * is also kept in the static map for later lookups.
 */
package de.torletix.alfresco.repo.web.scripts.datalist;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * Exports the items of a data list to a spreadsheet: one row per item, one column per titled
 * property of the list's item type and its default aspects (bulk import maps a header only to the
 * property of that title), headed by the titles in a frozen first row (the layout bulk import
 * reads). The spreadsheet is stored in the user's home; the model's
 * "excel" is its nodeRef. The rows are read in batches; runningJobs, initiatedMap and
 * initiatedModel are shared with the progress script, which reports on an export while it runs
 * and hands out its result afterwards.
 */
public class DataListDownloadWebScript extends DeclarativeWebScript implements InitializingBean {

    /**
     * Also handed to the batch processor, which logs its progress through it.
     */
    private static final Log LOGGER = LogFactory.getLog(DataListDownloadWebScript.class);

    /**
     * MIME type recorded on the stored spreadsheet content.
     */
    private static final String MIMETYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * Keyed by data list. An entry exists only while process runs, since the finally block removes
     * it, so its presence marks an export of that list in progress. Static, so every instance and
     * request share it.
     */
    protected static Map<NodeRef, BatchProcessor<NodeRef>> runningJobs = new ConcurrentHashMap<NodeRef, BatchProcessor<NodeRef>>();
    /**
     * When the most recent export of each list started; set just before processing begins.
     */
    protected static ConcurrentHashMap<NodeRef, DateTime> initiatedMap = new ConcurrentHashMap<NodeRef, DateTime>();
    /**
     * The result model of the most recent finished export of each list, stored just before
     * executeImpl returns it.
     */
    protected static Map<NodeRef, Map<String, Object>> initiatedModel = new ConcurrentHashMap<NodeRef, Map<String, Object>>();

    /**
     * Injected through the setters at the end of the class and checked in afterPropertiesSet.
     */
    protected NodeService nodeService;
    protected DictionaryService dictionaryService;
    protected NamespaceService namespaceService;
    protected ContentService contentService;
    protected NodeLocatorService nodeLocatorService;
    protected TransactionService transactionService;

    /**
     * Bean creation fails if any of the six services was not injected.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeService, "You must provide an instance of NodeService.");
        Assert.notNull(dictionaryService, "You must provide an instance of DictionaryService.");
        Assert.notNull(namespaceService, "You must provide an instance of NamespaceService.");
        Assert.notNull(contentService, "You must provide an instance of ContentService.");
        Assert.notNull(nodeLocatorService, "You must provide an instance of NodeLocatorService.");
        Assert.notNull(transactionService, "You must provide an instance of TransactionService.");
    }

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        String nodeRefParam = req.getParameter("nodeRef");
        // A missing or malformed value is rejected with 400 before any node lookup.
        if (nodeRefParam == null || !NodeRef.isNodeRef(nodeRefParam)) {
            throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Missing or invalid nodeRef query parameter");
        }
        final NodeRef datalistNodeRef = new NodeRef(nodeRefParam);
        // Only a node whose type equals the data list type exactly passes; a node of a subtype has
        // a different type QName and is rejected.
        if (!nodeService.exists(datalistNodeRef) || !DataListModel.TYPE_DATALIST.equals(nodeService.getType(datalistNodeRef))) {
            throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Noderef: " + datalistNodeRef + " is not a data list");
        }
        // The item type is stored as a prefixed name (prefix:localName) and is resolved to a QName
        // through the namespace service.
        String itemType = (String) nodeService.getProperty(datalistNodeRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
        if (itemType == null) {
            throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "The data list has no item type");
        }
        // Computed once and only read by the workers, so every row has the same columns in the
        // same order.
        final List<QName> columns = getColumns(QName.createQName(itemType, namespaceService));

        List<NodeRef> items = new ArrayList<NodeRef>();
        // Every child association counts as an item, in the order the node service returns them;
        // that order becomes the row order.
        for (ChildAssociationRef child : nodeService.getChildAssocs(datalistNodeRef)) {
            items.add(child.getChildRef());
        }
        // A concurrent map, because the processor runs two worker threads that put rows at the
        // same time.
        final Map<NodeRef, List<String>> rows = new ConcurrentHashMap<NodeRef, List<String>>();
        // beforeProcess puts the requesting user on each worker thread, so the property reads
        // follow that user's permissions; afterProcess clears it again.
        final String runAsUser = AuthenticationUtil.getRunAsUser();
        BatchProcessor.BatchProcessWorker<NodeRef> worker = new BatchProcessor.BatchProcessWorkerAdaptor<NodeRef>() {
            @Override
            public void beforeProcess() throws Throwable {
                AuthenticationUtil.setRunAsUser(runAsUser);
            }

            @Override
            public void afterProcess() throws Throwable {
                AuthenticationUtil.clearCurrentSecurityContext();
            }

            @Override
            public void process(NodeRef item) throws Throwable {
                // Keyed by item, so the rows can be put back into child order later whichever
                // thread read them.
                rows.put(item, readRow(item, columns));
            }
        };
        // Two worker threads, batches of 20 items, no event publisher, and a progress log line
        // every 100 items.
        BatchProcessor<NodeRef> processor = new BatchProcessor<NodeRef>("DataListDownload",
                transactionService.getRetryingTransactionHelper(), new WorkProvider(items), 2, 20, null, LOGGER, 100);

        // Registered before processing starts, so the shared maps show the export while it runs.
        runningJobs.put(datalistNodeRef, processor);
        initiatedMap.put(datalistNodeRef, DateTime.now());
        try {
            // With the true flag each batch runs in its own retrying transaction; process returns
            // once all items are handled.
            processor.process(worker, true);
        } finally {
            // Removed even when processing throws, so a failed run does not stay listed as
            // running.
            runningJobs.remove(datalistNodeRef);
        }
        // The processor counts failing items instead of throwing. Any count above zero fails the
        // whole export with 500 before a spreadsheet is written or stored.
        if (processor.getTotalErrors() > 0) {
            throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Could not read " + processor.getTotalErrors() + " of the data list items");
        }

        // containsKey skips an item that has no row, so a missing row cannot add a null entry.
        List<List<String>> orderedRows = new ArrayList<List<String>>();
        for (NodeRef item : items) {
            if (rows.containsKey(item)) {
                orderedRows.add(rows.get(item));
            }
        }
        // A list named "Tasks" gives "Tasks.xlsx".
        String name = nodeService.getProperty(datalistNodeRef, ContentModel.PROP_NAME) + ".xlsx";
        // An earlier export with the same name in the user's home gets its content replaced rather
        // than a second node.
        NodeRef spreadsheet = store(name, writeWorkbook(columns, orderedRows));

        Map<String, Object> model = new HashMap<String, Object>();
        model.put("nodeRef", datalistNodeRef.toString());
        model.put("items", orderedRows.size());
        model.put("excel", spreadsheet.toString());
        // Kept after returning, so the result can still be looked up by list once the request is
        // over.
        initiatedModel.put(datalistNodeRef, model);
        return model;
    }

    /** The item type's titled properties and, recursively, those of its default aspects, without repeats. */
    private List<QName> getColumns(QName type) {
        // A LinkedHashSet keeps the order in which properties are first found and drops a property
        // that is reached a second time.
        Set<QName> columns = new LinkedHashSet<QName>();
        addColumns(type, columns);
        return new ArrayList<QName>(columns);
    }

    private void addColumns(QName className, Set<QName> columns) {
        // A property without a title gets no column.
        for (PropertyDefinition property : dictionaryService.getPropertyDefs(className).values()) {
            if (property.getTitle(dictionaryService) != null) {
                columns.add(property.getName());
            }
        }
        // For an aspect name getType returns null, so a call for an aspect adds just that aspect's
        // titled properties.
        TypeDefinition type = dictionaryService.getType(className);
        if (type != null) {
            for (AspectDefinition aspect : type.getDefaultAspects()) {
                addColumns(aspect.getName(), columns);
            }
        }
    }

    private List<String> readRow(NodeRef item, List<QName> columns) {
        // One entry per column, in column order; a property with no value gives "".
        List<String> row = new ArrayList<String>(columns.size());
        for (QName column : columns) {
            row.add(toText(nodeService.getProperty(item, column)));
        }
        return row;
    }

    /**
     * Null becomes "". A Date keeps only year, month and day, formatted in the server's default
     * time zone. A collection is joined with newlines, so [a, b, c] gives "a\nb\nc". Any other
     * value uses toString.
     */
    private static String toText(Serializable value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof Collection) {
            StringBuilder text = new StringBuilder();
            for (Object entry : (Collection<?>) value) {
                text.append(text.length() > 0 ? "\n" : "").append(entry);
            }
            return text.toString();
        }
        return value.toString();
    }

    private byte[] writeWorkbook(List<QName> columns, List<List<String>> rows) {
        // try-with-resources closes both the workbook and the stream, also when writing fails.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Data list");
            Row header = sheet.createRow(0);
            for (int i = 0; i < columns.size(); i++) {
                // The header shows the property title, falling back to the local name when the
                // dictionary gives no definition or no title.
                PropertyDefinition property = dictionaryService.getProperty(columns.get(i));
                String title = property != null ? property.getTitle(dictionaryService) : null;
                header.createCell(i).setCellValue(title != null ? title : columns.get(i).getLocalName());
            }
            // Freezes no columns and the first row, so the header stays visible while scrolling.
            sheet.createFreezePane(0, 1);
            for (int r = 0; r < rows.size(); r++) {
                // Data starts at sheet row 1 because row 0 holds the header.
                Row row = sheet.createRow(r + 1);
                List<String> values = rows.get(r);
                for (int i = 0; i < values.size(); i++) {
                    // An empty value leaves the cell absent instead of writing an empty text cell.
                    if (!values.get(i).isEmpty()) {
                        row.createCell(i).setCellValue(values.get(i));
                    }
                }
            }
            workbook.write(out);
            return out.toByteArray();
        } catch (IOException e) {
            // Any IOException from building or writing the workbook becomes a 500.
            throw new WebScriptException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Could not write the spreadsheet: " + e);
        }
    }

    /** Stores the spreadsheet in the user's home, replacing the content of an earlier export of the same name. */
    private NodeRef store(String name, byte[] content) {
        // The "userhome" locator returns the home folder of the current user; without one, nothing
        // is stored and the request fails with 400.
        NodeRef userHome = nodeLocatorService.getNode("userhome", null, null);
        if (userHome == null) {
            throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Could not find userhome to save the spreadsheet to");
        }
        // Looks for an existing child of exactly this name under cm:contains; one is created only
        // when none is found.
        NodeRef node = nodeService.getChildByName(userHome, ContentModel.ASSOC_CONTAINS, name);
        if (node == null) {
            Map<QName, Serializable> props = new HashMap<QName, Serializable>(1);
            props.put(ContentModel.PROP_NAME, name);
            // The association name is the file name in the content model namespace.
            node = nodeService.createNode(userHome, ContentModel.ASSOC_CONTAINS,
                    QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, name), ContentModel.TYPE_CONTENT, props).getChildRef();
        }
        // The true flag records the new content on the node's content property once it is written.
        ContentWriter writer = contentService.getWriter(node, ContentModel.PROP_CONTENT, true);
        writer.setMimetype(MIMETYPE_XLSX);
        writer.putContent(new ByteArrayInputStream(content));
        return node;
    }

    /** Hands out the items 100 at a time. */
    private static class WorkProvider implements BatchProcessWorkProvider<NodeRef> {
        /**
         * One iterator shared by every call; the synchronized methods keep two threads from
         * advancing it at once.
         */
        private final Iterator<NodeRef> iterator;
        private final int size;

        WorkProvider(List<NodeRef> items) {
            this.iterator = items.iterator();
            this.size = items.size();
        }

        public synchronized int getTotalEstimatedWorkSize() {
            return size;
        }

        /**
         * Hands out chunks of at most 100 items, then an empty list once all are taken. For
         * example, 250 items give 100, 100, 50, then empty.
         */
        public synchronized Collection<NodeRef> getNextWork() {
            if (!iterator.hasNext()) {
                return Collections.emptyList();
            }
            List<NodeRef> work = new ArrayList<NodeRef>(100);
            while (work.size() < 100 && iterator.hasNext()) {
                work.add(iterator.next());
            }
            return work;
        }
    }

    /**
     * Spring setters; afterPropertiesSet checks that all six were called.
     */
    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }

    public void setNodeLocatorService(NodeLocatorService nodeLocatorService) {
        this.nodeLocatorService = nodeLocatorService;
    }

    public void setTransactionService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }
}
