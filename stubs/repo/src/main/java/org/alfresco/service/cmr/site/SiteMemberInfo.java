// Stand-in for the repository host: a site member and its role.
package org.alfresco.service.cmr.site;

public interface SiteMemberInfo
{
    String getMemberName();

    String getMemberRole();

    boolean isMemberOfGroup();
}
