// Stand-in for the repository host: the site service.
package org.alfresco.service.cmr.site;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;

public interface SiteService
{
    String DOCUMENT_LIBRARY = "documentLibrary";

    SiteInfo createSite(String sitePreset, String shortName, String title, String description,
            SiteVisibility visibility, QName siteType);

    void deleteSite(String shortName);

    SiteInfo getSite(String shortName);

    SiteInfo getSite(NodeRef nodeRef);

    boolean hasSite(String shortName);

    String getSiteShortName(NodeRef nodeRef);

    NodeRef getSiteRoot();

    List<SiteInfo> listSites(String userName);

    List<SiteInfo> findSites(String filter, String sitePresetFilter, int size);

    String resolveSite(String group);

    NodeRef createContainer(String shortName, String componentId, QName containerType,
            Map<QName, Serializable> containerProperties);

    NodeRef getContainer(String shortName, String componentId);

    boolean hasContainer(String shortName, String componentId);

    String getSiteGroup(String shortName);

    String getSiteRoleGroup(String shortName, String role);

    List<String> getSiteRoles(String shortName);

    void setMembership(String shortName, String authorityName, String role);

    void removeMembership(String shortName, String authorityName);

    String getMembersRole(String shortName, String authorityName);

    SiteMemberInfo getMembersRoleInfo(String shortName, String authorityName);

    boolean isMember(String shortName, String authorityName);

    Map<String, String> listMembers(String shortName, String nameFilter, String roleFilter, int size,
            boolean collapseGroups);

    List<SiteMemberInfo> listMembersInfo(String shortName, String nameFilter, String roleFilter, int size,
            boolean collapseGroups);
}
