// Stand-in for the repository host: a search result over a list of nodes.
package stubs.repo.search;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.search.ResultSet;
import org.alfresco.service.cmr.search.ResultSetRow;
import org.alfresco.service.namespace.QName;

public class ListResultSet implements ResultSet
{
    private final List<NodeRef> nodeRefs;
    private final NodeService nodeService;

    public ListResultSet(List<NodeRef> nodeRefs, NodeService nodeService)
    {
        this.nodeRefs = new ArrayList<NodeRef>(nodeRefs);
        this.nodeService = nodeService;
    }

    @Override
    public int length()
    {
        return nodeRefs.size();
    }

    @Override
    public NodeRef getNodeRef(int n)
    {
        return nodeRefs.get(n);
    }

    @Override
    public List<NodeRef> getNodeRefs()
    {
        return new ArrayList<NodeRef>(nodeRefs);
    }

    /**
     * Empty because nothing is held open here, whereas Alfresco result sets are closed to release
     * search resources.
     */
    @Override
    public void close()
    {
    }

    @Override
    public Iterator<ResultSetRow> iterator()
    {
        final Iterator<NodeRef> it = nodeRefs.iterator();
        return new Iterator<ResultSetRow>()
        {
            public boolean hasNext()
            {
                return it.hasNext();
            }

            public ResultSetRow next()
            {
                final NodeRef nodeRef = it.next();
                return new ResultSetRow()
                {
                    public NodeRef getNodeRef()
                    {
                        return nodeRef;
                    }

                    public Serializable getValue(QName qname)
                    {
                        return nodeService.getProperty(nodeRef, qname);
                    }
                };
            }
        };
    }
}
