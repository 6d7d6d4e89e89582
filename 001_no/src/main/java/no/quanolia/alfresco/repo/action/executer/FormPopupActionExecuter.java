/*
 * Replaces the members of one group that belongs to a site with a chosen list of people. The
 * caller must name exactly one existing site and be its project administrator, and after that the
 * group work runs as the system user. The group must sit inside the site's own group. Its current
 * children are removed, and then each receiver's user name is added.
 */
package no.quanolia.alfresco.repo.action.executer;

import java.util.Collection;
import java.util.List;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.security.AuthorityType;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.collections.CollectionUtils;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class FormPopupActionExecuter extends ActionExecuterAbstractBase implements InitializingBean {
	/**
	 * Receivers are person nodes, and each one is rebuilt below from its toString form.
	 */
	public static final String PARAM_USERS = "users";	// List[dataList items]
	public static final String PARAM_GROUP = "group";	// Group
	public static final String PARAM_SITE = "site";	
	
	AuthorityService authorityService;
	NodeService nodeService;
	SiteService siteService;
	ProjectService projectService;
	
	@SuppressWarnings("unchecked")
	@Override
	protected void executeImpl(Action action, NodeRef actionedUponNodeRef) {
		
		final Collection receivers = (Collection) action.getParameterValue( PARAM_USERS );
		final Collection group = (Collection) action.getParameterValue( PARAM_GROUP );
		final List siteList = (List) action.getParameterValue( PARAM_SITE );
		
		// Action is only allowed in the context of a site where the current user is project administrator
		SiteInfo siteInfo = null;
		// Zero or several site names leave siteInfo null, and so does an unknown short name, so
		// each of these cases ends in error.notInSiteContext.
		if ( ! CollectionUtils.isEmpty( siteList ) && siteList.size() == 1 ) {
			String siteShortName = (String) siteList.get( 0 );
			siteInfo = siteService.getSite( siteShortName );
		}
		
		if ( siteInfo == null ) {
			throw new AlfrescoRuntimeException( "error.notInSiteContext" );
		}
		
		// The admin check uses the real caller, before any switch to system rights.
		String user = AuthenticationUtil.getFullyAuthenticatedUser();
		
		if ( ! projectService.isProjectAdministrator( user, siteInfo ) ) {
			throw new AlfrescoRuntimeException( "error.unauthorized" );
		}
		
		// Declared final so the anonymous work class below can read it.
		final String siteGroup = siteService.getSiteGroup( siteInfo.getShortName() );

		// The membership changes run with system rights only after the checks above have passed.
		AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>(){

			@Override
			public NodeRef doWork() throws Exception {
				// A missing group parameter or an empty one leaves everything unchanged.
				if ( group == null )
					return null;
				
				if ( !group.isEmpty()) {
					// Only the first group name is used; any further entries are ignored.
					String groupName = group.toArray()[0].toString();
					// The group has to belong to the site the action is run in
					if ( ! authorityService.getContainingAuthorities( AuthorityType.GROUP, groupName, false ).contains( siteGroup ) ) {
						throw new AlfrescoRuntimeException( "error.unauthorized" );
					}
					NodeRef groupNode = authorityService.getAuthorityNodeRef(groupName);

					// Every child association of the group node is removed, which empties the
					// group before the new members go in.
					List<ChildAssociationRef> children = nodeService.getChildAssocs(groupNode);
					for (ChildAssociationRef siteChildAssoc : children) {
						nodeService.removeChild(groupNode, siteChildAssoc.getChildRef());
					}
				} else
					return null;
					
				// With no receivers, the group stays empty after the clearing above.
				if ( receivers == null )
					return null;
				
				for (Object member : receivers) {		
					// Example: receivers [personA, personB] with group [GROUP_x] leave GROUP_x
					// holding exactly the user names of those two people.
					NodeRef person = new 	NodeRef(member.toString());
					authorityService.addAuthority(group.toArray()[0].toString(),(String)nodeService.getProperty(person, ContentModel.PROP_USERNAME));
				}
				return null;
			}
		});
		
	}

	/**
	 * All three parameters are optional and multi-valued, which is why each one arrives as a
	 * collection.
	 */
	protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        paramList.add(new ParameterDefinitionImpl(PARAM_USERS, DataTypeDefinition.NODE_REF, false,
                getParamDisplayLabel(PARAM_USERS), true));
        
        paramList.add(new ParameterDefinitionImpl(PARAM_GROUP, DataTypeDefinition.TEXT , false,
                getParamDisplayLabel(PARAM_GROUP), true));
        
        paramList.add(new ParameterDefinitionImpl(PARAM_SITE, DataTypeDefinition.TEXT, false,
                getParamDisplayLabel(PARAM_SITE), true));
   }
	
	/**
	 * Spring calls this after injection, so a missing service stops the bean at startup.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull( nodeService );
		Assert.notNull( authorityService );
		Assert.notNull( siteService );
		Assert.notNull( projectService );
	}

	public void setNodeService( NodeService nodeService ) {
		this.nodeService = nodeService;
	}
	
	public void setAuthorityService( AuthorityService authorityService ) {
		this.authorityService = authorityService;
	}
	
	public void setProjectService( ProjectService projectService ) {
		this.projectService = projectService;
	}
	
	public void setSiteService( SiteService siteService ) {
		this.siteService = siteService;
	}
}
