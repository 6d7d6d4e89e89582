/*
 * Grants rights on new discussion nodes created under nodes of the configured types. setTypes
 * converts the type names to QNames. afterPropertiesSet checks that every injected service is
 * present and binds the child-creation callback to the discussion association of each type. At
 * transaction commit the callback resolves the site of the parent node and adds a permission entry
 * for that site's consumer group on the child.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.Collection;

import no.quanolia.alfresco.repo.project.ProjectService;

import org.alfresco.model.ContentModel;
import org.alfresco.model.ForumModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.site.SiteModel;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Behaviour that gives the site consumer group contributor permission on
 * discussions created under nodes of the configured types.
 */
public class CreateDatalistForumPolicy extends AbstractPolicy implements
    NodeServicePolicies.OnCreateChildAssociationPolicy {

  private static final Logger LOGGER = Logger.getLogger(
      CreateDatalistForumPolicy.class);

  private DictionaryService dictionaryService;
  private SiteService siteService;
  private ProjectService projectService;
  /**
   * Filled by setTypes. afterPropertiesSet fails if setTypes was never called, while an empty
   * collection passes and binds nothing.
   */
  private Collection<QName> typeQNames;


  @Override
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();

    Assert.notNull(dictionaryService, "DictionaryService not set!");
    Assert.notNull(siteService, "SiteService not set!");
    Assert.notNull(projectService, "ProjectService not set!");
    Assert.notNull(typeQNames, "Types not set!");

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Initializing component");
    }

    for (QName type : typeQNames) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Binding to type %s", type));
      }

      // The behaviour's method name is taken from the local part of the policy QName, which must
      // match onCreateChildAssociation below. Binding on ASSOC_DISCUSSION limits the callback to
      // discussion children of each type.
      policyComponent.bindAssociationBehaviour(
          NodeServicePolicies.OnCreateChildAssociationPolicy.QNAME,
          type,
          ForumModel.ASSOC_DISCUSSION,
          new JavaBehaviour(
              this,
              NodeServicePolicies.OnCreateChildAssociationPolicy.
                  QNAME.getLocalName(),
              Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }

  }

  @Override
  public void onCreateChildAssociation(ChildAssociationRef childAssocRef,
                                       boolean isNewNode) {
    // Only newly created children are handled; an association added for an existing node leaves
    // its permissions as they are.
    if (isNewNode) {
      NodeRef parentNode = childAssocRef.getParentRef();
      NodeRef childNode = childAssocRef.getChildRef();

      SiteInfo siteInfo = siteService.getSite(parentNode);
      // The site is resolved from the parent. A parent outside any site only logs a warning and
      // changes nothing.
      if (siteInfo != null) {
        String consumerSiteGroup = siteService.getSiteRoleGroup(
            siteInfo.getShortName(), SiteModel.SITE_CONSUMER);

        if (StringUtils.isNotBlank(consumerSiteGroup)) {
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format(
                "Giving site contributor permissions for node %s (name: %s) to group %s",
                childNode,
                nodeService.getProperty(childNode, ContentModel.PROP_NAME),
                consumerSiteGroup));
          }

          // Inheritance is kept on so the discussion still receives the site's own permissions,
          // and the contributor entry for the consumer group is added on top. The final true makes
          // it an allow entry.
          permissionService.setInheritParentPermissions(childNode, true);
          permissionService.setPermission(childNode,
                                          consumerSiteGroup,
                                          SiteModel.SITE_CONTRIBUTOR, true);
        } else {
          // A blank group name means the role group could not be resolved, so no permission is
          // set.
          LOGGER.warn(String.format(
              "Could not resolve site group %s for site %s",
              SiteModel.SITE_CONSUMER, siteInfo.getShortName()));
        }
      } else {
        LOGGER.warn(String.format(
            "Could not find out which site node %s belongs to!",
            parentNode));
      }
    }
  }


  /**
   * DI setter.
   */
  @Override
  public void setDictionaryService(DictionaryService dictionaryService) {
    this.dictionaryService = dictionaryService;
  }

  /**
   * DI setter.
   */
  public void setSiteService(SiteService siteService) {
    this.siteService = siteService;
  }

  /**
   * DI setter.
   */
  public void setProjectService(ProjectService projectService) {
    this.projectService = projectService;
  }

  /**
   * DI setter.
   */
  public void setTypes(Collection<String> types) {
    typeQNames = new ArrayList<>(types.size());
    for (String type : types) {
      typeQNames.add(QName.createQName(type));
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Added type " + type);
      }
    }
  }

}
