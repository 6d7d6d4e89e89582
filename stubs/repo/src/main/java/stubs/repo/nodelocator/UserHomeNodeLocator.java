// Stand-in for the repository host: locates the current user's home folder.
package stubs.repo.nodelocator;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;

/** Returns null when the user has no person node or no home folder. */
public class UserHomeNodeLocator extends AbstractNodeLocator {

    public static final String NAME = "userhome";

    private static final QName PROP_HOMEFOLDER = QName.createQName(NamespaceService.CONTENT_MODEL_1_0_URI, "homeFolder");

    private PersonService personService;
    private NodeService nodeService;

    public void setPersonService(PersonService personService) {
        this.personService = personService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    @Override
    public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {
        NodeRef person = personService.getPersonOrNull(AuthenticationUtil.getFullyAuthenticatedUser());
        if (person == null) {
            return null;
        }
        return (NodeRef) nodeService.getProperty(person, PROP_HOMEFOLDER);
    }

    @Override
    public String getName() {
        return NAME;
    }
}
