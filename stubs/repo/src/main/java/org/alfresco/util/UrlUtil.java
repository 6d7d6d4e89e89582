// Stand-in for the repository host: builds public server URLs.
package org.alfresco.util;

import org.alfresco.repo.admin.SysAdminParams;

public final class UrlUtil {

    private UrlUtil() {
    }

    public static String getShareUrl(SysAdminParams sysAdminParams) {
        return buildUrl(sysAdminParams.getShareProtocol(), sysAdminParams.getShareHost(), sysAdminParams.getSharePort(),
                sysAdminParams.getShareContext());
    }

    public static String getAlfrescoUrl(SysAdminParams sysAdminParams) {
        return buildUrl(sysAdminParams.getAlfrescoProtocol(), sysAdminParams.getAlfrescoHost(),
                sysAdminParams.getAlfrescoPort(), sysAdminParams.getAlfrescoContext());
    }

    private static String buildUrl(String protocol, String host, int port, String context) {
        StringBuilder url = new StringBuilder();
        url.append(protocol).append("://").append(host);
        boolean defaultPort = ("http".equals(protocol) && port == 80) || ("https".equals(protocol) && port == 443);
        if (!defaultPort) {
            url.append(':').append(port);
        }
        url.append('/').append(context);
        return url.toString();
    }
}
