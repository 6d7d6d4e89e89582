// Stand-in for the web-UI host: a config element kept as its XML (e.g. the document-library "actions").
package stubs.share;

import java.util.ArrayList;
import java.util.List;

import org.springframework.extensions.config.ConfigElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlConfigElement implements ConfigElement
{
    private final String name;
    private final List<Element> children = new ArrayList<Element>();

    public XmlConfigElement(Element element)
    {
        this.name = element.getTagName();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                children.add((Element) child);
            }
        }
    }

    private XmlConfigElement(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public List<Element> getChildren()
    {
        return children;
    }

    public ConfigElement combine(ConfigElement other)
    {
        XmlConfigElement combined = new XmlConfigElement(name);
        combined.children.addAll(children);
        combined.children.addAll(((XmlConfigElement) other).children);
        return combined;
    }
}
