// Stand-in for the web-UI host: the extension modules of alfresco/web-extension/site-data/extensions/*.xml.
package stubs.share;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExtensionModules
{
    /** One page component of a module: the page it is on and its sub-components' evaluator bean ids. */
    public static class Component
    {
        public final String pageId;
        public final Map<String, List<String>> subComponentEvaluators = new LinkedHashMap<String, List<String>>();

        Component(String pageId)
        {
            this.pageId = pageId;
        }
    }

    public static class Module
    {
        public final String id;
        public final String evaluator;
        public final List<Component> components = new ArrayList<Component>();

        Module(String id, String evaluator)
        {
            this.id = id;
            this.evaluator = evaluator;
        }
    }

    private final List<Module> modules = new ArrayList<Module>();

    public ExtensionModules() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        for (Resource resource : new PathMatchingResourcePatternResolver()
                .getResources("classpath*:alfresco/web-extension/site-data/extensions/*.xml"))
        {
            Element root;
            try (InputStream in = resource.getInputStream())
            {
                root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            }
            NodeList moduleNodes = root.getElementsByTagName("module");
            for (int i = 0; i < moduleNodes.getLength(); i++)
            {
                Element moduleElement = (Element) moduleNodes.item(i);
                Element evaluator = firstChild(moduleElement, "evaluator");
                // Only the type attribute of each evaluator is kept here; any params given inside
                // an evaluator element in the module file are dropped, while the web framework
                // hands those params to the evaluator when it decides whether the module applies.
                Module module = new Module(text(moduleElement, "id"), evaluator != null ? evaluator.getAttribute("type") : null);
                NodeList componentNodes = moduleElement.getElementsByTagName("component");
                for (int j = 0; j < componentNodes.getLength(); j++)
                {
                    Element componentElement = (Element) componentNodes.item(j);
                    Component component = new Component(text(componentElement, "source-id"));
                    NodeList subNodes = componentElement.getElementsByTagName("sub-component");
                    for (int k = 0; k < subNodes.getLength(); k++)
                    {
                        Element sub = (Element) subNodes.item(k);
                        List<String> evaluators = new ArrayList<String>();
                        NodeList evaluatorNodes = sub.getElementsByTagName("evaluator");
                        for (int e = 0; e < evaluatorNodes.getLength(); e++)
                        {
                            evaluators.add(((Element) evaluatorNodes.item(e)).getAttribute("type"));
                        }
                        component.subComponentEvaluators.put(sub.getAttribute("id"), evaluators);
                    }
                    module.components.add(component);
                }
                modules.add(module);
            }
        }
    }

    private static Element firstChild(Element parent, String name)
    {
        for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && ((Element) n).getTagName().equals(name))
            {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String name)
    {
        Element child = firstChild(parent, name);
        return child != null ? child.getTextContent().trim() : null;
    }

    public List<Module> getModules()
    {
        return modules;
    }
}
