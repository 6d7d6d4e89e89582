/*
 * Fills default values into listbox-category properties 4, 5 and 6 on nodes that carry the
 * genericPropertiesMetadata aspect and still have property 4 empty. applyInternal runs a
 * transactional full-text query for the aspect and reads the three defaults from the dictionary
 * once. It then writes them to each matching node and closes the result set in a finally block.
 * Only property 4 decides whether a node is touched, so a node where 4 is set keeps 5 and 6
 * unchanged even when they are empty.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.StoreRef;
import org.alfresco.service.cmr.search.QueryConsistency;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.cmr.search.SearchParameters;
import org.alfresco.service.cmr.search.SearchService;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Patch that instantiates all generic metadata aspect property values where label4 listbox hasn't been assigned
 */
public class SetGenericPropertiesDefaultListboxPatch extends AbstractPatch {

	private static final String PATCH_ID = "patch.setGenericPropertiesDefaultListbox";
	
	/** The patch execution result text template. */
	private static final String MSG_SUCCESS = PATCH_ID + ".result";

	private static final Log LOGGER = LogFactory.getLog(SetGenericPropertiesDefaultListboxPatch.class);

	private DictionaryService dictionaryService;

	/**
	 * Sets the dictionary service.
	 * 
	 * @param dictionaryService
	 *            the new dictionary service
	 */
	public void setDictionaryService(final DictionaryService dictionaryService) {
		this.dictionaryService = dictionaryService;
	}

	@Override
	protected String applyInternal() throws Exception {
		// init search parameters
		SearchParameters sp = new SearchParameters();
		// Transactional consistency reads from the database, so the results reflect current state
		// rather than an index that may lag.
		sp.setQueryConsistency(QueryConsistency.TRANSACTIONAL);
		sp.addStore(StoreRef.STORE_REF_WORKSPACE_SPACESSTORE);
		sp.setLanguage(SearchService.LANGUAGE_FTS_ALFRESCO);

		// searchquery, and initiate search
		String query = "ASPECT:\"lyse:genericPropertiesMetadata\"";
		sp.setQuery(query);
		ResultSet results = searchService.query(sp);
		try {

		// The defaults are read once for all rows. If the model defines no default, that value is
		// written as-is.
		String property4DefaultValue = this.dictionaryService
				.getProperty(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY)
				.getDefaultValue();
		String property5DefaultValue = this.dictionaryService
				.getProperty(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY)
				.getDefaultValue();
		String property6DefaultValue = this.dictionaryService
				.getProperty(LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL6_LISTBOXCATEGORY)
				.getDefaultValue();

		// iterate results
		for (ResultSetRow row : results) {
			// Properties are written while the result set is still being iterated.
			NodeRef nodeRef = row.getNodeRef();

			// get existing property values
			String listbox4Name = (String) nodeService
							.getProperty(nodeRef,
									LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY);

			// Only update properties if no listbox value has been assigned
			if (StringUtils.isEmpty(listbox4Name)) {

				// All three properties are overwritten together, including any existing values in
				// 5 or 6.
				nodeService.setProperty(nodeRef,
						LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL4_LISTBOXCATEGORY,
						property4DefaultValue);
				nodeService.setProperty(nodeRef,
						LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL5_LISTBOXCATEGORY,
						property5DefaultValue);
				nodeService.setProperty(nodeRef,
						LyseModel.PROP_GENERIC_TEXT_PROPERTY_LABEL6_LISTBOXCATEGORY,
						property6DefaultValue);
			}
		}
		} finally {
			// Closed even when a property write throws, which releases the result set.
			results.close();
		}

		// The message takes no arguments, so the number of updated nodes is not reported.
		return I18NUtil.getMessage(MSG_SUCCESS);
	}
}
