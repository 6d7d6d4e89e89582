/*
 * Binds create and update behaviours for a configured set of data list item types, and on each
 * event fans it out to several item policies. setTypes turns the configured type strings into
 * QNames before postConstruct runs. postConstruct then binds both behaviours once per type, to
 * fire at transaction commit. On create, the work runs as the system user and calls four policies
 * in a fixed order. On update, only the item name policy runs.
 */
package no.quanolia.alfresco.repo.policy;

import de.torletix.alfresco.repo.policy.DataListItemPolicies;

import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.policy.PolicyComponent;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Required;

public class DelegatedPolicies {

	private static final Logger LOGGER = Logger.getLogger(DelegatedPolicies.class);

	private PolicyComponent policyComponent;

	/**
	 * Filled by setTypes and read both when binding and on every create event; it holds no
	 * duplicates.
	 */
	private Collection<QName> typeQNames;

	private UpdateDatalistItemNamePolicy updateDatalistItemNamePolicy;

	private DataListItemPolicies dataListItemPolicies;

	private DatalistItemActivityPolicy datalistItemActivityPolicy;

	private DatalistPolicies datalistPolicies;

	private NodeService nodeService;
	
	/**
	 * Being static, this flag is shared by every instance of the class in the same class loader,
	 * so only the first instance to finish construction binds any behaviours.
	 */
	private static boolean initialized = false;

	/**
	 * setTypes must have run before this, or typeQNames is null and the loop throws a
	 * NullPointerException.
	 */
	@PostConstruct
	protected void postConstruct() {
		if(!initialized){
			LOGGER.info( "Initialized " + getClass().getName() );
			for (final QName type : typeQNames) {
				if (LOGGER.isTraceEnabled()) {
					LOGGER.trace(String.format("Binding to type %s", type));
				}

				// JavaBehaviour finds the method by name through reflection, so these strings must
				// stay in step with the public method names below. TRANSACTION_COMMIT queues the
				// calls until the transaction commits rather than running them at the moment of
				// the event.
				final JavaBehaviour onCreateNodeBehaviour = new JavaBehaviour(this, "onCreateNodeForDatalistTypes",
						Behaviour.NotificationFrequency.TRANSACTION_COMMIT);
				final JavaBehaviour onUpdateNodeBehaviour = new JavaBehaviour(this, "onUpdateNodeForDatalistTypes",
						Behaviour.NotificationFrequency.TRANSACTION_COMMIT);

				policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, type,
						onCreateNodeBehaviour);
				policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, type,
						onUpdateNodeBehaviour);
			}

			initialized = true;
		}
	}

	public void onCreateNodeForDatalistTypes(final ChildAssociationRef childAssocRef) {
        if( LOGGER.isTraceEnabled() ) LOGGER.trace( getClass().getName()+ ": onCreateNodeForDatalistTypes start" );

		// Runs as the system user, so the delegated policies can read and write nodes the creating
		// user may lack rights to.
		AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<Void>() {
			@Override
			public Void doWork() throws Exception {
				// Only handle specific data list types
				final QName nodeType = nodeService.getType(childAssocRef.getChildRef());
				// A class behaviour bound to a type also fires for its subtypes, so this
				// exact-match check drops nodes whose own type was not configured.
				if (!typeQNames.contains(nodeType)) {
					return null;
				}

				// The order is fixed: the generic item policy, then the name update, then the
				// type-specific dispatch, then activity posting, so later steps see any changes
				// the earlier ones made.
				dataListItemPolicies.onCreateNode(childAssocRef);
				updateDatalistItemNamePolicy.onCreateNode(childAssocRef);
				datalistPolicies.onCreateNode(childAssocRef);
				datalistItemActivityPolicy.onCreateNode(childAssocRef);
		        if( LOGGER.isTraceEnabled() ) LOGGER.trace( this.getClass().getName()+ ": onCreateNodeForDatalistTypes end" );
				return null;
			}
		}, AuthenticationUtil.getSystemUserName());
	}

	/**
	 * Unlike create, this runs in the caller's own authentication context and does no type check,
	 * so subtypes of a bound type reach the name policy as well.
	 */
	public void onUpdateNodeForDatalistTypes(NodeRef nodeRef) {
        if( LOGGER.isTraceEnabled() ) LOGGER.trace( getClass().getName()+ ": onUpdateNodeForDatalistTypes start" );
		updateDatalistItemNamePolicy.onUpdateNode(nodeRef);
        if( LOGGER.isTraceEnabled() ) LOGGER.trace( getClass().getName()+ ": onUpdateNodeForDatalistTypes end" );
	}

	/**
	 * Each string goes through QName.createQName, which expects the full namespace-and-local-name
	 * string form. Repeated entries are added once, so ["x", "x"] yields a single QName and a
	 * single binding.
	 */
	public void setTypes(Collection<String> types) {
		typeQNames = new ArrayList<QName>(types.size());
		for (String type : types) {
			QName typeQName = QName.createQName(type);
			if (!typeQNames.contains(typeQName)) {
				typeQNames.add(typeQName);
			}
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Added type " + type);
			}
		}
	}

	@Required
	public void setDatalistItemActivityPolicy(DatalistItemActivityPolicy datalistItemActivityPolicy) {
		this.datalistItemActivityPolicy = datalistItemActivityPolicy;
	}

	@Required
	public void setDataListItemPolicies(DataListItemPolicies dataListItemPolicies) {
		this.dataListItemPolicies = dataListItemPolicies;
	}

	@Required
	public void setPolicyComponent(PolicyComponent policyComponent) {
		this.policyComponent = policyComponent;
	}

	@Required
	public void setUpdateDatalistItemNamePolicy(UpdateDatalistItemNamePolicy updateDatalistItemNamePolicy) {
		this.updateDatalistItemNamePolicy = updateDatalistItemNamePolicy;
	}

	@Required
	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}
	
	@Required
	public void setDatalistPolicies(DatalistPolicies datalistPolicies) {
		this.datalistPolicies = datalistPolicies;
	}

}
