// Stand-in for the repository host: the versions of a node, newest first.
package org.alfresco.service.cmr.version;

import java.util.Collection;

public interface VersionHistory {

    Version getRootVersion();

    Version getHeadVersion();

    Collection<Version> getAllVersions();

    Version getVersion(String versionLabel);
}
