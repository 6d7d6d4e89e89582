// Stand-in for the web-UI host: one <form> of a forms config: its visible fields and their appearance.
package org.alfresco.web.config.forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FormConfigElement
{
    private final String id;
    /** Field id to the modes it shows in (empty: every mode); null when the form lists no fields. */
    private Map<String, List<String>> shownFields;
    private final Map<String, String> labels = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> controlParams = new LinkedHashMap<String, Map<String, String>>();

    FormConfigElement(Element form)
    {
        this.id = form.getAttribute("id");
        // Only show elements are read here: hide elements and the force attribute of show, both
        // honoured by Share's forms config, have no effect in this stub.
        NodeList shows = form.getElementsByTagName("show");
        if (shows.getLength() > 0)
        {
            shownFields = new LinkedHashMap<String, List<String>>();
            for (int i = 0; i < shows.getLength(); i++)
            {
                Element show = (Element) shows.item(i);
                String forMode = show.getAttribute("for-mode");
                shownFields.put(show.getAttribute("id"),
                        forMode.isEmpty() ? new ArrayList<String>() : Arrays.asList(forMode.split("\\s*,\\s*")));
            }
        }
        NodeList fields = form.getElementsByTagName("field");
        for (int i = 0; i < fields.getLength(); i++)
        {
            Element field = (Element) fields.item(i);
            String fieldId = field.getAttribute("id");
            // A label-id message key, which Share resolves into the label, is ignored here; only
            // the literal label attribute gives a field a label.
            if (field.hasAttribute("label"))
            {
                labels.put(fieldId, field.getAttribute("label"));
            }
            Map<String, String> params = new LinkedHashMap<String, String>();
            NodeList paramNodes = field.getElementsByTagName("control-param");
            for (int j = 0; j < paramNodes.getLength(); j++)
            {
                Element param = (Element) paramNodes.item(j);
                params.put(param.getAttribute("name"), param.getTextContent().trim());
            }
            controlParams.put(fieldId, params);
        }
    }

    public String getId()
    {
        return id;
    }

    /** The ids of the fields shown in the mode, in config order; null when the form lists none. */
    public List<String> getVisibleFieldNames(Mode mode)
    {
        if (shownFields == null)
        {
            return null;
        }
        List<String> visible = new ArrayList<String>();
        for (Map.Entry<String, List<String>> entry : shownFields.entrySet())
        {
            if (entry.getValue().isEmpty() || entry.getValue().contains(mode.name().toLowerCase()))
            {
                visible.add(entry.getKey());
            }
        }
        return visible;
    }

    public String getLabel(String fieldId)
    {
        return labels.get(fieldId);
    }

    public Map<String, String> getControlParams(String fieldId)
    {
        Map<String, String> params = controlParams.get(fieldId);
        return params != null ? params : new LinkedHashMap<String, String>();
    }
}
