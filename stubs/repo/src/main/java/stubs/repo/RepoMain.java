// Stand-in for the repository host: the program's start (settings: repo.port, repo.import).
package stubs.repo;

public final class RepoMain {

    private RepoMain() {
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("repo.port", 8080);
        RepoHost host = new RepoHost();
        host.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
        System.out.println("Repository stand-in serving " + host.getServiceUrl() + " (user by HTTP basic auth; admin is the administrator)");
        Thread.currentThread().join();
    }
}
