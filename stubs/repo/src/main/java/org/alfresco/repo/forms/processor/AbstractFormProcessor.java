// Stand-in for the repository host: base of a form processor chosen by a pattern on the item kind.
package org.alfresco.repo.forms.processor;

import java.util.regex.Pattern;

import org.alfresco.repo.forms.Item;

public abstract class AbstractFormProcessor implements FormProcessor {

    protected FormProcessorRegistry processorRegistry;
    protected String matchPattern;
    protected boolean active = true;
    private Pattern pattern;

    public void setProcessorRegistry(FormProcessorRegistry processorRegistry) {
        this.processorRegistry = processorRegistry;
    }

    /** Regular expression the item kind must match, e.g. "node". */
    public void setMatchPattern(String matchPattern) {
        this.matchPattern = matchPattern;
        this.pattern = Pattern.compile(matchPattern);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isApplicable(Item item) {
        return pattern != null && pattern.matcher(item.getKind()).matches();
    }

    /** Adds this processor to the registry (Spring init-method). */
    public void register() {
        processorRegistry.addProcessor(this);
    }
}
