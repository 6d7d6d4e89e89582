/*
 * Builds the model for an overview of punch items, kept as two lists: EPC punch items and civil
 * punch items. executeImpl checks the type of the node named by the nodeRef parameter. For an MC
 * package it collects the punch items pointing at that package; for a commissioning package it
 * does so for each MC package that package links to. getPunchItems finds both kinds of punch item
 * through source associations and hands them to extractEpcPunchProperties and
 * extractCivilPunchProperties, which fill one PunchItemsNodeBean per item. Both lists are sorted
 * by the same request parameters and returned as punchItems and civilPunchItems.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.beanutils.BeanComparator;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * This webscript returns a bean of punch items related to a MC package or MC
 * commissioning package.
 */
public class GetPunchItemsOverview extends DeclarativeWebScript implements InitializingBean {

	private static final Logger	LOGGER	= Logger.getLogger(GetPunchItemsOverview.class);

	private NodeService			nodeService;

	private DictionaryService	dictionaryService;

	private SiteService			siteService;
	
	private LyseNodeUtils	lyseNodeUtils;

	@Override
	public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		LOGGER.debug("Entered executeImpl");

		Map<String, Object> result = new HashMap<String, Object>();
		ArrayList<PunchItemsNodeBean> punchItemsObject = new ArrayList<GetPunchItemsOverview.PunchItemsNodeBean>();
		// Civil punch items get their own list because their data lives in separate civil punch
		// properties and associations.
		ArrayList<PunchItemsNodeBean> civilPunchItemsObject = new ArrayList<GetPunchItemsOverview.PunchItemsNodeBean>();

		NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));

		String sort = req.getParameter("sort");
		String dir = req.getParameter("dir");

		// Only these two types are handled; a node of any other type returns both lists empty.
		QName type = nodeService.getType(nodeRef);

		if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
			getPunchItems(punchItemsObject, civilPunchItemsObject, nodeRef);
		}
		else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type)) {
			List<AssociationRef> mccPackages = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

			// Items are appended package by package, so a punch item linked to more than one of
			// these MC packages appears once for each of them.
			for (AssociationRef mccPackage : mccPackages) {
				getPunchItems(punchItemsObject, civilPunchItemsObject, mccPackage.getTargetRef());
			}
		}

		// The two lists are sorted independently by the same property and direction; both hold
		// PunchItemsNodeBean, so the same property names apply.
		if (sort != null && dir != null) {
			sort(punchItemsObject, sort, dir);
			sort(civilPunchItemsObject, sort, dir);
		}

		result.put("punchItems", punchItemsObject);
		result.put("civilPunchItems", civilPunchItemsObject);

		return result;
	}

	/**
	 * The punch items hold the associations pointing at the package, so they are found as sources
	 * of the package node.
	 */
	private void getPunchItems(ArrayList<PunchItemsNodeBean> punchItemsObject, ArrayList<PunchItemsNodeBean> civilPunchItemsObject, NodeRef nodeRef) {

		extractEpcPunchProperties(punchItemsObject, nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_PUNCH_MC_PACKAGE));
		extractCivilPunchProperties(civilPunchItemsObject, nodeService.getSourceAssocs(nodeRef, LyseModel.ASSOC_CIVIL_PUNCH_MC_PACKAGE));
	
	}

	/**
	 * Orders the list in place by the bean property whose getter matches sort, e.g. "dueDate" uses
	 * getDueDate. Nulls come first, and only dir "desc" reverses the result.
	 */
	private void sort(ArrayList<PunchItemsNodeBean> mcPackagesObject, String sort, String dir) {
		Comparator<PunchItemsNodeBean> comp = new BeanComparator(sort, new Comparator<Object>() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public int compare(Object o1, Object o2) {
				// The identity check makes two nulls equal before the null checks below, so null
				// sorts below every value and equal to another null.
				if (o1 == o2) {
					return 0;
				}
				if (o1 == null) {
					return -1;
				}
				if (o2 == null) {
					return 1;
				}
				// Non-null values use their own compareTo, so Dates sort chronologically and
				// Strings case-sensitively.
				return ((Comparable) o1).compareTo(o2);
			}
		});
		Collections.sort(mcPackagesObject, comp);

		// Because the sort is stable, reversing gives descending order with nulls last and ties in
		// reverse of their earlier order.
		if ("desc".equals(dir)) {
			Collections.reverse(mcPackagesObject);
		}
	}

	/**
	 * Fills one bean per EPC punch item from the EPC punch properties. Each bean is added after
	 * its system-run block returns, so the list keeps association order.
	 */
	private void extractEpcPunchProperties(ArrayList<PunchItemsNodeBean> punchItemsObject, List<AssociationRef> punchItemsList) {
		for (AssociationRef punchItem : punchItemsList) {
			// Both locals are final so the anonymous RunAsWork can capture them. The work writes
			// into the bean instead of returning a value, which is why its result type is Void.
			final NodeRef punchItemNode = punchItem.getSourceRef();
			final PunchItemsNodeBean punchItemNodeBean = new PunchItemsNodeBean();

			// The property reads and the label lookup run under the system identity instead of the
			// calling user's.
			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

				@Override
				public Void doWork() throws Exception {
					punchItemNodeBean.setNodeRef(punchItemNode.toString());
					punchItemNodeBean.setPunchItem((String) nodeService.getProperty(punchItemNode, ContentModel.PROP_NAME));
					punchItemNodeBean.setPunchCategory((String) nodeService.getProperty(punchItemNode, LyseModel.PROP_PUNCH_CATEGORY));
					punchItemNodeBean.setPunchType((String) nodeService.getProperty(punchItemNode, LyseModel.PROP_PUNCH_TYPE));
					punchItemNodeBean.setDueDate((Date) nodeService.getProperty(punchItemNode, LyseModel.PROP_PUNCH_DUE_DATE));
					punchItemNodeBean.setWorkflowId((String) nodeService.getProperty(punchItemNode, LyseDatalistModel.PROP_WORKFLOW_ID));
					String constraintValue =(String) nodeService.getProperty(punchItemNode, LyseModel.PROP_PUNCH_REVIEW_STATUS);
					// A stored review status becomes the label from that property's constraint; an
					// unset one becomes "(none)".
					if(constraintValue !=null){
						punchItemNodeBean.setStatus(lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_PUNCH_REVIEW_STATUS, constraintValue));
					}else{
						punchItemNodeBean.setStatus("(none)");
					}
	
					return null;
				}
			});

			punchItemsObject.add(punchItemNodeBean);
		}
	}

	/**
	 * Same shape as extractEpcPunchProperties, but it reads the civil punch properties and fills
	 * the civil list.
	 */
	private void extractCivilPunchProperties(ArrayList<PunchItemsNodeBean> civilPunchItemsObject, List<AssociationRef> civilPunchItemsList) {
		for (AssociationRef punchItem : civilPunchItemsList) {
			final NodeRef punchItemNode = punchItem.getSourceRef();
			final PunchItemsNodeBean punchItemNodeBean = new PunchItemsNodeBean();

			AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

				@Override
				public Void doWork() throws Exception {

					punchItemNodeBean.setNodeRef(punchItemNode.toString());
					punchItemNodeBean.setPunchItem((String) nodeService.getProperty(punchItemNode, ContentModel.PROP_NAME));
					punchItemNodeBean.setPunchCategory((String) nodeService.getProperty(punchItemNode, LyseModel.PROP_CIVIL_PUNCH_CATEGORY));
					punchItemNodeBean.setPunchType((String) nodeService.getProperty(punchItemNode, LyseModel.PROP_CIVIL_PUNCH_TYPE));
					punchItemNodeBean.setDueDate((Date) nodeService.getProperty(punchItemNode, LyseModel.PROP_CIVIL_PUNCH_DUE_DATE));
					punchItemNodeBean.setWorkflowId((String) nodeService.getProperty(punchItemNode, LyseDatalistModel.PROP_WORKFLOW_ID));
					// The label lookup uses the civil review-status property as well, so the value
					// is matched against that property's own constraint, not the EPC one.
					String constraintValue =(String) nodeService.getProperty(punchItemNode, LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS);
					if(constraintValue !=null){
						punchItemNodeBean.setStatus(lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_PUNCH_REVIEW_STATUS, constraintValue));
					}else{
						punchItemNodeBean.setStatus("(none)");
					}

					return null;
				}
			});

			civilPunchItemsObject.add(punchItemNodeBean);
		}
	}

	/**
	 * One row for a punch item, shared by the EPC and civil lists. Templates and sorting see it
	 * through its getters, e.g. punchCategory and dueDate.
	 */
	public class PunchItemsNodeBean {

		private String	punchItem;
		private String	nodeRef;
		private Date	dueDate;
		private String	status;
		private String	punchCategory;
		private String	punchType;
		private String	workflowId;
		public String getPunchItem() {
			return punchItem;
		}
		public void setPunchItem(String punchItem) {
			this.punchItem = punchItem;
		}
		public String getNodeRef() {
			return nodeRef;
		}
		public void setNodeRef(String nodeRef) {
			this.nodeRef = nodeRef;
		}
		public Date getDueDate() {
			return dueDate;
		}
		public void setDueDate(Date dueDate) {
			this.dueDate = dueDate;
		}
		public String getStatus() {
			return status;
		}
		public void setStatus(String status) {
			this.status = status;
		}
		public String getPunchCategory() {
			return punchCategory;
		}
		public void setPunchCategory(String punchCategory) {
			this.punchCategory = punchCategory;
		}
		public String getPunchType() {
			return punchType;
		}
		public void setPunchType(String punchType) {
			this.punchType = punchType;
		}
		public String getWorkflowId() {
			return workflowId;
		}
		public void setWorkflowId(String workflowId) {
			this.workflowId = workflowId;
		}	
	}

	/**
	 * Spring calls this after the setters, and startup fails if any of the four services was not
	 * injected.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(nodeService, "You have to provide a nodeService");
		Assert.notNull(dictionaryService, "You have to provide a dictionaryService");
		Assert.notNull(siteService, "You have to provide a siteService");
		Assert.notNull(lyseNodeUtils, "You have to provide a lyseNodeUtils");
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setDictionaryService(DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}
	public void setLyseNodeUtils(LyseNodeUtils lyseNodeUtils) {
		this.lyseNodeUtils = lyseNodeUtils;
	}

}
