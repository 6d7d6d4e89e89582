/*
 * When a person node is created, runs at commit and reads the new person's user name as the system
 * user. It then stores one Share preference for that user name while running as the admin user.
 * afterPropertiesSet binds onCreateNode to the person type once per class and checks that the
 * preference service is set.
 */
package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.preference.PreferenceService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Sets the default document list view of newly created users to the table view.
 */
public class SetUserPrefsPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy{
	
	private static final Logger logger = Logger.getLogger(SetUserPrefsPolicy.class);
	/**
	 * This flag is static, so only the first instance to initialise binds the behaviour, and all
	 * instances share it.
	 */
	private static boolean isInitialized = false;
	private PreferenceService preferenceService;

	public void afterPropertiesSet() throws Exception {
		
		if (logger.isTraceEnabled())
			logger.trace("Entered afterPropertiesSet");
		
		if (!isInitialized) {
			
			policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME,
					ContentModel.TYPE_PERSON, new JavaBehaviour(this, "onCreateNode", Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
			
			isInitialized = true;
		}
		
		Assert.notNull(preferenceService, "You must provide an instance of PreferenceService.");
	}
	
	

	public void onCreateNode(ChildAssociationRef childAssocRef) {
		
		final NodeRef personRef = childAssocRef.getChildRef();
		// The user name comes from the person node's username property. Reading it as the system
		// user does not depend on the rights of whoever created the person.
		final String username =	AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<String>() {
		
			public String doWork() throws Exception {
				return (String) nodeService.getProperty(personRef, ContentModel.PROP_USERNAME);
			}
		}, AuthenticationUtil.getSystemUserName());
		
		final Map<String, Serializable> preferences = new HashMap<String, Serializable>();
		// The key selects the Share document list view renderer, and "table" is its value. No
		// other preference is in this map.
		preferences.put("org.alfresco.share.documentList.viewRendererName", "table");
		
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			
			public Void doWork() throws Exception {

				// Runs under the admin user name rather than the new user's, so the write does not
				// depend on who is logged in when the person is created.
				preferenceService.setPreferences(username, preferences);
				return null;
			}
		}, AuthenticationUtil.getAdminUserName());
	}
	

	public void setPreferenceService(PreferenceService preferenceService) {
		this.preferenceService = preferenceService;
	}
}
