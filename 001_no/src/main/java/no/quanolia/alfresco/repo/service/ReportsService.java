/*
 * Builds report rows from the items of a site data list. The getSearchResultNodeRefs overloads
 * find the site's data list of a given item type and return its items sorted by item id, with or
 * without items that hold ignored values. getGroupedResultsList and getExpandedResultsList then
 * fold those items into rows keyed by group-by values. Each row holds a count, the first item's
 * properties and running sums. getExpandedResultsList also counts matching authorities through
 * addAuthorityNames. Every query method reads the repository through the four services that Spring
 * sets with the setters at the end.
 */
package no.quanolia.alfresco.repo.service;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.template.TemplateHelper;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.SearchService;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.alfresco.service.namespace.RegexQNamePattern;
import org.apache.log4j.Logger;

public class ReportsService {

	private Logger logger = Logger.getLogger(getClass());

	/**
	 * These are set only by the setters below, so each of them must be injected before any query
	 * method runs.
	 */
	private SearchService searchService;
	private NodeService nodeService;
	private TemplateHelper templateHelper;
	private NamespacePrefixResolver namespacePrefixResolver;

	/**
	 * Helper method that retrieves the list item id from a node.
	 */
	private Integer getItemId(NodeRef ref) {
		// The cast expects an Integer-valued property, because the comparator in
		// getSearchResultNodeRefs orders items by this value.
		return (Integer) nodeService.getProperty(ref, LyseDatalistModel.PROP_DATALISTITEM_ID);
	}

	public List<NodeRef> getSearchResultNodeRefs (String siteShortname, final QName dataListType) {
		// This selects every child of the site's dataLists folder, with siteShortname placed
		// directly into the path.
		List<NodeRef> dataLists = searchService.selectNodes(
				nodeService.getRootNode(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE),
				String.format("/app:company_home/st:sites/cm:%s/cm:dataLists/*", siteShortname), 
				null,
				namespacePrefixResolver, 
				false);
		// This keeps the data lists whose item-type property equals the prefixed form of
		// dataListType, so the property must be stored in that prefix form.
		Collection<NodeRef> res = Collections2.filter(dataLists, new Predicate<NodeRef>() {

			@Override
			public boolean apply(@Nullable NodeRef input) {
				return nodeService.getProperty(input, LyseDatalistModel.PROP_DATALIST_ITEM_TYPE).equals(dataListType.toPrefixString(namespacePrefixResolver));
			}
		});
		if (res.isEmpty()) {
			logger.error((String.format("Could not find datalist in %s with type %s", siteShortname, dataListType)));
			return Collections.emptyList();
		}
		// When several data lists match, only the first one returned by the filtered collection is
		// used.
		NodeRef dataList = res.iterator().next();
		// The transformed collection is a lazy view and not a List, so it is copied into an
		// ArrayList that Collections.sort can reorder.
		List<NodeRef> items = new ArrayList<NodeRef>(Collections2.transform(nodeService.getChildAssocs(dataList), new Function<ChildAssociationRef, NodeRef>() {

			@Override
			public NodeRef apply(@Nullable ChildAssociationRef from) {
				return from.getChildRef();
			}
		}));
		// Items come back in ascending item-id order, so ids 3, 1, 2 are returned as 1, 2, 3.
		Collections.sort(items, new Comparator<NodeRef>() {

			@Override
			public int compare(NodeRef o1, NodeRef o2) {
				return getItemId(o1).compareTo(getItemId(o2));
			}
		});
		return items;
	}

	/**
	 * Each map key is a value to skip and each map value is the property to test. For example,
	 * {"Closed" -> status} matches an item whose status equals "Closed". A null map matches
	 * nothing.
	 */
	private boolean hasIgnoredValue(NodeRef ref, Map<String, QName> ignoreValues) {
		if (ignoreValues == null) {
			return false;
		}
		for (Map.Entry<String, QName> entry : ignoreValues.entrySet()) {
			// Matching uses equals against the String key, so a non-String property value such as
			// the Integer 5 never matches the key "5".
			if (nodeService.getProperty(ref, entry.getValue()) != null && nodeService.getProperty(ref, entry.getValue()).equals(entry.getKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The filter runs on the list that is already sorted, so the kept items stay in item-id order.
	 */
	public List<NodeRef> getSearchResultNodeRefs (String siteShortname, final QName dataListType, Map<String, QName> ignoreValues) {		
		List<NodeRef> res = getSearchResultNodeRefs(siteShortname, dataListType);
		ArrayList<NodeRef> filtered = new ArrayList<NodeRef>();
		for (NodeRef ref : res) {
			if (!hasIgnoredValue(ref, ignoreValues)) {
				filtered.add(ref);
			}
		}
		return filtered;
	}

	public Map<String, Map<String, Serializable>> getGroupedResultsList (List<NodeRef> resultsNodeRefs, List<QName> groupByKeys, Map<String, QName> interestingProperties, Map<String, QName> summerizeProperties) {
		// Passing null authority names means no authority counts are added to any row.
		return getExpandedResultsList(resultsNodeRefs, groupByKeys, interestingProperties, summerizeProperties, null);
	}

	public Map<String, Map<String, Serializable>> getExpandedResultsList (List<NodeRef> resultsNodeRefs, List<QName> groupByKeys, Map<String, QName> interestingPropertyMap, Map<String, QName> summerizeProperties, List<String> authorityNames) {

		Map<String, Map<String,Serializable>> resultList = new HashMap<String, Map<String,Serializable>>();
		// The map is copied so that adding the summarize properties leaves the caller's map
		// unchanged. The HashMap constructor requires interestingPropertyMap to be non-null.
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>(interestingPropertyMap);
		
		// Summarize properties are also stored as interesting properties, so a new row takes its
		// starting sum from its first item.
		if (summerizeProperties != null) {
			for (String summerizePropertyKey : summerizeProperties.keySet()) {
				interestingProperties.put(summerizePropertyKey, summerizeProperties.get(summerizePropertyKey));
			}
		}

		if (logger.isTraceEnabled()) {
			logger.trace(("Interesting properties: "+interestingProperties));
		}

		for (NodeRef nodeRef : resultsNodeRefs) {

			Map<QName,Serializable> properties = nodeService.getProperties(nodeRef);

			if (logger.isTraceEnabled()) {
				logger.trace((String.format("Result: %s, properties: %s", nodeRef, properties)));
			}

			// The group key joins the group-by values with "_", so the values "North" and "Open"
			// give "North_Open".
			String groupByString = "";
			for (QName groupByKeyPart : groupByKeys) {
				if (groupByString.length()>0) 
					groupByString+="_";

				// Each group-by property must hold a String. A missing value adds the text "null"
				// to the key.
				groupByString += ((String)properties.get(groupByKeyPart));

			}

			if (logger.isTraceEnabled()) {
				logger.trace((String.format("groupByString: %s", groupByString)));
			}

			// Every item after the first with the same key only updates that row. The row's
			// nodeRef and interesting properties stay those of the first item.
			if (resultList.get(groupByString) != null) {

				// Row exist in result list

				Map<String, Serializable> rowData = resultList.get(groupByString);

				// Increase count
				rowData.put("count", (Integer)rowData.get("count")+1);

				// Authority counts add up across all items in the row, because every call updates
				// the same rowData.
				if (authorityNames != null) {
					addAuthorityNames(authorityNames, rowData, nodeRef);
				}

				// Summerize properties if specified
				if (summerizeProperties != null) {

					for (String summerizePropertyKey : summerizeProperties.keySet()) {
						Serializable thisSummerize = rowData.get(summerizePropertyKey);
						Serializable value = properties.get(summerizeProperties.get(summerizePropertyKey));

						if (logger.isTraceEnabled()) {
							logger.trace((String.format("Summarize property: %s, current value=%s, value to add=%s", summerizePropertyKey, thisSummerize, value)));
						}
						// If the stored sum is null, the current item's value starts the sum.
						if (thisSummerize == null) {
							rowData.put(summerizePropertyKey, value);
						} else {
							// A null value from this item leaves the stored sum unchanged.
							if (value == null) {
								rowData.put(summerizePropertyKey, thisSummerize);
							} else if (thisSummerize instanceof Long) {
								// Sums are only added for Long and Double values, so a stored 5L
								// plus 3L becomes 8L. A stored value of any other type is left
								// unchanged.
								rowData.put(summerizePropertyKey, (Long)thisSummerize+(Long)value);
							} else if (thisSummerize instanceof Double) {
								rowData.put(summerizePropertyKey, (Double)thisSummerize+(Double)value);
							}
						}
					}
				}

			} else {

				// Row does not exist

				Map<String,Serializable> rowData = new HashMap<String, Serializable>();

				rowData.put("count", 1);

				if (authorityNames != null) {
					addAuthorityNames(authorityNames, rowData, nodeRef);
				}
				// For a grouped row, this is the first item found with that key.
				rowData.put("nodeRef", nodeRef);

				// Add interesting properties
				for ( String interestingPropertyKey : interestingProperties.keySet() ) {

					QName property = interestingProperties.get(interestingPropertyKey);

					Serializable interestingPropertyValue = properties.get(property);

					if (interestingPropertyValue != null) {
						// If templateHelper returns a non-null label for the raw value under this
						// property, the label replaces the stored value.
						String label = templateHelper.getConstraintLabel(interestingPropertyValue.toString(), property);
						if (label != null) {
							interestingPropertyValue = label;
						}
					}

					rowData.put(interestingPropertyKey, interestingPropertyValue);

					if (logger.isTraceEnabled()) {
						logger.trace((String.format("Adding new row data, interestingPropertyKey=%s, interestingPropertyValue=%s", interestingPropertyKey, interestingPropertyValue)));
					}

				}

				if (logger.isTraceEnabled()) {
					logger.trace((String.format("Adding to result list, groupByString=%s, rowData=%s", groupByString, rowData)));
				}

				// Results are returned in a HashMap, so rows have no defined order.
				resultList.put(groupByString, rowData);

			}
		}
		return resultList;
	}

	/**
	 * This adds one to rowData[name] for each authority that matches an entry of authorityNames.
	 * Matching is by substring, so "ADMIN" also matches "GROUP_SITEADMIN". Responsible groups are
	 * checked first. If an item has none, each responsible person is checked through the groups
	 * they are members of.
	 */
	public void addAuthorityNames(List<String> authorityNames,
			Map<String, Serializable> rowData, NodeRef nodeRef) {
		List<AssociationRef> respList = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_RESPONSIBLE_GROUPS);
		if (respList != null && !respList.isEmpty()) {
			// Each linked group whose name contains the entry adds one, so two groups
			// "GROUP_ADMIN_A" and "GROUP_ADMIN_B" give a count of 2 for "ADMIN".
			for ( AssociationRef responsibleAssoc : respList ) {
				NodeRef nodeAssoc = responsibleAssoc.getTargetRef();
				String authName = (String) nodeService.getProperty(nodeAssoc, ContentModel.PROP_AUTHORITY_NAME);
				for ( String expandValue : authorityNames ) {
					if (authName != null && authName.contains(expandValue)) {
						if (rowData.get(expandValue) == null) {
							rowData.put(expandValue, 1);
						} else {
							rowData.put(expandValue, (Integer)rowData.get(expandValue)+1);
						}
					}
				}
			}
		} else {
			List<AssociationRef> responsiblesList = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_RESPONSIBLES);
			if (responsiblesList != null) {
				for ( AssociationRef responsible : responsiblesList ) {
					// The parent member associations of the responsible are the groups that
					// contain it.
					List<ChildAssociationRef> members = nodeService.getParentAssocs(responsible.getTargetRef(), ContentModel.ASSOC_MEMBER, RegexQNamePattern.MATCH_ALL);
					for ( String expandValue : authorityNames ) {
						boolean memberOf = false;
						for ( ChildAssociationRef member : members ) {
							String authName = (String) nodeService.getProperty(member.getParentRef(), ContentModel.PROP_AUTHORITY_NAME);
							if (authName != null && authName.contains(expandValue)) {
								memberOf = true;
							}
						}

						// Each responsible adds at most one per entry, however many of their
						// groups match it.
						if (memberOf) {
							if (rowData.get(expandValue) == null) {
								rowData.put(expandValue, 1);
							} else {
								rowData.put(expandValue, (Integer)rowData.get(expandValue)+1);
							}
						}

					}
				}
			}
		}
	}


	// Spring injections 

	public void setSearchService(SearchService searchService) {
		this.searchService = searchService;
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setTemplateHelper(TemplateHelper templateHelper) {
		this.templateHelper = templateHelper;
	}

	public void setNamespacePrefixResolver(
			NamespacePrefixResolver namespacePrefixResolver) {
		this.namespacePrefixResolver = namespacePrefixResolver;
	}


}
