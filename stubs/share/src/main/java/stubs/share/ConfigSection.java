// Stand-in for the web-UI host: one <config evaluator="..." condition="..."> section of a config file.
package stubs.share;

import java.util.List;

import org.springframework.extensions.config.ConfigElement;

/**
 * Unlike Surf's ConfigSection, it has no replace flag, and a null evaluator stands for a global
 * section.
 */
public class ConfigSection
{
    private final String evaluator;
    private final String condition;
    private final List<ConfigElement> elements;

    public ConfigSection(String evaluator, String condition, List<ConfigElement> elements)
    {
        this.evaluator = evaluator;
        this.condition = condition;
        this.elements = elements;
    }

    public String getEvaluator()
    {
        return evaluator;
    }

    public String getCondition()
    {
        return condition;
    }

    public List<ConfigElement> getElements()
    {
        return elements;
    }
}
