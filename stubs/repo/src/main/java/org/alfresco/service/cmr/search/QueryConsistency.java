// Stand-in for the repository host: where a query reads from (all the same here: the live nodes).
package org.alfresco.service.cmr.search;

public enum QueryConsistency
{
    DEFAULT, EVENTUAL, TRANSACTIONAL
}
