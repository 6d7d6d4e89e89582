// Stand-in for the web-UI host: reads the config files and answers the config for an object.
package org.springframework.extensions.config;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.alfresco.web.config.forms.FormsConfigElement;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.io.Resource;
import org.springframework.extensions.config.evaluator.Evaluator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import stubs.share.ConfigSection;
import stubs.share.XmlConfigElement;

/**
 * Reads the config sections of each matched file at startup and answers getConfig by combining the
 * elements of every section that applies; unlike Surf's XML config service, it ignores a section's
 * replace attribute and gives only "forms" elements their own reader, keeping all others as plain
 * XML.
 */
public class ConfigService implements ApplicationContextAware, InitializingBean
{
    private ApplicationContext applicationContext;
    private List<String> configs = new ArrayList<String>();
    private final List<ConfigSection> sections = new ArrayList<ConfigSection>();

    public void setApplicationContext(ApplicationContext applicationContext)
    {
        this.applicationContext = applicationContext;
    }

    /** Resource patterns of the config files, read in this order. */
    public void setConfigs(List<String> configs)
    {
        this.configs = configs;
    }

    public void afterPropertiesSet() throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        for (String pattern : configs)
        {
            for (Resource resource : applicationContext.getResources(pattern))
            {
                Document document;
                try (InputStream in = resource.getInputStream())
                {
                    document = factory.newDocumentBuilder().parse(in);
                }
                NodeList configNodes = document.getDocumentElement().getElementsByTagName("config");
                for (int i = 0; i < configNodes.getLength(); i++)
                {
                    sections.add(readSection((Element) configNodes.item(i)));
                }
            }
        }
    }

    private ConfigSection readSection(Element config)
    {
        List<ConfigElement> elements = new ArrayList<ConfigElement>();
        for (Node child = config.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                Element element = (Element) child;
                if ("forms".equals(element.getTagName()))
                {
                    elements.add(FormsConfigElement.read(element));
                }
                else
                {
                    elements.add(new XmlConfigElement(element));
                }
            }
        }
        String evaluator = config.getAttribute("evaluator");
        String condition = config.getAttribute("condition");
        return new ConfigSection(evaluator.isEmpty() ? null : evaluator, condition.isEmpty() ? null : condition, elements);
    }

    public List<ConfigSection> getSections()
    {
        return sections;
    }

    /** The evaluator bean a section names, by its bean id. */
    public Evaluator getEvaluator(String id)
    {
        // Evaluators are looked up as Spring beans by this id, whereas Surf's XML config service
        // takes the evaluators registered under plug-ins/evaluators in the config files.
        return applicationContext.getBean(id, Evaluator.class);
    }

    /**
     * The elements of every section that applies to the object: sections with no evaluator always
     * apply, the others when their evaluator applies to the object with the section's condition.
     */
    public Config getConfig(Object obj)
    {
        Config config = new Config();
        for (ConfigSection section : sections)
        {
            if (section.getEvaluator() == null || getEvaluator(section.getEvaluator()).applies(obj, section.getCondition()))
            {
                for (ConfigElement element : section.getElements())
                {
                    config.add(element);
                }
            }
        }
        return config;
    }
}
