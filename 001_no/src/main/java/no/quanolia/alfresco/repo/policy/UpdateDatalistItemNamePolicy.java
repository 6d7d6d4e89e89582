/*
 * Keeps a datalist item's name and description derived from its data. On create and on update,
 * updateName runs as the system user, takes the name from the workflow service's item description
 * and the description from the various document type property, and writes each value that is not
 * blank. Behaviours on the node are disabled while writing so these property changes do not
 * re-enter onUpdateNode. Names are cleaned into valid file names, and any value matching a
 * sibling's name gets random digits appended.
 */
package no.quanolia.alfresco.repo.policy;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowServiceImpl;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.FileNameValidator;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class UpdateDatalistItemNamePolicy extends AbstractPolicy
    implements InitializingBean, NodeServicePolicies.OnCreateNodePolicy, NodeServicePolicies.OnUpdateNodePolicy {

  private static final Logger LOGGER = Logger.getLogger(UpdateDatalistItemNamePolicy.class);
  private LyseWorkflowServiceImpl lyseWorkflowService;

  /**
   * @param lyseWorkflowService the lyseWorkflowService to set
   */
  public void setLyseWorkflowService(LyseWorkflowServiceImpl lyseWorkflowService) {
    this.lyseWorkflowService = lyseWorkflowService;
  }

  private void updateName(final NodeRef nodeRef) {

    // System user so the rename works regardless of the caller's rights on the node or its parent.
    AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Void>() {

      @Override
      public Void doWork() throws Exception {

        // if the node has been marked as deleted, stop the process
        if (!nodeService.exists(nodeRef)) {
          return null;
        }

        String name = null;
        String description = null;

        name = getNameWithValidQName(nodeRef);
        description = getDescriptionWithValidQName(nodeRef);

        try {
          // Disabled for this node only, so writing name and description does not fire
          // onUpdateNode again and loop; the finally block re-enables it even if a write throws.
          behaviourFilter.disableBehaviour(nodeRef);

          setPropertyIsNotBlank(nodeRef, ContentModel.PROP_NAME, name);
          setPropertyIsNotBlank(nodeRef, ContentModel.PROP_DESCRIPTION, description);

        } finally {
          behaviourFilter.enableBehaviour(nodeRef);
        }
        return null;
      }
    });

  }

  private String getNameWithValidQName(NodeRef nodeRef) {
    String itemIdentifier = lyseWorkflowService.getDatalistItemDescription(nodeRef);
    return itemIdentifier;
  }

  private String getDescriptionWithValidQName(NodeRef nodeRef) {
    String propertyValue = (String) nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE);
    return propertyValue;
  }

  private void logTraceEnabled(String message) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(message);
    }
  }

  private void setPropertyIsNotBlank(NodeRef nodeRef, QName qname, String value) {
    if (StringUtils.isNotBlank(value)) {
      logTraceEnabled("Setting " + qname.getLocalName() + " : " + value);

      // Only the name gets file-name cleaning; the description is written as read, apart from the
      // duplicate check.
      if(qname == ContentModel.PROP_NAME){
        //Replace characters that are not allowed in file names
        value = FileNameValidator.getValidFileName(value);

        //Remove trailing periods
        value = value.replaceAll("\\.+$", "").trim();
      }
      // Runs for the description too, comparing it against the siblings' names.
      value = checkDuplicateNames(nodeRef, value);
      nodeService.setProperty(nodeRef, qname, value);
    }
  }

  //Ensures the value differs from the names of the sibling nodes
  private String checkDuplicateNames(NodeRef nodeRef, String value) {

    // Siblings are all children of the node's primary parent; the node itself is skipped so its
    // own current name is not counted as a clash.
    for(ChildAssociationRef children : nodeService.getChildAssocs(nodeService.getPrimaryParent(nodeRef).getParentRef())){
      NodeRef child = children.getChildRef();
      if(child.equals(nodeRef)){
        continue;
      }

      //If a sibling has exactly the same name, append 8 random digits
      if(nodeService.getProperty(child, ContentModel.PROP_NAME).equals(value)){
        // Appending changes value, so later siblings are compared with the new value; for example
        // "Item" matching one sibling becomes "Item" followed by 8 digits.
        value += RandomStringUtils.randomNumeric(8);
      }
    }
    return value;
  }

  @Override
  public void onCreateNode(ChildAssociationRef childAssocRef) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("onCreateNode called");
    }
    // The child of the new association is the created item.
    updateName(childAssocRef.getChildRef());
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("onCreateNode end");
    }
  }

  @Override
  public void onUpdateNode(NodeRef nodeRef) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("onUpdateNode called");
    }
    updateName(nodeRef);
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("onUpdateNode end");
    }
  }
}
