// Stand-in for the web-UI host: its start. Loads the module's web-extension context and config, serves its
// web scripts on share.port and, given a nodeRef, prints each configured evaluator's decision for that node.
package stubs.share;

public class ShareMain
{
    /**
     * Arguments: [nodeRef [taskId]]. Settings (system properties): share.port (8081), repo.port (8080),
     * share.user (admin), share.password (admin), share.nodeRef, share.task, share.serve (true: keep serving).
     */
    public static void main(String[] args) throws Exception
    {
        String nodeRef = args.length > 0 ? args[0] : System.getProperty("share.nodeRef");
        String taskId = args.length > 1 ? args[1] : System.getProperty("share.task");
        taskId = taskId != null && taskId.isEmpty() ? null : taskId;
        int port = Integer.parseInt(System.getProperty("share.port", "8081"));
        ShareSession session = new ShareSession(System.getProperty("share.user", "admin"), System.getProperty("share.password", "admin"));

        ShareHost host = new ShareHost();
        ShareServer server = new ShareServer(host);
        server.start(port);
        System.out.println("Web-UI stand-in serving http://localhost:" + server.getPort() + "/share/service (web scripts: "
                + server.getDescriptors().size() + ")");

        if (nodeRef != null && !nodeRef.isEmpty())
        {
            System.out.println("Evaluators for " + nodeRef + " as " + session.getUserId() + ":");
            for (EvaluatorReport.Decision decision : new EvaluatorReport(host, new ExtensionModules()).evaluate(nodeRef, taskId, session))
            {
                System.out.println("  " + decision);
            }
        }
        if (!Boolean.parseBoolean(System.getProperty("share.serve", "true")))
        {
            server.stop();
            host.close();
        }
    }
}
