/*
 * Builds the model for an overview of the MC packages linked from one commissioning package.
 * executeImpl resolves the commissioning node from the nodeRef request parameter and follows its
 * MC-package associations. extractProperties then turns each target node into an MCPackageNodeBean
 * of display-ready values. When both sort and dir are given, sort orders the beans by one bean
 * property, and the list goes into the model under mcPackages. The services arrive through
 * setters, and afterPropertiesSet checks that they are all set.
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
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.beanutils.BeanComparator;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

/**
 * This webscript returns a bean of mc packages related to a mc commissioning
 * package.
 */
public class GetMCPackagesOverview extends DeclarativeWebScript implements InitializingBean {

	private static final Logger LOGGER = Logger.getLogger(GetMCPackagesOverview.class);

	private NodeService nodeService;

	private DictionaryService dictionaryService;
	
	private SiteService siteService;
	
	private LyseNodeUtils	lyseNodeUtils;

	@Override
	public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

		LOGGER.debug("Entered executeImpl");

		Map<String, Object> result = new HashMap<String, Object>();
		ArrayList<MCPackageNodeBean> mcPackagesObject = new ArrayList<GetMCPackagesOverview.MCPackageNodeBean>();

		NodeRef commissioningNode = new NodeRef(req.getParameter("nodeRef"));
		String sort = req.getParameter("sort");
		String dir = req.getParameter("dir");

		// The order nodeService returns these associations in is the output order when no sorting
		// is requested; a node without such associations gives an empty mcPackages list.
		List<AssociationRef> mcPackagesList = nodeService.getTargetAssocs(commissioningNode, LyseModel.ASSOC_MCC_COMMISSIONING_PACKAGES_MC_PACKAGE);

		extractProperties(mcPackagesObject, mcPackagesList);

		// Sorting needs both parameters; with either one missing, the beans stay in association
		// order.
		if (sort != null && dir != null) {
			sort(mcPackagesObject, sort, dir);
		}

		result.put("mcPackages", mcPackagesObject);

		return result;
	}

	/**
	 * Orders the list in place by the bean property named in sort. BeanComparator reads that
	 * property through its getter, so the name follows the getter: getMcplanned gives "mcplanned".
	 * Null values come first in ascending order.
	 */
	private void sort(ArrayList<MCPackageNodeBean> mcPackagesObject, String sort, String dir) {
		Comparator<MCPackageNodeBean> comp = new BeanComparator(sort, new Comparator<Object>() {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			public int compare(Object a, Object b) {
				if (a == null) {
					return b == null ? 0 : -1;
				}
				if (b == null) {
					return 1;
				}
				// Non-null values use their own compareTo, so Dates sort chronologically and
				// Strings lexically and case-sensitively.
				return ((Comparable) a).compareTo(b);
			}
		});
		Collections.sort(mcPackagesObject, comp);

		// Collections.sort is stable, so reversing afterwards gives descending order with nulls
		// last, and items that compared equal end up in reverse association order. Any dir other
		// than "desc" keeps ascending order.
		if ("desc".equals(dir)) {
			Collections.reverse(mcPackagesObject);
		}
	}

	/**
	 * Appends one bean per associated MC package, in association order. Unset properties stay
	 * null, except Fat, Status and Contract, which get a text placeholder when their source is
	 * absent.
	 */
	private void extractProperties(ArrayList<MCPackageNodeBean> mcPackagesObject, List<AssociationRef> mcPackagesList) {
		for (AssociationRef mcPackage : mcPackagesList) {
			NodeRef mcPackagesNode = mcPackage.getTargetRef();
			MCPackageNodeBean mcPackageNodeBean = new MCPackageNodeBean();

			mcPackageNodeBean.setArea((String) nodeService.getProperty(mcPackagesNode, LyseModel.PROP_MCC_PACKAGES_AREA));
			Boolean fat = (Boolean) nodeService.getProperty(mcPackagesNode, LyseModel.PROP_MCC_PACKAGES_FAT);
			// Only a stored true gives "Yes"; false and an unset property both give "No".
			if (Boolean.TRUE.equals(fat)) {
				mcPackageNodeBean.setFat("Yes");
			} else {
				mcPackageNodeBean.setFat("No");			
			}
			mcPackageNodeBean.setMcforecast((Date) nodeService.getProperty(mcPackagesNode, LyseModel.PROP_MCC_PACKAGES_MC_FORECAST));
			mcPackageNodeBean.setMcpackage((String) nodeService.getProperty(mcPackagesNode, ContentModel.PROP_NAME));
			mcPackageNodeBean.setMcplanned((Date) nodeService.getProperty(mcPackagesNode, LyseModel.PROP_MCC_PACKAGES_MC_PLANNED));
			mcPackageNodeBean.setNodeRef(mcPackagesNode.toString());
			String constraintValue =(String) nodeService.getProperty(mcPackagesNode, LyseModel.PROP_MCC_PACKAGES_STATUS);
			// A stored status value is shown as the label that the status property's constraint
			// gives it; an unset status becomes "(none)".
			if(constraintValue!=null){
				mcPackageNodeBean.setStatus(lyseNodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_MCC_PACKAGES_STATUS, constraintValue));
			}
			else{
				mcPackageNodeBean.setStatus("(none)");
			}
			List<AssociationRef> contracts = nodeService.getTargetAssocs(mcPackagesNode, LyseModel.ASSOC_MCC_PACKAGES_CONTRACT);
			if (!contracts.isEmpty()) {
				// Only the first contract target is used. Every occurrence of the package's site
				// title is removed from its authority display name, e.g. "Site1 Electrical" in
				// site "Site1" becomes " Electrical", keeping the leading space.
				String contract = (String) nodeService.getProperty(contracts.get(0).getTargetRef(), ContentModel.PROP_AUTHORITY_DISPLAY_NAME);
				mcPackageNodeBean.setContract(contract.replace(siteService.getSite(mcPackagesNode).getTitle(), ""));
			}
			else {
				mcPackageNodeBean.setContract("(none)");
			}
			mcPackageNodeBean.setWorkflowId((String) nodeService.getProperty(mcPackagesNode, LyseDatalistModel.PROP_WORKFLOW_ID));

			mcPackagesObject.add(mcPackageNodeBean);
		}
	}

	/**
	 * Row of display values for one MC package. Templates and sorting reach it through its
	 * getters, so they see names such as mcpackage, mcforecast and workflowId, not the capitalised
	 * field names.
	 */
	public class MCPackageNodeBean {

		private String	Mcpackage;
		private String	Area;
		private Date	Mcplanned;
		private Date	Mcforecast;
		private String	NodeRef;
		private String Status;
		private String Fat;
		private String Contract;
		private String WorkflowId;
		public String getArea() {
			return Area;
		}
		public void setArea(String area) {
			Area = area;
		}
		public String getNodeRef() {
			return NodeRef;
		}
		public void setNodeRef(String nodeRef) {
			NodeRef = nodeRef;
		}
		public String getStatus() {
			return Status;
		}
		public void setStatus(String status) {
			Status = status;
		}
		public String getFat() {
			return Fat;
		}
		public void setFat(String fat) {
			Fat = fat;
		}
		public String getContract() {
			return Contract;
		}
		public void setContract(String contract) {
			Contract = contract;
		}
		public String getMcpackage() {
			return Mcpackage;
		}
		public void setMcpackage(String mcpackage) {
			Mcpackage = mcpackage;
		}
		public Date getMcplanned() {
			return Mcplanned;
		}
		public void setMcplanned(Date mcplanned) {
			Mcplanned = mcplanned;
		}
		public Date getMcforecast() {
			return Mcforecast;
		}
		public void setMcforecast(Date mcforecast) {
			Mcforecast = mcforecast;
		}
		public String getWorkflowId() {
			return WorkflowId;
		}
		public void setWorkflowId(String workflowId) {
			WorkflowId = workflowId;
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
