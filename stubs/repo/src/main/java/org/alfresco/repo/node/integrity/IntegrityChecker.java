// Stand-in for the repository host: the integrity checker; the stand-in checks nothing but keeps the switch.
package org.alfresco.repo.node.integrity;

public class IntegrityChecker {

    private volatile boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
