// Stand-in for the repository host: a site member, its role and whether the role comes through a group.
package stubs.repo.site;

import org.alfresco.service.cmr.site.SiteMemberInfo;

public class SiteMemberInfoImpl implements SiteMemberInfo
{
    private final String memberName;
    private final String memberRole;
    private final boolean memberOfGroup;

    public SiteMemberInfoImpl(String memberName, String memberRole, boolean memberOfGroup)
    {
        this.memberName = memberName;
        this.memberRole = memberRole;
        this.memberOfGroup = memberOfGroup;
    }

    @Override
    public String getMemberName()
    {
        return memberName;
    }

    @Override
    public String getMemberRole()
    {
        return memberRole;
    }

    @Override
    public boolean isMemberOfGroup()
    {
        return memberOfGroup;
    }
}
