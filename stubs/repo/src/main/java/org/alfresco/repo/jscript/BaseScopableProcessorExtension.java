// Stand-in for the repository host: base of a script root object that knows the script scope it runs in.
package org.alfresco.repo.jscript;

import org.mozilla.javascript.Scriptable;

import stubs.repo.jscript.ProcessorExtensionRegistry;

public abstract class BaseScopableProcessorExtension {

    private final ThreadLocal<Scriptable> scope = new ThreadLocal<Scriptable>();
    private String extensionName;
    private ProcessorExtensionRegistry processor;

    public void setExtensionName(String extensionName) {
        this.extensionName = extensionName;
    }

    public String getExtensionName() {
        return extensionName;
    }

    public void setProcessor(ProcessorExtensionRegistry processor) {
        this.processor = processor;
    }

    /** Registers this root object under its extension name with the script processor (Spring init-method). */
    public void register() {
        if (processor != null) {
            processor.register(extensionName, this);
        }
    }

    /** The scope of the script running in this thread. */
    public void setScope(Scriptable scope) {
        this.scope.set(scope);
    }

    public Scriptable getScope() {
        return scope.get();
    }
}
