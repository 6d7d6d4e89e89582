/*
 * Trims the comment visibility choices on an action form according to the target item and the
 * current user's roles. afterGenerate reads the target node from the destination entry of the
 * context and finds its site as the system user. It then either strips values from the
 * comment-restriction field or drops that field entirely; the persist hooks only log. On items
 * without the engineering aspect, non-company users get no visibility field and company users lose
 * the civil and engineering options. Engineering items go through
 * applyEngineeringRestrictionRuleset.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.EngineeringDocumentService;

import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.PropertyFieldDefinition;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.forms.processor.action.ActionFormResult;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.util.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class ShareForCommentingActionFormFilter extends AbstractFilter<Object, ActionFormResult> {


	private static final Logger logger = Logger.getLogger(ShareForCommentingActionFormFilter.class);
	private NodeService nodeService;
	private ProjectService projectService;
	private SiteService siteService;
	private EngineeringDocumentService engineeringDocumentService;

	@Override
	public void beforeGenerate(Object item, List<String> fields,
			List<String> forcedFields, Form form, Map<String, Object> context) {
		logger.debug("beforeGenerate");
	}

	@Override
	public void afterGenerate(Object obj, List<String> fields,
			List<String> forcedFields, Form form, Map<String, Object> context) {
		logger.debug("afterGenerate here we should remove two options from the comment visibility if not engineering document");
		String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
		if (context != null) {
			// Without a destination entry, the form is returned exactly as generated.
			String destination = (String) context.get("destination");
			NodeRef datalistItem = null;
			if (destination != null) {
				datalistItem = new NodeRef(destination);

				final NodeRef finalDlItem = datalistItem;
				// The site is looked up as system so it is found even when the user cannot read
				// the site node itself.
				SiteInfo site = AuthenticationUtil
						.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
							@Override
							public SiteInfo doWork() throws Exception {
								return siteService.getSite(finalDlItem);
							}
						});
				// For a node outside a site the site is null, and the form is left unchanged.
				if (site != null && nodeService.exists(datalistItem)) {
					if (!nodeService.hasAspect(datalistItem,
							LyseModel.ASPECT_ENGINEERING_ASPECT)) {
						// Non-company users on a non-engineering item get no choice at all,
						// because the whole field and its data are removed.
						if (!projectService.isCompanyUser(currentUser,
								site.getShortName())) {
							removeField("comment-restriction", form);
						} else {
							// Company users keep the field, with only the options left after
							// removing CIVIL and ENGINEERING.
							removeRestriction(form,CommentRestriction.CIVIL.toString());
							removeRestriction(form,CommentRestriction.ENGINEERING.toString());
						}
					} else {
						applyEngineeringRestrictionRuleset(form,datalistItem,site);
					}
				}
			}
		}
	}

	/**
	 * Each role check is made against the item, so roles are judged per item by
	 * EngineeringDocumentService. The branches are tested in order and only one runs, so a user
	 * who is both civil and engineering, or both interface and engineering, is treated as
	 * engineering. A user matching none of the checks keeps every option.
	 */
	private void applyEngineeringRestrictionRuleset(Form form,NodeRef datalistItem,SiteInfo site) {
		//If the user is only a civil user, the user will only be presented with Civil and public
		if(engineeringDocumentService.isCivilUser(datalistItem) && !engineeringDocumentService.isEngineeringUser(datalistItem)){
			removeRestriction(form,CommentRestriction.INTERNAL.toString());
			removeRestriction(form,CommentRestriction.ENGINEERING.toString());
		//An engineering user who is not a company user loses the internal option
		}else if(engineeringDocumentService.isEngineeringUser(datalistItem)){
			if(!projectService.isCompanyUser(AuthenticationUtil.getFullyAuthenticatedUser(), site.getShortName())){
				removeRestriction(form,CommentRestriction.INTERNAL.toString());
			}
		//If the user is interface, the user can see every comment
		}else if(engineeringDocumentService.isInterfaceUser(datalistItem)){
			
		}
	}

	/**
	 * Removes each field definition named fieldName and its form data. The data key is the name
	 * with colons turned to underscores and, for property fields, a prop_ prefix; e.g. a property
	 * field comment-restriction maps to prop_comment-restriction. Removal goes through the
	 * iterator so the list can change while it is being walked.
	 */
	private void removeField(String fieldName,Form form){
		 Iterator iterator = form.getFieldDefinitions().iterator();
		 
	        while (iterator.hasNext())
	        {
	        	FieldDefinition fieldDefinition = (FieldDefinition)iterator.next();
	        	
	        	if (fieldName.equals(fieldDefinition.getName()))
	            {
	                iterator.remove();
	                
	                // remove the associated data from Form data if it exists
	                String fieldNameDataset = fieldDefinition.getName().replace(":", "_");
	                if (fieldDefinition instanceof PropertyFieldDefinition)
	                {
	                    fieldNameDataset = "prop_" + fieldNameDataset;
	                }
	                
	                if (form.dataExists(fieldNameDataset))
	                {
	                    form.getFormData().removeFieldData(fieldNameDataset);
	                }
	                             
	            }
	        	
	        }
		
		
	}
	
	//Remove a restriction from the "comment-restriction" field. The restrictions are used to set who the comment should be visible to. 
	private void removeRestriction(Form form,String restrictionValueToRemove){
		// Only the first constraint of the field is edited, and its allowedValues list is changed
		// in place. Any allowed value whose text contains the restriction string is dropped, so
		// matching is by substring rather than equality. Non-property fields, and fields without
		// constraints, keep their options.
		Iterator<FieldDefinition> iterator = form.getFieldDefinitions().iterator();
	        while (iterator.hasNext()){
	        	FieldDefinition fieldDefinition = iterator.next();
	        	if("comment-restriction".equals(fieldDefinition.getName())){
	        		  String fieldName = fieldDefinition.getName().replace(":", "_");
	                if (fieldDefinition instanceof PropertyFieldDefinition) { 
		                    fieldName = "prop_" + fieldName;     
		                    List<PropertyFieldDefinition.FieldConstraint> constraints = ((PropertyFieldDefinition)fieldDefinition).getConstraints();
		                    if(!CollectionUtils.isEmpty(constraints)){
		                    	PropertyFieldDefinition.FieldConstraint visibilityConstraint = constraints.get(0);
		                    	Map<String, Object> parameters = visibilityConstraint.getParameters();
		                    	List<Object> allowedValues =   (List<Object>) parameters.get("allowedValues");
		                    	
		                    	Iterator vi = allowedValues.iterator();
		                    	while(vi.hasNext()){
		                    		String allowedValue = (String) vi.next();
		                    		if(allowedValue.contains(restrictionValueToRemove)){
		                    			vi.remove();
		                    		}
		                    	}
		                    }
		                    ((PropertyFieldDefinition)fieldDefinition).setConstraints(constraints);
	                }
	        	}
	        }

	}
	
	@Override
	public void beforePersist(Object item, FormData data) {
	}

	@Override
	public void afterPersist(Object item, FormData data, ActionFormResult persistedObject) {
		logger.debug("afterPersist");
	}

	public void setNodeService(NodeService nodeService) {
		this.nodeService = nodeService;
	}

	public void setProjectService(ProjectService projectService) {
		this.projectService = projectService;
	}

	public void setSiteService(SiteService siteService) {
		this.siteService = siteService;
	}

	public void setEngineeringDocumentService(
			EngineeringDocumentService engineeringDocumentService) {
		this.engineeringDocumentService = engineeringDocumentService;
	}

}
