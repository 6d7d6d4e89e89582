/*
 * Configures AbstractGroupByReport for the civil technical queries list, grouped and keyed on the
 * technical-query status. It replaces the inherited overdue test with one that combines status,
 * due date and workflow state.
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

/**
 * Webscript for generating report over the technical queries list.
 */
public class ReportCivilTechnicalQueriesWebscript extends AbstractGroupByReport {
	
	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES;
	}
	
	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_CIVIL_TQ_STATUS);
	}

	/**
	 * Overdue means the status is FOR_CLARIFICATION, the due date is set and strictly before now,
	 * and hasActiveWorkflow returns true. Short-circuit && runs the workflow check last, and only
	 * when the other checks pass.
	 */
	@Override
	protected boolean isOverdue(NodeRef nodeRef) {
		Date now = new Date();
		Date dueDate = (Date)nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_DUE_DATE);
		// Objects.toString with a null default keeps a missing status as null rather than the text
		// "null".
		String statusVal = Objects.toString(nodeService.getProperty(nodeRef,LyseModel.PROP_CIVIL_TQ_STATUS), null);
		
		boolean hasRightStatus = statusVal != null && statusVal.equals(LyseModel.CivilTechnicalQueryStatus.FOR_CLARIFICATION.getValue());
		return hasRightStatus && dueDate != null && dueDate.before(now) && hasActiveWorkflow(nodeRef);
	}
	
	@Override
	protected Map<String, QName> getInterestingProperties() {
		return Collections.singletonMap("status", LyseModel.PROP_CIVIL_TQ_STATUS);
	}
}
