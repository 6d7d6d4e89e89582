/*
 * After a correspondence or civil correspondence data-list item is saved, records whether its
 * sender is the company or the contractor, based on the submitting user's group membership in the
 * item's site. afterPersist acts only when the persisted object is a NodeRef of one of those two
 * types; the other three hooks do nothing. The lookup and the property write run as the system
 * user. getSender still reads the fully authenticated user, which runAsSystem leaves unchanged. A
 * user in neither kind of group makes afterPersist throw.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.AuthorityService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;

public class SetSenderOfCorrespondenceFormFilter<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType>
{
    private SiteService siteService;
    private AuthorityService authorityService;
    private ProjectService projectService;
    private NodeService nodeService;

    @Override
    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
    }

    @Override
    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
    }

    @Override
    public void beforePersist(ItemType item, FormData data)
    {
    }

    @Override
    public void afterPersist(ItemType item, FormData data, final PersistType persistedObject)
    {
        if (persistedObject instanceof NodeRef)
        {
            final NodeRef nodeRef = (NodeRef) persistedObject;

            if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(nodeService.getType(nodeRef)))
            {
                // Running as system means the site lookup, group queries and property write are
                // not limited by the user's permissions on the new item.
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        String sender = getSender(nodeRef, LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM);
                        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_FROM, sender);
                        return null;
                    }
                });
            }
            else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(nodeService.getType(nodeRef)))
            {
                AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>()
                {
                    @Override
                    public Void doWork() throws Exception
                    {
                        String sender = getSender(nodeRef, LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM);
                        nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_FROM, sender);
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Gets the sender value for dataType by checking each group in the site's company list, then
     * in its contractor list, against the authorities of the user. Contractor is checked last, so
     * a user in both a company and a contractor group gets CONTRACTOR. Any other dataType leaves
     * sender empty and therefore throws.
     */
    private String getSender(NodeRef nodeRef, QName dataType)
    {
        String fullyAuthenticatedUser = AuthenticationUtil.getFullyAuthenticatedUser();

        SiteInfo site = siteService.getSite(nodeRef);

        Set<String> authoritiesForUser = authorityService.getAuthoritiesForUser(fullyAuthenticatedUser);

        // Check company groups
        List<String> companyGroups = projectService.getCompanyGroups(site.getShortName());
        // Empty means no group matched; the blank check below turns that into an error keyed
        // error.usernotingroup.
        String sender = "";

        if (dataType.equals(LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM))
        {
            for (String group : companyGroups)
            {
                // The loop does not stop at a match; later matches in the same list only assign
                // the same value again.
                if (authoritiesForUser.contains(group))
                {
                    sender = LyseDatalistModel.CorrespondenceFrom.COMPANY.getValue();
                }
            }

            List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
            for (String group : contractorGroups)
            {
                if (authoritiesForUser.contains(group))
                {
                    sender = LyseDatalistModel.CorrespondenceFrom.CONTRACTOR.getValue();
                }
            }
        }
        else if (dataType.equals(LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM))
        {
            for (String group : companyGroups)
            {
                if (authoritiesForUser.contains(group))
                {
                    sender = LyseDatalistModel.CivilCorrespondenceFrom.COMPANY.getValue();
                }
            }

            List<String> contractorGroups = projectService.getContractorGroups(site.getShortName());
            for (String group : contractorGroups)
            {
                if (authoritiesForUser.contains(group))
                {
                    sender = LyseDatalistModel.CivilCorrespondenceFrom.CONTRACTOR.getValue();
                }
            }
        }

        // If for any reason the sender is not set, throw exception.
        if (StringUtils.isBlank(sender))
        {
            throw new AlfrescoRuntimeException("error.usernotingroup");
        }

        return sender;
    }

    public void setSiteService(SiteService siteService)
    {
        this.siteService = siteService;
    }

    public void setAuthorityService(AuthorityService authorityService)
    {
        this.authorityService = authorityService;
    }

    public void setProjectService(ProjectService projectService)
    {
        this.projectService = projectService;
    }

    public void setNodeService(NodeService nodeService)
    {
        this.nodeService = nodeService;
    }
}
