/*
 * Shares a document for commenting with a list of people, posting an optional comment and starting
 * one workflow per person. The node's site is found with system rights, and nothing happens unless
 * the site node has no lock. A non-blank description becomes a comment, posted as the system user
 * and linked to a version of the document. For restricted comments, each receiver is then given
 * read access through a SiteConsumer permission. Each person node among the receivers gets its own
 * workflow, which carries the comment node, description, due date and restriction.
 */
package no.quanolia.alfresco.repo.action.executer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import no.quanolia.alfresco.repo.action.constraint.CommentRestriction;
import no.quanolia.alfresco.repo.project.ProjectService;
import no.quanolia.alfresco.repo.service.LyseCommentService;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;

import org.alfresco.repo.action.ParameterDefinitionImpl;
import org.alfresco.repo.action.executer.ActionExecuterAbstractBase;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.action.Action;
import org.alfresco.service.cmr.action.ParameterDefinition;
import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.lock.LockService;
import org.alfresco.service.cmr.lock.LockStatus;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class ShareForCommentingWorkflowActionExecuter extends ActionExecuterAbstractBase implements InitializingBean {

    public static final String PARAM_DESCRIPTION = "share_description";
    public static final String PARAM_RECEIVERS = "receivers";
    public static final String PARAM_DUE_DATE = "due-date";
    public static final String PARAM_COMMENT_RESTRICTION = "comment-restriction";
	private static final Logger LOGGER = Logger.getLogger(ShareForCommentingWorkflowActionExecuter.class);

    private LyseWorkflowService lyseWorkflowService;
    private LyseCommentService lyseCommentService;
    private PermissionService permissionService;
    private PersonService personService;
    private ProjectService projectService;
    private SiteService siteService;
    private LockService lockService;
    
	/**
	 * Bean startup fails when any of the seven services was not injected.
	 */
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(lyseWorkflowService, "lyseWorkflowService");
		Assert.notNull(lyseCommentService, "lyseCommentService is null");
		Assert.notNull(permissionService, "permissionService is null");
		Assert.notNull(personService, "personService is null");
		Assert.notNull(projectService, "projectService is null");
		Assert.notNull(siteService, "siteService is null");
		Assert.notNull(lockService, "lockService is null");
	}

	@Override
    protected void executeImpl(final Action action, final NodeRef nodeRefToCommentOn) {

        // The site is looked up with system rights, so the caller's own read access to the site
        // node does not decide the outcome.
        SiteInfo site = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<SiteInfo>() {
			@Override
			public SiteInfo doWork() throws Exception {
				return siteService.getSite(nodeRefToCommentOn);
			}
        });
        LockStatus siteLockStatus = lockService.getLockStatus(site.getNodeRef());
        // Any lock on the site node makes the whole action a silent no-op, with no comment,
        // permission or workflow.
        if (siteLockStatus == LockStatus.NO_LOCK) {
	        final String description = (String) action.getParameterValue(PARAM_DESCRIPTION);
	        // The collection may hold entries of other types; only NodeRef entries are acted on
	        // below.
	        final Collection<?> receivers = (Collection<?>) action.getParameterValue(PARAM_RECEIVERS);
	        final Date dueDate = (Date) action.getParameterValue(PARAM_DUE_DATE);
	        final String commentRestriction = (String) action.getParameterValue(PARAM_COMMENT_RESTRICTION);
	        
	        if (LOGGER.isTraceEnabled()) {
	            LOGGER.trace(String.format("Description=%s, receivers=%s, dueDate=%s, commentRestriction=%s, datalistItemNodeRef=%s", description, receivers, dueDate, commentRestriction, nodeRefToCommentOn));
	        }
	        
			NodeRef commentNodeRef = null;
	        // Without a description, commentNodeRef stays null, so no permission is set and each
	        // workflow starts with a null comment.
	        if (StringUtils.isNotBlank(description)) {
	            commentNodeRef = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<NodeRef>() {
					@Override
					public NodeRef doWork() throws Exception {
						// The comment service receives the whole receiver list together with the
						// restriction and due date.
						NodeRef commentNodeRef = lyseCommentService.postShareForCommentingComment(nodeRefToCommentOn, description, (Collection<NodeRef>) receivers, commentRestriction, dueDate);
						// Ties the new comment to a version of the node being commented on.
						lyseCommentService.addDocumentVersionToComment(nodeRefToCommentOn, commentNodeRef);
						return commentNodeRef;
					}
	            });
	        }

	        for (Object receiver : receivers) {
	        	if (receiver instanceof NodeRef) {
		            NodeRef personNodeRef = (NodeRef) receiver;
		            // The person's user name feeds the company check, the permission grant and the
		            // trace output.
		            PersonService.PersonInfo person = personService.getPerson(personNodeRef);
		            
		            final String userName = person.getUserName();
		            final String shortName = site.getShortName();
		            // Company status is checked directly first, then through membership in the
		            // site's SiteCompanyObs groups, read with system rights.
		            boolean isCompanyUser = projectService.isCompanyUser(userName, shortName);
		            if (!isCompanyUser) {
		                isCompanyUser = AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
							@Override
							public Boolean doWork() throws Exception {
								ArrayList<String> grps = new ArrayList<String>();
								grps.addAll(projectService.getSiteGroups(shortName, "SiteCompanyObs"));
								return projectService.isSiteGroupMember(grps, userName);
							}
		                });
		            }
		            
		            if (LOGGER.isTraceEnabled()) {
		                LOGGER.trace(String.format("commentNodeRef=%s, isCompanyUser=%s", commentNodeRef, isCompanyUser));
		            }
		
		            // INTERNAL, CIVIL and ENGINEERING restrictions give the receiver SiteConsumer
		            // on the comment node; any other value, or none, gives nothing extra.
		            if (commentNodeRef != null && (StringUtils.equals(CommentRestriction.INTERNAL.toString(), commentRestriction) || StringUtils.equals(CommentRestriction.CIVIL.toString(), commentRestriction) || StringUtils.equals(CommentRestriction.ENGINEERING.toString(), commentRestriction))) {
		                if (LOGGER.isTraceEnabled()) {
		                    LOGGER.trace(String.format("Giving non-company user %s read permissions for the internal comment", person.getUserName()));
		                }
		                permissionService.setPermission(commentNodeRef, person.getUserName(), "SiteConsumer", true);
		            }
	
		            // Each receiver gets a separate workflow; a null id is only logged, and the
		            // loop goes on with the next person.
		            String workflowId = lyseWorkflowService.startShareForCommentingWorkflow(nodeRefToCommentOn, commentNodeRef, personNodeRef, description, dueDate, commentRestriction);
		            if (workflowId == null) {
		                LOGGER.warn("Could not start shareForCommenting workflow");
		            }
	        	}
	        }
			
	        if (LOGGER.isTraceEnabled()) {
		        LOGGER.trace("Finished");
	        }
        }
    }

    @Override
    protected void addParameterDefinitions(List<ParameterDefinition> paramList) {
        // Description, receivers and due date are mandatory, and receivers is multi-valued.
        paramList.add(new ParameterDefinitionImpl(PARAM_DESCRIPTION, DataTypeDefinition.TEXT, true, getParamDisplayLabel(PARAM_DESCRIPTION)));
        paramList.add(new ParameterDefinitionImpl(PARAM_RECEIVERS, DataTypeDefinition.NODE_REF, true, getParamDisplayLabel(PARAM_RECEIVERS), true));
        paramList.add(new ParameterDefinitionImpl(PARAM_DUE_DATE, DataTypeDefinition.DATE, true, getParamDisplayLabel(PARAM_DUE_DATE)));
        // The restriction is optional and single-valued, limited by the constraint named
        // lyse.action.constraint.comment-restriction.
        paramList.add(new ParameterDefinitionImpl(PARAM_COMMENT_RESTRICTION, DataTypeDefinition.TEXT, false,
                getParamDisplayLabel(PARAM_COMMENT_RESTRICTION), false, "lyse.action.constraint."
                        + PARAM_COMMENT_RESTRICTION));
    }

    public void setLockService(LockService lockService) {
        this.lockService = lockService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }

    public void setLyseCommentService(LyseCommentService lyseCommentService) {
        this.lyseCommentService = lyseCommentService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setProjectService(ProjectService projectService) {
        this.projectService = projectService;
    }
}
