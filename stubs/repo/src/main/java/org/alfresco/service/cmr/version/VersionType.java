// Stand-in for the repository host: major or minor version.
package org.alfresco.service.cmr.version;

public enum VersionType {
    MAJOR, MINOR
}
