// Stand-in for the repository host: kinds of authority (users and groups).
package org.alfresco.service.cmr.security;

public enum AuthorityType
{
    USER, GROUP
}
