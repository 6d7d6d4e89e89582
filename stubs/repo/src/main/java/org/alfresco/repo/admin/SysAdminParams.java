// Stand-in for the repository host: the server's public address settings.
package org.alfresco.repo.admin;

public interface SysAdminParams {

    String getAlfrescoProtocol();

    String getAlfrescoHost();

    int getAlfrescoPort();

    String getAlfrescoContext();

    String getShareProtocol();

    String getShareHost();

    int getSharePort();

    String getShareContext();
}
