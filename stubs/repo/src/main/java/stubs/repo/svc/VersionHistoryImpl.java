// Stand-in for the repository host: the versions of one node.
package stubs.repo.svc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionHistory;

public class VersionHistoryImpl implements VersionHistory {

    /** Oldest first. */
    private final List<Version> versions;

    public VersionHistoryImpl(List<Version> versions) {
        this.versions = new ArrayList<Version>(versions);
    }

    @Override
    public Version getRootVersion() {
        return versions.get(0);
    }

    @Override
    public Version getHeadVersion() {
        return versions.get(versions.size() - 1);
    }

    /** Newest first, as the host lists them. */
    @Override
    public Collection<Version> getAllVersions() {
        List<Version> all = new ArrayList<Version>(versions);
        Collections.reverse(all);
        return all;
    }

    @Override
    public Version getVersion(String versionLabel) {
        for (Version version : versions) {
            if (version.getVersionLabel().equals(versionLabel)) {
                return version;
            }
        }
        // An unknown label gives null in this stub, unlike Alfresco, which throws
        // VersionDoesNotExistException.
        return null;
    }
}
