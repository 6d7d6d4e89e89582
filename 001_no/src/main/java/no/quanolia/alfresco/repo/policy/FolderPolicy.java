/*
 * Maintains aspects on plain folders that pass the inherited hasParentWithAttachmentFolderAssoc
 * check. A newly created folder gets ASPECT_FOLDER_EDITABLE. On each update, cm:undeletable is
 * added while the folder has children and removed once it has none. Both handlers are bound to
 * cm:folder at transaction commit and run as the system user, so the checks and aspect changes do
 * not depend on the current user's permissions.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseModel;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class FolderPolicy extends AbstractPolicy implements NodeServicePolicies.OnCreateNodePolicy, InitializingBean,
    NodeServicePolicies.OnUpdateNodePolicy {
  private static final Logger LOGGER = Logger.getLogger(FolderPolicy.class);

  /**
   * Static, so binding happens once per loaded class even if several beans of this type are
   * created.
   */
  private static boolean isInitialized = false;

  @Override
  public void afterPropertiesSet() throws Exception {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entered afterPropertiesSet");
    }

    // Handler method names are taken from each policy QName's local part, so the methods must stay
    // named onCreateNode and onUpdateNode for the bindings to find them.
    if (!isInitialized) {

      // listen on folder creation
      policyComponent.bindClassBehaviour(NodeServicePolicies.OnCreateNodePolicy.QNAME, ContentModel.TYPE_FOLDER, new JavaBehaviour(this,
              NodeServicePolicies.OnCreateNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      // listen on folder updates
      policyComponent.bindClassBehaviour(NodeServicePolicies.OnUpdateNodePolicy.QNAME, ContentModel.TYPE_FOLDER, new JavaBehaviour(this,
              NodeServicePolicies.OnUpdateNodePolicy.QNAME.getLocalName(), Behaviour.NotificationFrequency.TRANSACTION_COMMIT));

      isInitialized = true;
    }
  }

  /**
   * The exists check is needed because this runs at commit, possibly after the folder was deleted
   * in the same transaction. The exact type comparison excludes folder subtypes, which a cm:folder
   * class binding also reaches.
   */
  @Override
  public void onCreateNode(final ChildAssociationRef childAssocRef) {
    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

      @Override
      public Object doWork() throws Exception {
        NodeRef folderNode = childAssocRef.getChildRef();

        if (nodeService.exists(folderNode) && ContentModel.TYPE_FOLDER.equals(nodeService.getType(folderNode)) && hasParentWithAttachmentFolderAssoc(folderNode)) {
          nodeService.addAspect(folderNode, LyseModel.ASPECT_FOLDER_EDITABLE, null);
        }
        return null;
      }
    });
  }

  /**
   * Re-evaluated on every update. For example, a folder with one child is given cm:undeletable,
   * and an update that finds no child associations removes the aspect again. Folders failing any
   * of the three checks are left untouched.
   */
  @Override
  public void onUpdateNode(final NodeRef nodeRef) {
    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Object>() {

      @Override
      public Object doWork() {
        if (nodeService.exists(nodeRef) && ContentModel.TYPE_FOLDER.equals(nodeService.getType(nodeRef)) && hasParentWithAttachmentFolderAssoc(nodeRef)) {
          // folder stays undeletable while it has at least one child
          if (nodeService.getChildAssocs(nodeRef).isEmpty()) {
            nodeService.removeAspect(nodeRef, ContentModel.ASPECT_UNDELETABLE);
          } else {
            nodeService.addAspect(nodeRef, ContentModel.ASPECT_UNDELETABLE, null);
          }
        }
        return null;
      }
    });
  }
}
