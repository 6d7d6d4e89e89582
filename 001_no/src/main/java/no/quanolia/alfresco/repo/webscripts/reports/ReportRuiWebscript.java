/*
 * Fills in the shared group-by report for the RUI datalist: items of that type are grouped by
 * their review status, and the status is also exposed to the report under the key "status".
 */
package no.quanolia.alfresco.repo.webscripts.reports;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.service.namespace.QName;
import org.springframework.beans.factory.InitializingBean;

public class ReportRuiWebscript extends AbstractGroupByReport implements
		InitializingBean {

	@Override
	protected QName getType() {
		return LyseDatalistModel.TYPE_RUI_LIST;
	}

	@Override
	protected List<QName> getGroupByProperties() {
		return Collections.singletonList(LyseModel.PROP_RUI_REVIEW_STATUS);
	}

	@Override
	protected Map<String, QName> getInterestingProperties() {
		// Collections.singletonMap gives an immutable map fixed to this one entry.
		return Collections.singletonMap("status",
				LyseModel.PROP_RUI_REVIEW_STATUS);
	}
}
