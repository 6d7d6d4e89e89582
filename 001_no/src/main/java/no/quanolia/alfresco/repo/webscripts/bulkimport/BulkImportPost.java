/*
 * Imports rows from the first sheet of an uploaded .xlsx workbook as items of a given data list.
 * It can create the items, or in validate mode try each row and then roll it back. The web script
 * checks the request and the caller, resolves the item type and collects its properties into a
 * per-thread column list. It then maps the header row to those properties by title and turns each
 * later row into a property map. A batch processor hands the maps to worker threads running as the
 * admin user; each worker creates a node, links "AsText" columns to people, groups or data-list
 * items, and records a per-row error entry. The result model is returned and also kept in a static
 * map keyed by the data list, next to the running processor and its start time.
 */
package no.quanolia.alfresco.repo.webscripts.bulkimport;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import no.quanolia.alfresco.repo.policy.CopyAssociationAsTextPolicy;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.repo.batch.BatchProcessWorkProvider;
import org.alfresco.repo.batch.BatchProcessor;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.NodeLocatorService;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.transaction.RetryingTransactionHelper;
import org.alfresco.service.cmr.dictionary.AspectDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.transaction.TransactionService;
import org.alfresco.util.TempFileProvider;
import org.alfresco.util.VmShutdownListener;
import org.apache.commons.lang.mutable.MutableInt;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;
import org.apache.poi.ss.util.PaneInformation;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.joda.time.DateTime;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.extensions.webscripts.servlet.FormData;
import org.springframework.util.Assert;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.WebApplicationContext;

/**
 * One bean instance serves every request thread, so per-request state is kept in ThreadLocals.
 * Batch worker threads start with their own empty values, which is why executeImpl passes the
 * association mapping to them explicitly.
 */
public class BulkImportPost extends DeclarativeWebScript implements InitializingBean {
	/**
	 * Property QNames that the spreadsheet columns map to. It first holds every property of the
	 * type and its default aspects. filterColumns later replaces it with one entry per header cell
	 * in sheet order, where "SKIP" marks a banned header. executeImpl removes it once the model
	 * has been built.
	 */
	protected ThreadLocal<List<QName>> columns = new ThreadLocal<List<QName>>() {
		@Override
		protected ArrayList initialValue() {
			return new ArrayList<QName>();
		}
	};

	/**
	 * Header texts that are never mapped to a property; their columns become "SKIP" placeholders.
	 * executeImpl adds "Document" and "Comments" on each request.
	 */
	protected ThreadLocal<List<String>> bannedColumns = new ThreadLocal<List<String>>() {
		@Override
		protected ArrayList initialValue() {
			return new ArrayList<String>();
		}
	};

	/**
	 * Maps keys whose last "_"-separated segment names an "AsText" property to the string form of
	 * the association QName it stands for. Loaded from the policy bean for the import type and
	 * copied onto each worker thread.
	 */
	protected ThreadLocal<Map<String, String>> asTextMapping = new ThreadLocal<Map<String, String>>() {
		@Override
		protected Map initialValue() {
			return new HashMap<String, String>();
		}
	};

	/**
	 * Prefix for every WebScriptException message that wraps a caught exception.
	 */
	private static String genericErrorMessage = "Something went wrong, exception: ";
	private static final Logger logger = Logger.getLogger(BulkImportPost.class);
	/**
	 * Commons-logging log handed to the BatchProcessor for its progress output; the log4j logger
	 * above carries this class's own messages.
	 */
	private static Log LOGGER = LogFactory.getLog(BulkImportPost.class);

	/**
	 * Static maps shared by all requests and keyed by the data list node. runningJobs holds the
	 * processor only while its import runs, because the finally block removes it. initiatedMap
	 * holds the start time of the latest import, and initiatedModel holds the model of the latest
	 * finished import.
	 */
	static ConcurrentHashMap<NodeRef, BatchProcessor<Map<QName, Serializable>>> runningJobs = new ConcurrentHashMap<NodeRef, BatchProcessor<Map<QName, Serializable>>>();
	static ConcurrentHashMap<NodeRef, DateTime> initiatedMap = new ConcurrentHashMap<NodeRef, DateTime>();
	static ConcurrentHashMap<NodeRef, Map<String, Object>> initiatedModel = new ConcurrentHashMap<NodeRef, Map<String, Object>>();

	private DictionaryService dictionaryService;
	private RetryingTransactionHelper retryingTransactionHelper;
	private NodeService nodeService;
	private NamespaceService namespaceService;
	private NodeLocatorService nodeLocatorService;
	private ContentService contentService;
	private PersonService personService;
	private AuthorityService authorityService;
	private SiteService siteService;
	private SearchService searchService;
	private Repository repositoryHelper;
	private AuthenticationService authenticationService;
	private TransactionService transactionService;

	/**
	 * Fails bean initialisation when a required service was not injected, so a wiring gap shows at
	 * startup rather than on the first upload.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(dictionaryService,
				"You must provide an instance of DictionaryService.");
		Assert.notNull(retryingTransactionHelper,
				"You must provide an instance of RetryingTransactionHelper.");
		Assert.notNull(nodeService,
				"You must provide an instance of NodeService.");
		Assert.notNull(namespaceService,
				"You must provide an instance of NamespaceService.");
		Assert.notNull(nodeLocatorService,
				"You must provide an instance of NodeLocatorService.");
		Assert.notNull(contentService,
				"You must provide an instance of ContentService.");
		Assert.notNull(personService,
				"You must provide an instance of PersonService.");
		Assert.notNull(authorityService,
				"You must provide an instance of AuthorityService.");
		Assert.notNull(siteService,
				"You must provide an instance of SiteService.");
		Assert.notNull(searchService,
				"You must provide an instance of SearchService.");
		Assert.notNull(repositoryHelper,
				"You must provide an instance of Repository.");
	}

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
		final List<Map<QName, Serializable>> nodes = new ArrayList<Map<QName, Serializable>>();
		final List<Map<String, String>> errors = Collections.synchronizedList(new ArrayList<Map<String, String>>());

		// Both validate and nodeRef are required. Boolean.valueOf yields true only for "true" in
		// any case, so a value such as "yes" creates real nodes.
		String nodeRefFromQueryParam = req.getParameter("nodeRef");
		final Boolean validate = req.getParameter("validate") != null ? Boolean.valueOf(req.getParameter("validate"))
				: null;
		String typeFromQueryParam = req.getParameter("type");

		if (validate == null) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Missing validate query parameter");
		}

		if (nodeRefFromQueryParam == null) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Missing nodeRef query parameter");
		}

		final NodeRef datalistNodeRef = new NodeRef(nodeRefFromQueryParam);

		if (!nodeService.exists(datalistNodeRef)) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Noderef: " + datalistNodeRef
					+ " does not exist");
		}

		// Admins may import anywhere. Anyone else must hold the SiteManager role in the site that
		// contains the list, so a list outside any site can only be filled by an admin.
		SiteInfo site = siteService.getSite(datalistNodeRef);
		if (!authorityService.hasAdminAuthority()
				&& (site == null || !"SiteManager".equals(siteService.getMembersRole(site.getShortName(),
						authenticationService.getCurrentUserName())))) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "User is not authorized");
		}

		final QName type = getType(typeFromQueryParam, datalistNodeRef);

		// The order matters: columns must be filled before the emptiness check, and the banned
		// headers must be in place before processUpload calls filterColumns.
		getColumnPropertiesFromType(type);

		bannedColumns.get().add("Document");
		bannedColumns.get().add("Comments");

		// Leaves asTextMapping null when the policy has no entry for this type; the worker turns
		// null into an empty map.
		getAsTextMap(type);

		if (columns.get().isEmpty()) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
					"The type provided is probably invalid, type : " + type);
		}

		// The recursion over default aspects can add the same property twice. The LinkedHashSet
		// drops the repeats and keeps the first-seen order.
		Set<QName> depdupeColumns = new LinkedHashSet<QName>(columns.get());

		columns.get().clear();
		columns.get().addAll(depdupeColumns);

		// Only the first file field is parsed; any later file fields are ignored.
		FormData form = (FormData) req.parseContent();
		if (form == null || !form.getIsMultiPart()) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
					"The file uploaded is missing or not correct");
		}
		boolean processed = false;
		for (FormData.FormField field : form.getFields()) {
			if (field.getIsFile()) {
				processUpload(field.getInputStream(), field.getFilename(), nodes);
				processed = true;
				break;
			}
		}
		if (!processed) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Failed to process file");
		}

		// Counters shared by the worker threads; createNode synchronises on each one before
		// changing it.
		final MutableInt totalNodes = new MutableInt(0);
		final MutableInt addedNodes = new MutableInt(0);
		// Captured on the request thread because a worker thread's own ThreadLocal value would be
		// an empty map.
		final Map<String, String> asTextForWorkers = asTextMapping.get();

		BatchProcessor.BatchProcessWorker<Map<QName, Serializable>> worker = new BatchProcessor.BatchProcessWorkerAdaptor<Map<QName, Serializable>>() {

			@Override
			public void process(final Map<QName, Serializable> node) {
				// Restores the mapping on the worker thread before handleAssociations reads it. A
				// null mapping becomes an empty map, so no "AsText" column is linked.
				asTextMapping.set(asTextForWorkers != null ? asTextForWorkers : new HashMap<String, String>());

				// Runs as admin so that node creation and the person, group and category lookups
				// are not limited by the caller's permissions. The caller's rights were already
				// checked above.
				AuthenticationUtil.RunAsWork<Void> runAsWork = new AuthenticationUtil.RunAsWork<Void>() {
					@Override
					public Void doWork() throws Exception {
						try {
							createNode(datalistNodeRef, totalNodes, addedNodes, node, errors, type, validate);
							return null;
						} catch (Exception ex) {
							// createNode turns row failures into error entries, so this path
							// mostly sees failures from its own rollback step. Marking the
							// transaction rollback-only keeps the batch from committing before the
							// exception is rethrown.
							final UserTransaction userTrx = RetryingTransactionHelper.getActiveUserTransaction();
							if (userTrx != null
									&& userTrx.getStatus() != javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
								try {
									userTrx.setRollbackOnly();
								} catch (Exception ex2) {
									throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage
											+ ex2);
								}
							}
							throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage + ex);
						}
					}
				};
				AuthenticationUtil.runAs(runAsWork, AuthenticationUtil.getAdminUserName());
			}
		};

		long startTime = System.nanoTime();
		try {
			// The arguments set 2 worker threads, batches of 20 entries, no event publisher, and a
			// progress log line every 100 entries. Passing false to process keeps each batch of 20
			// in one transaction, so one rollback undoes the whole batch.
			BatchProcessor<Map<QName, Serializable>> processor = new BatchProcessor<Map<QName, Serializable>>(
					"Bulkimport", this.transactionService.getRetryingTransactionHelper(), new WorkProvider(nodes),
					2, 20, null, LOGGER, 100);

			// The processor is registered only for the duration of process; the finally block
			// removes it even when the import throws.
			runningJobs.put(datalistNodeRef, processor);

			initiatedMap.put(datalistNodeRef, DateTime.now());
			processor.process(worker, false);
		} catch (Exception ex) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage + ex);
		} finally {
			runningJobs.remove(datalistNodeRef);
		}

		// The status log is written only when nodes were really created.
		if (!validate) {
			logFile(totalNodes, startTime);
		}

		Map<String, Object> model = new HashMap<>();

		Map<String, String> headers = new HashMap<>();

		createHeaders(headers);

		model.put("headers", headers);
		model.put("totalNodes", totalNodes);
		model.put("errors", errors);
		model.put("nodes", createPrefixedQNames(nodes));
		model.put("validate", validate);

		// The model stays in the map after the response is returned. A later import of the same
		// list overwrites it.
		initiatedModel.put(datalistNodeRef, model);

		// Only columns is cleared; bannedColumns and asTextMapping keep their values on this
		// thread.
		columns.remove();

		return model;
	}

	/**
	 * Fetches the policy bean by name from the web application context and takes the mapping
	 * registered under the type's full "{uri}local" string.
	 */
	private void getAsTextMap(QName type) {
		WebApplicationContext ctx = ContextLoader.getCurrentWebApplicationContext();
		CopyAssociationAsTextPolicy copyAssociationAsTextPolicy = (CopyAssociationAsTextPolicy) ctx
				.getBean("lyse.responsibleGroupsPolicy");

		asTextMapping.set(copyAssociationAsTextPolicy.getTypes().get(type.toString()));
	}

	/**
	 * A type given in the query overrides the list's own item type property. A name is rejected
	 * when it does not resolve, or when it resolves to a content-model QName whose local name is
	 * the whole raw string.
	 */
	private QName getType(String typeFromQueryParam, NodeRef nodeRef) {
		QName type;

		if (typeFromQueryParam != null) {
			type = QName.resolveToQName(namespaceService, typeFromQueryParam);

			if (type == null
					|| type.equals(QName.createQName("http://www.alfresco.org/model/content/1.0", typeFromQueryParam))) {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Type: " + typeFromQueryParam
						+ " could not be resolved to a type");
			}
		} else {
			String datalistItemType = (String) nodeService.getProperty(nodeRef,
					DataListModel.PROP_DATALIST_ITEM_TYPE);

			if (datalistItemType == null) {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
						"Missing type from query parameter or type from nodeRef (dataListItemType) could not be found");
			}

			type = QName.resolveToQName(namespaceService, datalistItemType);

			if (type == null
					|| type.equals(QName.createQName("http://www.alfresco.org/model/content/1.0", datalistItemType))) {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Type: " + type
						+ "could not be resolved to a type");
			}
		}
		return type;
	}

	/**
	 * Writes a summary block to a new temp file, then stores that file in the user's home folder.
	 * The elapsed time is truncated to whole seconds, so 2.9 s is logged as 2. The created-nodes
	 * figure is totalNodes, which counts every row attempted, including rows that failed.
	 */
	private void logFile(MutableInt totalNodes, long startTime) {
		final File file = TempFileProvider.createTempFile("ImportStatus", ".log");
		try (FileWriter fw = new FileWriter(file, true); BufferedWriter bw = new BufferedWriter(fw); PrintWriter out = new PrintWriter(bw)) {
			out.println("================================================================================");
			out.println("Result");
			out.println("Date: " + new Date());
			out.println("Time elapsed: " + TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - startTime) + " seconds");
			out.println("Created nodes: " + totalNodes);
			out.println("================================================================================");
		} catch (Exception e) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage + e);
		}
		// Runs on the request thread, outside the admin runAs, so "userhome" resolves for the
		// requesting user.
		saveFileToUserHome(file);
	}

	/**
	 * Rewrites the row maps for the template, keyed by property local name only.
	 */
	private List<Map<String, Serializable>> createPrefixedQNames(List<Map<QName, Serializable>> nodes) {
		List<Map<String, Serializable>> prefixedNodes = new ArrayList<Map<String, Serializable>>();
		int idCounter = 0;

		for (Map<QName, Serializable> node : nodes) {
			Map<String, Serializable> prefixedNode = new HashMap<>();

			for (Map.Entry<QName, Serializable> entry : node.entrySet()) {
				prefixedNode.put(entry.getKey().getLocalName(), entry.getValue());
			}
			// Rows without an itemId get sequential numbers: three such rows get 0, 1 and 2. A row
			// that has its own itemId does not advance the counter.
			if (prefixedNode.get("itemId") == null) {
				prefixedNode.put("itemId", idCounter);
				idCounter++;
			}
			prefixedNodes.add(prefixedNode);
		}
		return prefixedNodes;
	}

	/**
	 * Builds a map from each column's local name to its dictionary title, falling back to the
	 * local name when there is no title.
	 */
	private void createHeaders(Map<String, String> headers) {
		for (QName column : columns.get()) {
			// "SKIP" placeholders have no property definition, so they are left out of the
			// headers.
			if (QName.createQName("SKIP").equals(column)) {
				continue;
			}
			PropertyDefinition pd = this.dictionaryService.getProperty(column);
			String title = pd.getTitle(this.dictionaryService);
			if (title == null) {
				title = column.getLocalName();
			}
			headers.put(column.getLocalName(), title);
		}
		// Adds a default "ID" header unless a column already uses the local name itemId.
		if (headers.get("itemId") == null) {
			headers.put("itemId", "ID");
		}
	}

	/**
	 * Creates one list item from a row map and appends one error entry per row, whether or not the
	 * row succeeded.
	 */
	private void createNode(NodeRef parentRef, MutableInt totalNodes, MutableInt addedNodes,
			final Map<QName, Serializable> node, final List<Map<String, String>> errors, QName type, Boolean validate) {
		Map<String, String> error = new HashMap<>();

		// The row number and fallback id are taken under the lock so that two workers never share
		// a number. Rows are numbered in processing order, which with two threads can differ from
		// sheet order.
		synchronized (totalNodes) {
			error.put("row", totalNodes.toString());
			error.put("containsError", "false");

			// Uses the row's data-list item id as its reported id when the spreadsheet supplied
			// one.
			if (node.get(DatalistIDService.PROP_DATALISTITEM_ID) != null) {
				error.put("id", node.get(DatalistIDService.PROP_DATALISTITEM_ID).toString());
			} else {
				error.put("id", totalNodes.toString());
			}

			totalNodes.setValue(totalNodes.intValue() + 1);
		}

		// Any failure here, including the WebScriptExceptions thrown by the association handlers,
		// is recorded on this row's entry instead of failing the batch.
		try {
			NodeRef createdNode = this.nodeService.createNode(parentRef, ContentModel.ASSOC_CONTAINS, type, type,
					node).getChildRef();
			handleAssociations(parentRef, node, createdNode);
			handleCategories(parentRef);
		} catch (Exception e) {
			error.put("containsError", "true");
			error.put("exception", e.getMessage());
			logger.warn(e);
		}

		// addedNodes counts every processed row, whether or not it succeeded.
		synchronized (addedNodes) {
			addedNodes.setValue(addedNodes.intValue() + 1);
		}

		// errors is a synchronized list, so both workers may append to it concurrently.
		errors.add(error);
		// In validation mode nothing is persisted: the transaction is rolled back
		if (validate) {
			// Rollback is requested only when the transaction is not already marked. A
			// SystemException from getStatus is reported as a 400.
			final UserTransaction userTrx = RetryingTransactionHelper.getActiveUserTransaction();
			try {
				if (userTrx != null && userTrx.getStatus() != javax.transaction.Status.STATUS_MARKED_ROLLBACK) {
					try {
						userTrx.setRollbackOnly();
					} catch (Exception ex) {
						throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage + ex);
					}
				}
			} catch (SystemException e) {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, genericErrorMessage + e);
			}
		}
	}

	/**
	 * Resolves the category node named after the site short name under a fixed classification
	 * path. It returns without further work when the list is not in a site, or when the path does
	 * not match exactly one node. Otherwise it gathers the names of the categories two levels
	 * below that node.
	 */
	private void handleCategories(NodeRef parentRef) {
		SiteInfo site = siteService.getSite(parentRef);
		if (site == null) {
			return;
		}
		String xpath = "/cm:categoryRoot/cm:generalclassifiable/cm:Lyse/cm:Prosjekt/cm:"
				+ site.getShortName();
		List<NodeRef> projectRootCategories = searchService.selectNodes(repositoryHelper.getRootHome(), xpath, null,
				namespaceService, false);

		NodeRef projectRootCategory = null;

		if (projectRootCategories != null && projectRootCategories.size() == 1) {
			projectRootCategory = projectRootCategories.get(0);
		}

		if (projectRootCategory == null) {
			return;
		}

		List<ChildAssociationRef> rootCategories = nodeService.getChildAssocs(projectRootCategory);

		List<String> categoryValues = new ArrayList<String>();

		for (ChildAssociationRef rootCategory : rootCategories) {
			List<ChildAssociationRef> categories = nodeService.getChildAssocs(rootCategory.getChildRef());
			for (ChildAssociationRef category : categories) {
				categoryValues.add(nodeService.getProperty(category.getChildRef(), ContentModel.PROP_NAME).toString());
			}
		}
	}

	/**
	 * Links the new node for each row property whose prefixed name ends in "AsText". The cell text
	 * is resolved against every mapping entry whose last key segment the property name ends with.
	 */
	private void handleAssociations(NodeRef parentRef, final Map<QName, Serializable> node, NodeRef createdNode) {

		for (Map.Entry<QName, Serializable> entry : node.entrySet()) {
			String key = entry.getKey().toPrefixString();
			String value = entry.getValue().toString();

			if (key.endsWith("AsText")) {
				for (Map.Entry<String, String> asTextAssociation : asTextMapping.get().entrySet()) {

					// Takes the last "_"-separated segment of the mapping key: "a_b_ownerAsText"
					// gives "ownerAsText", which matches a property such as "x:ownerAsText".
					String key2 = asTextAssociation.getKey().split("_")[asTextAssociation.getKey().split("_").length
							- 1];

					// The mapping value must be in the "{uri}local" form that createQName(String)
					// parses.
					QName value2 = QName.createQName(asTextAssociation.getValue());

					if (key.endsWith(key2)) {
						// Each line of the cell is one target: "user1\nuser2" creates two
						// associations.
						List<String> authorities = Arrays.asList(value.split("\n"));

						// The association's target class decides how the text is looked up. Any
						// other target type throws, and createNode records that as a row error.
						QName authorityName = dictionaryService.getAssociation(value2).getTargetClass().getName();

						for (String authority : authorities) {
							if (ContentModel.TYPE_PERSON.equals(authorityName)) {
								handlePersonAssociations(parentRef, createdNode, value2, authority);

							} else if (ContentModel.TYPE_AUTHORITY_CONTAINER.equals(authorityName)) {
								handleGroupAssociations(createdNode, value2, authority);
							} else if (DataListModel.TYPE_DATALIST_ITEM.equals(authorityName)) {
								handleDatalistAssociations(parentRef, createdNode, value2, authority);
							} else {
								throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
										"Could not handle the association: " + key2 + " (" + authorityName.getPrefixString() + ")");
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Searches groups in the APP.DEFAULT zone, using the cell text as the display-name filter.
	 * Only the first match is linked, because of the break. An empty result, or a match without a
	 * node, is an error.
	 */
	private void handleGroupAssociations(NodeRef createdNode, QName associationKey, String authority) {
		List<String> result = authorityService.getAuthorities(AuthorityType.GROUP, "APP.DEFAULT", authority, false,
				false, new PagingRequest(Integer.MAX_VALUE)).getPage();

		if (result.isEmpty()) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Group/authority " + authority
					+ " does not exist");
		}

		for (String group : result) {
			NodeRef groupNodeRef = authorityService.getAuthorityNodeRef(group);

			if (groupNodeRef == null) {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Group/authority " + authority
						+ " does not exist");
			}

			nodeService.createAssociation(createdNode, groupNodeRef, associationKey);
			break;
		}
	}

	/**
	 * Searches every data list under the same container as the parent list, the parent list
	 * included. Item names are compared after removing a leading number-and-dash prefix, so "12 -
	 * Pump" matches "Pump" and "3- Pump". When several items match, the last one found wins.
	 */
	private void handleDatalistAssociations(NodeRef parentRef, NodeRef createdNode, QName associationKey,
			String name) {
		String nameProperty;
		NodeRef targetNodeRef = null;

		NodeRef datalistParent = nodeService.getPrimaryParent(parentRef).getParentRef();

		List<ChildAssociationRef> datalists = nodeService.getChildAssocs(datalistParent);

		for (ChildAssociationRef datalist : datalists) {
			List<ChildAssociationRef> nodes = nodeService.getChildAssocs(datalist.getChildRef());
			for (ChildAssociationRef node : nodes) {
				nameProperty = (String) nodeService.getProperty(node.getChildRef(), ContentModel.PROP_NAME);

				// Names are compared without a leading "<number> -" prefix
				if (nameProperty != null) {
					if (name.replaceAll("^\\d+\\s*-", "").trim().equals(nameProperty.replaceAll("^\\d+\\s*-", "").trim())) {
						targetNodeRef = node.getChildRef();
					}
				}
			}
		}

		if (targetNodeRef != null) {
			nodeService.createAssociation(createdNode, targetNodeRef, associationKey);
		} else {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Datalist item: " + name
					+ " does not exist");
		}
	}

	/**
	 * Tries the cell text as an exact user name first. Failing that, it runs a people search over
	 * first and last name and takes the first result who is a member of the list's site. The found
	 * person is then checked for site membership again, and non-members are rejected.
	 */
	private void handlePersonAssociations(NodeRef parentRef, NodeRef createdNode, QName associationKey,
			String authority) {
		NodeRef userNodeRef = personService.getPersonOrNull(authority);
		String userUserName = null;

		if (userNodeRef == null) {
			List<QName> filterProps = new ArrayList<>();
			filterProps.add(ContentModel.PROP_FIRSTNAME);
			filterProps.add(ContentModel.PROP_LASTNAME);

			List<PersonService.PersonInfo> result = this.personService.getPeople(authority, filterProps, null, null,
					true, null, new PagingRequest(Integer.MAX_VALUE)).getPage();

			for (PersonService.PersonInfo person : result) {
				if (this.siteService
						.isMember(this.siteService.getSite(parentRef).getShortName(), person.getUserName())) {
					userUserName = person.getUserName();
					userNodeRef = person.getNodeRef();
					break;
				}
			}
		}

		if (userNodeRef != null) {
			if (userUserName == null) {
				userUserName = personService.getPerson(userNodeRef).getUserName();
			}
			boolean isMember = siteService.isMember(siteService.getSite(parentRef).getShortName(), userUserName);

			if (isMember) {
				nodeService.createAssociation(createdNode, userNodeRef, associationKey);
			} else {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "User " + authority
						+ " is not a member of the site " + siteService.getSite(parentRef).getTitle());
			}
		} else {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "User " + authority + " does not exist");
		}
	}

	/**
	 * Stores the log as a content node named after the temp file, with the child association name
	 * "ImportStatus" and UTF-8 content. A 400 is thrown when no user home can be located.
	 */
	private void saveFileToUserHome(File file) {
		NodeRef userHome = nodeLocatorService.getNode("userhome", null, null);
		Map<QName, Serializable> props = new HashMap<QName, Serializable>(1);
		props.put(ContentModel.PROP_NAME, file.getName());

		if (userHome != null) {
			NodeRef node = this.nodeService.createNode(userHome, ContentModel.ASSOC_CONTAINS,
					QName.createQName("ImportStatus"), ContentModel.TYPE_CONTENT, props).getChildRef();

			ContentWriter writer = this.contentService.getWriter(node, ContentModel.PROP_CONTENT, true);
			writer.setEncoding("UTF-8");
			writer.putContent(file);
		} else {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
					"Could not find userhome to save the output file to");
		}
	}

	/**
	 * The extension check is case-sensitive, so "rows.XLSX" is rejected. An IOException while
	 * reading the workbook is reported as a corrupt file.
	 */
	protected void processUpload(InputStream input, String filename, final List<Map<QName, Serializable>> nodes) {
		try {
			if ((filename != null) && (filename.length() > 0) && filename.endsWith(".xlsx")) {
				processXLSXUpload(input, nodes);
			} else {
				throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
						"The file uploaded is missing or has wrong file extension (we only support xlxs right now)");
			}
		} catch (IOException e) {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Error, corrupt file, " + e);
		}
	}

	protected void processXLSXUpload(InputStream input, List<Map<QName, Serializable>> nodes) throws IOException {
		// XSSFWorkbook reads the whole stream into memory before any row is processed.
		Workbook wb = new XSSFWorkbook(input);
		processSpreadsheetUpload(wb, nodes);
	}

	/**
	 * Reads only sheet 0 and requires a freeze pane with at least one frozen top row. Headers
	 * always come from row 0, and data starts at the first unfrozen row. With two frozen rows, row
	 * 0 gives the headers, row 1 is ignored and data starts at row 2.
	 */
	private void processSpreadsheetUpload(Workbook wb, List<Map<QName, Serializable>> nodes) throws IOException {
		if (wb.getNumberOfSheets() > 1) {
			logger.info("Uploaded Excel file has " + wb.getNumberOfSheets()
					+ " sheets, ignoring  all except the first one");
		}

		Sheet s = wb.getSheetAt(0);
		DataFormatter df = new DataFormatter();

		// Indexed by sheet row number. Rows above the split and rows absent from the sheet stay
		// null, and validateSpreadsheetUpload skips them.
		String[][] data = new String[s.getLastRowNum() + 1][];

		PaneInformation pane = s.getPaneInformation();
		if ((pane != null) && (pane.isFreezePane()) && (pane.getHorizontalSplitTopRow() > 0)) {
			int firstRow = pane.getHorizontalSplitTopRow();
			logger.debug("Skipping excel freeze header of " + firstRow + " rows");

			filterColumns(s, 0);

			for (int row = firstRow; row <= s.getLastRowNum(); row++) {
				Row r = s.getRow(row);
				if (r != null) {
					// Cell cn goes into d[cn], the same index used in columns, so a cell's
					// position decides its property. "SKIP" columns and blank cells stay null.
					String[] d = new String[columns.get().size()];

					int skipCount = 0;

					for (int cn = 0; cn < columns.get().size(); cn++) {
						if (QName.createQName("SKIP").equals(columns.get().get(cn))) {
							skipCount++;
							continue;
						}

						Cell cell = r.getCell(cn);
						if ((cell == null) || (cell.getCellType() == Cell.CELL_TYPE_BLANK)) {
							continue;
						}
						d[cn] = df.formatCellValue(cell);
					}
					data[row] = d;
				}
			}
			validateSpreadsheetUpload(data, nodes);
		} else {
			throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST, "Missing header pane in the file.");
		}
	}

	// Maps the header row to property columns; banned headers become "SKIP" placeholders
	private void filterColumns(Sheet s, int firstRow) {
		// For each non-blank header that is not banned, takes the first property whose title
		// equals the header exactly. An unknown header rejects the whole upload.
		Row r = s.getRow(firstRow);

		ArrayList<QName> filteredColumns = new ArrayList<QName>();

		if (r != null) {
			for (int cn = 0; cn < r.getLastCellNum(); cn++) {
				Cell cell = r.getCell(cn);
				if ((cell == null) || (cell.getCellType() == Cell.CELL_TYPE_BLANK)) {
					continue;
				}
				String header = cell.getRichStringCellValue().toString();

				if (!this.bannedColumns.get().contains(header)) {
					for (QName column : columns.get()) {
						if (QName.createQName("SKIP").equals(column)) {
							continue;
						}
						String title = dictionaryService.getProperty(column).getTitle(this.dictionaryService);

						if (header.equals(title)) {
							filteredColumns.add(column);
							break;
						}
					}
					// The mapped list must line up with the cell index. A blank header cell in
					// front leaves the list shorter than cn + 1, so the next header is rejected.
					if (!(filteredColumns.size() == (cn + 1))) {
						throw new WebScriptException(HttpServletResponse.SC_BAD_REQUEST,
								"Couldn't find a mapping for header property: " + header);
					}
				} else {
					filteredColumns.add(QName.createQName("SKIP"));
				}
			}
		}

		// Replaces the type's property list entirely, so later steps see only the mapped columns
		// in sheet order.
		this.columns.set(filteredColumns);
	}

	/**
	 * Builds one property map per row from its non-empty cells, with values trimmed. Rows that
	 * yield no values are dropped, and cells beyond a row's array length are treated as empty.
	 */
	private void validateSpreadsheetUpload(final String[][] data, final List<Map<QName, Serializable>> nodes) {
		for (int lineNumber = 0; lineNumber < data.length; lineNumber++) {

			Map<QName, Serializable> node = new HashMap<QName, Serializable>();
			String[] nodeData = data[lineNumber];

			if (nodeData == null || nodeData.length == 0 || (nodeData.length == 1 && nodeData[0].trim().length() == 0)) {
				continue;
			}

			boolean required = false;

			for (int i = 0; i < columns.get().size(); i++) {
				if (columns.get().get(i) == null) {
					required = false;
				} else {
					String value = null;
					if (nodeData.length > i) {
						value = nodeData[i];
					}

					if (value == null || (value.length() == 0)) {
						if (required) {
							throw new WebScriptException(HttpServletResponse.SC_OK,
									"We encountered a blank column on a required field. Column: "
											+ columns.get().get(i).getLocalName() + "Row: " + (lineNumber + 1)
											+ ", Column:" + (i + 1));
						}
					} else {
						node.put(columns.get().get(i), value.trim());
					}

				}
			}
			if (!node.isEmpty()) {
				nodes.add(node);
			}
		}
	}

	/**
	 * Adds the type's properties, then recurses into each default aspect. For an aspect getType
	 * returns null, so the recursion stops at the aspect's own properties.
	 */
	private void getColumnPropertiesFromType(QName type) {
		ArrayList<QName> properties = new ArrayList<QName>(dictionaryService.getPropertyDefs(type).keySet());
		for (QName property : properties) {
			columns.get().add(property);
		}

		TypeDefinition td = dictionaryService.getType(type);
		if (td != null) {
			List<AspectDefinition> aspects = td.getDefaultAspects();
			for (AspectDefinition aspect : aspects) {
				getColumnPropertiesFromType(aspect.getName());
			}
		}
	}

	/**
	 * Hands the parsed rows to the processor in chunks of up to 100, then an empty collection,
	 * which ends the work. It also returns an empty collection once JVM shutdown is detected.
	 */
	private class WorkProvider implements BatchProcessWorkProvider<Map<QName, Serializable>> {
		private static final int BATCH_SIZE = 100;
		private final VmShutdownListener vmShutdownLister = new VmShutdownListener("getBulkImportWorkProvider");
		private final Iterator<Map<QName, Serializable>> iterator;
		private final int size;

		/**
		 * Iterates the caller's list directly, so that list must not change while the import runs.
		 */
		public WorkProvider(List<Map<QName, Serializable>> nodes) {
			this.iterator = nodes.iterator();
			this.size = nodes.size();
		}

		public synchronized int getTotalEstimatedWorkSize() {
			return this.size;
		}

		/**
		 * Synchronized because the processor may ask for work from more than one thread.
		 */
		public synchronized Collection<Map<QName, Serializable>> getNextWork() {
			if (this.vmShutdownLister.isVmShuttingDown()) {
				return Collections.emptyList();
			}

			Collection<Map<QName, Serializable>> results = new ArrayList<Map<QName, Serializable>>(100);
			while ((results.size() < 100) && (this.iterator.hasNext())) {
				results.add(this.iterator.next());
			}

			return results;
		}
	}

	/**
	 * These setters are called by Spring during bean wiring, before afterPropertiesSet checks the
	 * result.
	 */
	public void setNamespaceService(NamespaceService namespaceService) {
		this.namespaceService = namespaceService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	public void setTransactionHelper(RetryingTransactionHelper retryingTransactionHelper) {
		this.retryingTransactionHelper = retryingTransactionHelper;
	}

	public void setNodeLocatorService(NodeLocatorService nodeLocatorService) {
		this.nodeLocatorService = nodeLocatorService;
	}

	public void setContentService(ContentService contentService) {
		this.contentService = contentService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public void setAuthorityService(AuthorityService authorityService) {
		this.authorityService = authorityService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setRepositoryHelper(Repository repositoryHelper) {
		this.repositoryHelper = repositoryHelper;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {
		this.authenticationService = authenticationService;
	}

	public void setTransactionService(TransactionService transactionService) {
		this.transactionService = transactionService;
	}
}
