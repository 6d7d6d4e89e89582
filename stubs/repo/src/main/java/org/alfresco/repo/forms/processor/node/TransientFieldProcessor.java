// Stand-in for the repository host: makes a form field that is stored nowhere, registered under its key.
package org.alfresco.repo.forms.processor.node;

import org.alfresco.repo.forms.Field;
import org.alfresco.repo.forms.FieldDefinition;
import org.alfresco.repo.forms.processor.FieldProcessor;
import org.alfresco.repo.forms.processor.FieldProcessorRegistry;
import org.apache.commons.logging.Log;

public abstract class TransientFieldProcessor implements FieldProcessor {

    private FieldProcessorRegistry fieldProcessorRegistry;

    public void setFieldProcessorRegistry(FieldProcessorRegistry fieldProcessorRegistry) {
        this.fieldProcessorRegistry = fieldProcessorRegistry;
    }

    /** Registers this processor under its key (Spring init-method). */
    public void register() {
        fieldProcessorRegistry.register(getRegistryKey(), this);
    }

    @Override
    public Field generateField(final String fieldName) {
        final FieldDefinition definition = makeTransientFieldDefinition();
        if (getLogger().isDebugEnabled()) {
            getLogger().debug("Generated transient field " + fieldName);
        }
        return new Field() {
            @Override
            public FieldDefinition getFieldDefinition() {
                return definition;
            }

            @Override
            public String getFieldName() {
                return definition.getName();
            }

            @Override
            public Object getValue() {
                // This stub always returns null because it is given no item data; the repository's
                // transient fields carry a value read from the item.
                return null;
            }
        };
    }

    protected abstract Log getLogger();

    protected abstract FieldDefinition makeTransientFieldDefinition();

    protected abstract String getRegistryKey();
}
