// Stand-in for the repository host: the server's public address settings, set from the context.
package stubs.repo.admin;

import org.alfresco.repo.admin.SysAdminParams;

public class SysAdminParamsImpl implements SysAdminParams {

    private String alfrescoProtocol = "http";
    private String alfrescoHost = "localhost";
    private int alfrescoPort = 8080;
    private String alfrescoContext = "alfresco";
    private String shareProtocol = "http";
    private String shareHost = "localhost";
    private int sharePort = 8081;
    private String shareContext = "share";

    @Override
    public String getAlfrescoProtocol() {
        return alfrescoProtocol;
    }

    public void setAlfrescoProtocol(String alfrescoProtocol) {
        this.alfrescoProtocol = alfrescoProtocol;
    }

    @Override
    public String getAlfrescoHost() {
        return alfrescoHost;
    }

    public void setAlfrescoHost(String alfrescoHost) {
        this.alfrescoHost = alfrescoHost;
    }

    @Override
    public int getAlfrescoPort() {
        return alfrescoPort;
    }

    public void setAlfrescoPort(int alfrescoPort) {
        this.alfrescoPort = alfrescoPort;
    }

    @Override
    public String getAlfrescoContext() {
        return alfrescoContext;
    }

    public void setAlfrescoContext(String alfrescoContext) {
        this.alfrescoContext = alfrescoContext;
    }

    @Override
    public String getShareProtocol() {
        return shareProtocol;
    }

    public void setShareProtocol(String shareProtocol) {
        this.shareProtocol = shareProtocol;
    }

    @Override
    public String getShareHost() {
        return shareHost;
    }

    public void setShareHost(String shareHost) {
        this.shareHost = shareHost;
    }

    @Override
    public int getSharePort() {
        return sharePort;
    }

    public void setSharePort(int sharePort) {
        this.sharePort = sharePort;
    }

    @Override
    public String getShareContext() {
        return shareContext;
    }

    public void setShareContext(String shareContext) {
        this.shareContext = shareContext;
    }
}
