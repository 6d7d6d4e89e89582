// Stand-in for the web-UI host: the <forms> element of a config section, its forms by id.
package org.alfresco.web.config.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.extensions.config.ConfigElement;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormsConfigElement implements ConfigElement
{
    /** Forms by id; the form without an id is the default form, under "". */
    private final Map<String, FormConfigElement> forms = new LinkedHashMap<String, FormConfigElement>();

    public static FormsConfigElement read(Element element)
    {
        FormsConfigElement forms = new FormsConfigElement();
        NodeList formNodes = element.getElementsByTagName("form");
        for (int i = 0; i < formNodes.getLength(); i++)
        {
            FormConfigElement form = new FormConfigElement((Element) formNodes.item(i));
            forms.forms.put(form.getId(), form);
        }
        return forms;
    }

    public String getName()
    {
        return "forms";
    }

    public FormConfigElement getForm(String id)
    {
        return forms.get(id);
    }

    public ConfigElement combine(ConfigElement other)
    {
        FormsConfigElement combined = new FormsConfigElement();
        combined.forms.putAll(forms);
        combined.forms.putAll(((FormsConfigElement) other).forms);
        return combined;
    }
}
