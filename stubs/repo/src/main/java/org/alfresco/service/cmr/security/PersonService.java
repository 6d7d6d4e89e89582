// Stand-in for the repository host: people (cm:person nodes).
package org.alfresco.service.cmr.security;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.query.PagingRequest;
import org.alfresco.query.PagingResults;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.Pair;

public interface PersonService
{
    NodeRef getPerson(String userName);

    PersonInfo getPerson(NodeRef personRef);

    NodeRef getPersonOrNull(String userName);

    boolean personExists(String userName);

    NodeRef createPerson(Map<QName, Serializable> properties);

    void deletePerson(String userName);

    PagingResults<PersonInfo> getPeople(String pattern, List<QName> filterStringProps,
            List<Pair<QName, Boolean>> sortProps, PagingRequest pagingRequest);

    PagingResults<PersonInfo> getPeople(String pattern, List<QName> filterStringProps, Set<QName> inclusiveAspects,
            Set<QName> exclusiveAspects, boolean includeAdministrators, List<Pair<QName, Boolean>> sortProps,
            PagingRequest pagingRequest);

    class PersonInfo
    {
        private final NodeRef nodeRef;
        private final String userName;
        private final String firstName;
        private final String lastName;

        public PersonInfo(NodeRef nodeRef, String userName, String firstName, String lastName)
        {
            this.nodeRef = nodeRef;
            this.userName = userName;
            this.firstName = firstName;
            this.lastName = lastName;
        }

        public NodeRef getNodeRef()
        {
            return nodeRef;
        }

        public String getUserName()
        {
            return userName;
        }

        public String getFirstName()
        {
            return firstName;
        }

        public String getLastName()
        {
            return lastName;
        }
    }
}
