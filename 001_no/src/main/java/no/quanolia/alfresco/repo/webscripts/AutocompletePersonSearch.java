/*
 * Web script for person autocomplete. It takes a search term, asks the PersonService for up to ten
 * matching people, and returns them in a map keyed by each person's node reference string. The
 * term comes from the query template variable, else from the q request parameter, else it is an
 * empty string. Each entry holds the user name, first name and last name under cm: prefixed keys,
 * plus nodeRef, name and value fields. The personService must be injected, and afterPropertiesSet
 * checks this when the bean starts.
 */
package no.quanolia.alfresco.repo.webscripts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class AutocompletePersonSearch extends DeclarativeWebScript implements InitializingBean {
	private static final Logger LOG = Logger.getLogger(AutocompletePersonSearch.class);
	private PersonService personService;

	@Override
	protected Map<String, Object> executeImpl(WebScriptRequest req,
			Status status, Cache cache) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(AutocompletePersonSearch.class.getName()
					+ ".executeImpl");
		}
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, Map<String, Serializable>> resultList = new HashMap<String, Map<String, Serializable>>();

		Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();

		String q = templateVars.get("query");
		if (q == null || q.length() == 0) {
			q = req.getParameter("q");
			if (q == null || q.length() == 0) {
				q = "";
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("Query: " + q);
		}
		// The term is matched against the user name, the first name and the last name.
		List<QName> filterProps = new ArrayList<QName>();
		filterProps.add(ContentModel.PROP_USERNAME);
		filterProps.add(ContentModel.PROP_FIRSTNAME);
		filterProps.add(ContentModel.PROP_LASTNAME);

		// Results are ordered by first name, then by last name. The Boolean in each pair is the
		// ascending flag, and it is true for both.
		List<Pair<QName, Boolean>> sortProps = new ArrayList<Pair<QName, Boolean>>(2);
		sortProps.add(new Pair<QName, Boolean>(ContentModel.PROP_FIRSTNAME,
				true));
		sortProps
				.add(new Pair<QName, Boolean>(ContentModel.PROP_LASTNAME, true));

		// A page size of 10, starting at the first match, caps the number of people returned per
		// request.
		PagingRequest pagingRequest = new PagingRequest(10);

		PagingResults<PersonService.PersonInfo> people = this.personService.getPeople(q,
				filterProps, sortProps, pagingRequest);

		Iterator<PersonService.PersonInfo> it = people.getPage().iterator();

		while (it.hasNext()) {
			PersonService.PersonInfo person = it.next();
			Map<String, Serializable> personData = new HashMap<String, Serializable>();
			// Keys join cm: with the property's local name, which gives for example cm:userName,
			// cm:firstName and cm:lastName.
			personData.put("cm:" + ContentModel.PROP_USERNAME.getLocalName(),
					person.getUserName());
			personData.put("cm:" + ContentModel.PROP_FIRSTNAME.getLocalName(),
					person.getFirstName());
			personData.put("cm:" + ContentModel.PROP_LASTNAME.getLocalName(),
					person.getLastName());
			personData.put("nodeRef", person.getNodeRef().toString());
			// The name field is the first and last name joined by one space, so Anna and Berg give
			// Anna Berg. The value field carries the user name.
			personData.put("name", person.getFirstName() + " " + person.getLastName());
			personData.put("value", person.getUserName());
			// Because entries are keyed by node reference string, each person appears only once.
			resultList.put(person.getNodeRef().toString(), personData);
		}
		result.put("result", resultList);

		if (LOG.isTraceEnabled()) {
			LOG.trace(AutocompletePersonSearch.class.getName()
					+ ".executeImpl returns " + result.toString());
		}
		return result;
	}
	
	public void afterPropertiesSet() throws Exception {
	    // Spring calls this after the setters, so a missing personService stops the bean from
	    // being created instead of failing on the first request.
	    Assert.notNull(this.personService);
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}
}
