// Stand-in for the repository host: result of a permission check.
package org.alfresco.service.cmr.security;

public enum AccessStatus
{
    /**
     * Unlike the repository enum, this has no UNDETERMINED value.
     */
    DENIED, ALLOWED
}
