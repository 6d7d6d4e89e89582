/*
 * Lists the PDF templates stored on the classpath for a datalist type, finds the reports linked to
 * a named datalist, and renders datalist items to PDF. Rendering runs in two steps: applyTemplate
 * builds a FreeMarker model from the source node and the item node strings and renders the
 * template text, then format streams that output through an identity XSLT transform into Apache
 * FOP, which writes PDF bytes to memory. Template lookup is a classpath scan by a folder named
 * after the type, and hasTemplate reuses it. Collaborators are injected through the setters, and
 * Spring then calls afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.service;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.model.Repository;
import org.alfresco.repo.template.TemplateNode;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.model.FileFolderService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.repository.TemplateService;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.cmr.security.AuthenticationService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.Assert;

/**
 * Finds datalist templates and renders datalist items to PDF with them.
 *
 */
public class DatalistTemplateServiceImpl implements DatalistTemplateService, InitializingBean {

	private static final Logger logger = Logger.getLogger(DatalistTemplateServiceImpl.class);

	private static final String DEFAULT_RENDERING_ENGINE = "freemarker"; //'freemarker' is default engine needed by the template service

	protected NodeService nodeService;
	protected SearchService searchService;
	protected AuthenticationService authenticationService;
	protected Repository repository;
	protected NamespaceService namespaceService;
	protected TemplateService templateService;
	protected SiteService siteService;
	protected FileFolderService fileFolderService;
	protected ServiceRegistry serviceRegistry;

	/**
	 * One FOP factory per bean instance, shared by every format call; each call makes its own user
	 * agent and Fop from it.
	 */
	FopFactory fopFactory = org.apache.fop.apps.FopFactory.newInstance();

	String XPATH = "/app:company_home/app:dictionary/app:datalist_templates/";

	/**
	 * Spring calls this after all setters have run, so bean creation fails at startup if any of
	 * these eight collaborators was not wired.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {

		org.springframework.util.Assert.notNull(nodeService, "You must provide an instance of NodeService");
		org.springframework.util.Assert.notNull(searchService, "You must provide an instance of SearchService");
		org.springframework.util.Assert.notNull(repository, "You must provide an instance of Repository");
		org.springframework.util.Assert.notNull(namespaceService, "You must provide an instance of NamespaceService");
		org.springframework.util.Assert.notNull(templateService, "You must provide an instance of TemplateService");
		org.springframework.util.Assert.notNull(siteService, "You must provide an instance of SiteService");
		org.springframework.util.Assert.notNull(fileFolderService, "You must provide an instance of FileFolderService");
		org.springframework.util.Assert.notNull(serviceRegistry, "You must provide an instance of ServiceRegistry");
	}

	/**
	 * Replaces each of the nine listed characters with a space and then trims the ends, e.g.
	 * "a/b:" becomes "a b " and then "a b". Inner spaces are kept, so "a*?b" gives "a  b". A null
	 * argument throws NullPointerException at the first replace.
	 */
	public static String cleanNodeName(String str) {

		char[] replace = {'\\', '/', ':', '*', '?', '"', '<', '>', '|'};

		for (char c : replace) {

			str = str.replace(c, ' ');
		}

		return str.trim();
	}

	/**
	 * Looks up a child of parentRef by exact cm:name over cm:contains and returns it, or creates a
	 * cm:folder with title as its name when none exists. A second call with the same title returns
	 * the existing folder rather than a duplicate.
	 */
	protected NodeRef getOrCreateFolder(NodeRef parentRef, String title) {

		NodeRef child = nodeService.getChildByName(parentRef, ContentModel.ASSOC_CONTAINS, title);

		if (child == null) {

			child = fileFolderService.create(parentRef, title, ContentModel.TYPE_FOLDER).getNodeRef();
		}

		return child;
	}

	@Override
	public List<String> getTemplatesByDatalistNodeType(String datalistNodeType) {

		// Stays empty when the scan throws, so callers get an empty list rather than an exception
		// for an unknown type.
		List<String> templates = new ArrayList<>();

		try {

			// Lists entries of the classpath folder named after the type, on disk or inside a jar. A
			// missing folder throws; the exception is caught and an empty list comes back.
			Resource[] listFiles = new PathMatchingResourcePatternResolver(this.getClass().getClassLoader()).getResources("classpath:alfresco/templates/dataList2Pdf/" + datalistNodeType + "/*");

			if (listFiles != null) {

				for (int i = 0; i < listFiles.length; i++) {

					// Only the file name of each entry is kept, so the returned values are bare
					// template names without the type folder path.
					templates.add(listFiles[i].getFilename());
				}
			}
		} catch (Exception e) {

			logger.warn("Failed to retrived templates for " + datalistNodeType, e);
		}

		return templates;
	}

	@Override
	public boolean hasTemplate(QName datalistNodeType) {

		String prefixString = datalistNodeType.toPrefixString(namespaceService);
		prefixString = prefixString.replace(":", "_");
		List<String> templates = getTemplatesByDatalistNodeType(prefixString);
		// True as soon as the type folder holds at least one entry; a missing folder gives an
		// empty list and so false.
		if (templates != null && templates.size() > 0) {

			return true;
		}

		return false;

	}

	@Override
	public List<NodeRef> getGeneratedFilesForList(String nodeName) {

		// escape backslashes and quotes so the name stays inside the quoted phrase
		String escapedName = StringUtils.replace(StringUtils.replace(StringUtils.trim(nodeName), "\\", "\\\\"), "\"", "\\\"");
		// Matches dataList nodes whose cm:name equals the trimmed, escaped name, searched in the
		// workspace SpacesStore with Lucene.
		String query = "+TYPE:\"{http://www.alfresco.org/model/datalist/1.0}dataList\" +@cm\\:name:\"" + escapedName + "\" ";
		// Only the first hit is used; if several datalists share the name, the others are ignored.
		NodeRef datalistRef = queryUnique(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE, "lucene", query, null);

		List<NodeRef> nodes = new ArrayList<>();

		if (datalistRef != null) {

			// Reports are the nodes that point at the datalist through the generated-report
			// association, so the source side of each association is collected. No matching
			// datalist gives an empty list.
			List<AssociationRef> sourceAssocs = nodeService.getSourceAssocs(datalistRef, LyseDatalistModel.ASSOC_GENERATED_REPORT);

			for (AssociationRef assocRef : sourceAssocs) {

				nodes.add(assocRef.getSourceRef());
			}
		}

		return nodes;
	}

	/**
	 * Runs a search and returns the NodeRef of the first row, or null when there are no rows. A
	 * null operator leaves the search's default operator in place.
	 */
	public NodeRef queryUnique(StoreRef storeRef, String language, String query, SearchParameters.Operator operator) {

		// Create the search parameters
		SearchParameters sp = new SearchParameters();
		sp.addStore(storeRef);
		sp.setLanguage(language);
		sp.setQuery(query);

		if (operator != null) {

			sp.setDefaultOperator(operator);
		}

		ResultSet results = null;

		try {

			results = searchService.query(sp);

			Iterator iterator = results.iterator();

			if (iterator.hasNext()) {

				final ResultSetRow row = (ResultSetRow) iterator.next();
				final NodeRef doclibNodeRef = row.getNodeRef();

				return doclibNodeRef;
			}

			return null;

		} finally {

			// The result set is closed in finally on both the return path and the exception path;
			// results stays null if the query itself threw.
			if (results != null) {

				results.close();
			}
		}
	}

	@Override
	public byte[] applyTemplate(NodeRef sourceRef, String templateRef, List<String> nodes, Map<String, Object> templateProperties) throws IOException {

		byte[] byteArray = null;

		// A source node that does not exist skips rendering, and the method returns null.
		if (nodeService.exists(sourceRef)) {

			// render the template with the given model
			Map<String, Object> model = new HashMap<String, Object>(7, 1.0f);
			model.put("model", new TemplateNode(sourceRef, serviceRegistry, null));
			model.put("headerProperties", templateProperties);

			List<NodeRef> sortableNodes = new ArrayList<>();
			List<TemplateNode> nodesToRender = new ArrayList<>();

			for (String node : nodes) {

				// Each string is parsed as a full NodeRef, store and id, before it is wrapped; a
				// string in any other form makes the NodeRef constructor throw.
				sortableNodes.add(new NodeRef(node));
			}

			for (NodeRef node : sortableNodes) {

				nodesToRender.add(new TemplateNode(node, serviceRegistry, null));
			}

			// With no items the "items" key is left out of the model entirely, so the template
			// must handle its absence rather than an empty list.
			if (!nodesToRender.isEmpty()) {

				model.put("items", nodesToRender);
			}

			// templateRef is passed to processTemplateString, so it holds the template text
			// itself, not a node or path; the FreeMarker output is then fed to FOP as
			// formatting-object XML.
			String result = templateService.processTemplateString(DEFAULT_RENDERING_ENGINE, templateRef, model);

			Source src = new StreamSource(new StringReader(result));

			byteArray = format(src);
		}

		return byteArray;
	}

	/**
	 * Returns the PDF bytes, or null if anything in FOP setup or the transform fails, since every
	 * exception is logged and swallowed here. The stream is closed in finally.
	 */
	private byte[] format(Source src) throws IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] result = null;

		try {

			FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

			Fop fop = fopFactory.newFop(org.apache.xmlgraphics.util.MimeConstants.MIME_PDF, foUserAgent, baos);

			TransformerFactory factory = TransformerFactory.newInstance();
			// A transformer built without a stylesheet is an identity transform: it copies the
			// source document unchanged into FOP's SAX handler, which does the actual PDF layout.
			Transformer transformer = factory.newTransformer();

			// The current user's authentication value from getCurrentTicket is set as the
			// "alf_ticket" parameter on the transformer before the transform runs.
			String ticket = authenticationService.getCurrentTicket();

			transformer.setParameter("alf_ticket", ticket);

			Result res = new SAXResult(fop.getDefaultHandler());
			transformer.transform(src, res);

			// The bytes are read only after transform returns, when FOP has finished writing the
			// whole document into baos.
			result = baos.toByteArray();

		} catch (Exception e) {

			logger.error("an unhandled error occurreed", e);

		} finally {

			baos.close();
		}

		return result;

	}

	public void setNodeService(NodeService nodeService) {

		this.nodeService = nodeService;
	}

	public void setSearchService(SearchService searchService) {

		this.searchService = searchService;
	}

	public void setRepository(Repository repository) {

		this.repository = repository;
	}

	public void setNamespaceService(NamespaceService namespaceService) {

		this.namespaceService = namespaceService;
	}

	public void setTemplateService(TemplateService templateService) {

		this.templateService = templateService;
	}

	public void setServiceRegistry(ServiceRegistry serviceRegistry) {

		this.serviceRegistry = serviceRegistry;
	}

	public void setAuthenticationService(AuthenticationService authenticationService) {

		this.authenticationService = authenticationService;
	}

	public void setSiteService(SiteService siteService) {

		this.siteService = siteService;
	}

	public void setFileFolderService(FileFolderService fileFolderService) {

		this.fileFolderService = fileFolderService;
	}

}
