/*
 * Configures AbstractGroupByReport for the civil correspondence list by overriding its hooks. It
 * supplies the list type, grouping and the "status" key on the correspondence status, the
 * correspondence due date, the authority names Company and Contractor, and a "draft" ignore entry.
 * It does not override executeImpl, so it handles requests through the inherited code.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;

import org.alfresco.service.namespace.QName;

public class ReportCivilCorrespondenceWebScript extends AbstractGroupByReport {

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS);
	}

	@Override
	protected HashMap<String, QName> getInterestingProperties() {
		HashMap<String, QName> interestingProperties = new HashMap<String, QName>();
		interestingProperties.put("status", LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS);
		return interestingProperties;
	}

	@Override
	protected QName getDueDateProperty() {
		return LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_DUE_DATE;
	}

	@Override
	protected List<String> getAuthorityNames() {
		// Builds a new list on each call, in the order Company then Contractor.
		List<String> authorityList = new ArrayList<String>();
		authorityList.add("Company");
		authorityList.add("Contractor");
		return authorityList;
	}
	
	@Override
	protected HashMap<String, QName> getIgnoreValues() {
		HashMap<String, QName> ignoreValues = new HashMap<String, QName>();
		ignoreValues.put("draft", LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_STATUS);
		return ignoreValues;
	}
}
