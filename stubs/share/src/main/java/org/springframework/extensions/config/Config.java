// Stand-in for the web-UI host: the config that applies to one object, element by name.
package org.springframework.extensions.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class Config
{
    private final Map<String, ConfigElement> elements = new LinkedHashMap<String, ConfigElement>();

    public void add(ConfigElement element)
    {
        ConfigElement existing = elements.get(element.getName());
        elements.put(element.getName(), existing == null ? element : existing.combine(element));
    }

    public ConfigElement getConfigElement(String name)
    {
        return elements.get(name);
    }
}
