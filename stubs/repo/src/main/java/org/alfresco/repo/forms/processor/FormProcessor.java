// Stand-in for the repository host: generates and persists the forms of one kind of item.
package org.alfresco.repo.forms.processor;

import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.Item;

public interface FormProcessor {

    boolean isActive();

    boolean isApplicable(Item item);

    Form generate(Item item, List<String> fields, List<String> forcedFields, Map<String, Object> context);

    Object persist(Item item, FormData data);
}
