// Stand-in for the repository host: tells long jobs that the VM is shutting down.
package org.alfresco.util;

public class VmShutdownListener {

    private volatile boolean vmShuttingDown;

    public VmShutdownListener(final String name) {
        Runtime.getRuntime().addShutdownHook(new Thread(name + "-shutdown") {
            @Override
            public void run() {
                vmShuttingDown = true;
            }
        });
    }

    public boolean isVmShuttingDown() {
        return vmShuttingDown;
    }
}
