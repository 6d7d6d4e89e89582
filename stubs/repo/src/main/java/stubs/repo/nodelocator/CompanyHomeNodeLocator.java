// Stand-in for the repository host: locates the company home folder.
package stubs.repo.nodelocator;

import java.io.Serializable;
import java.util.Map;

import org.alfresco.repo.model.Repository;
import org.alfresco.repo.nodelocator.AbstractNodeLocator;
import org.alfresco.service.cmr.repository.NodeRef;

public class CompanyHomeNodeLocator extends AbstractNodeLocator {

    public static final String NAME = "companyhome";

    private Repository repositoryHelper;

    public void setRepositoryHelper(Repository repositoryHelper) {
        this.repositoryHelper = repositoryHelper;
    }

    @Override
    public NodeRef getNode(NodeRef source, Map<String, Serializable> params) {
        return repositoryHelper.getCompanyHome();
    }

    @Override
    public String getName() {
        return NAME;
    }
}
