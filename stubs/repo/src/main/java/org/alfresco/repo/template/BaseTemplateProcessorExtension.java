// Stand-in for the repository host: base of a template root object, registered under its extension name.
package org.alfresco.repo.template;

import stubs.repo.jscript.ProcessorExtensionRegistry;

public abstract class BaseTemplateProcessorExtension {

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

    /** Registers this root object with the template processor (Spring init-method). */
    public void register() {
        if (processor != null) {
            processor.register(extensionName, this);
        }
    }
}
