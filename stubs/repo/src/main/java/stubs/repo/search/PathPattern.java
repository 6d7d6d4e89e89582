// Stand-in for the repository host: a path of QName steps ("/app:company_home/st:sites/cm:x//*") as used by
// PATH queries and XPath node selection: '/' child step, '//' any depth, '*' any name, '.' self, '..' parent.
package stubs.repo.search;

import java.util.ArrayList;
import java.util.List;

import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;

public class PathPattern
{
    static class Step
    {
        final boolean anyDepth;
        final String test;
        final QName name;
        final String namespaceOnly;

        Step(boolean anyDepth, String test, NamespacePrefixResolver resolver)
        {
            this.anyDepth = anyDepth;
            this.test = test;
            if ("*".equals(test) || ".".equals(test) || "..".equals(test))
            {
                this.name = null;
                this.namespaceOnly = null;
            }
            else if (test.endsWith(":*"))
            {
                this.name = null;
                this.namespaceOnly = resolver.getNamespaceURI(test.substring(0, test.length() - 2));
            }
            else
            {
                this.name = QName.createQName(decode(test), resolver);
                this.namespaceOnly = null;
            }
        }

        boolean isSelf()
        {
            return ".".equals(test);
        }

        boolean isParent()
        {
            return "..".equals(test);
        }

        boolean matches(QName assocName)
        {
            if ("*".equals(test))
            {
                return true;
            }
            if (namespaceOnly != null)
            {
                return namespaceOnly.equals(assocName.getNamespaceURI());
            }
            return name != null && name.equals(assocName);
        }
    }

    private final boolean absolute;
    private final List<Step> steps = new ArrayList<Step>();

    public PathPattern(String path, NamespacePrefixResolver resolver)
    {
        String p = path.trim();
        absolute = p.startsWith("/");
        int i = 0;
        boolean anyDepth = false;
        while (i < p.length())
        {
            if (p.startsWith("//", i))
            {
                anyDepth = true;
                i += 2;
                continue;
            }
            if (p.charAt(i) == '/')
            {
                i++;
                continue;
            }
            int end = i;
            int brackets = 0;
            while (end < p.length() && (p.charAt(end) != '/' || brackets > 0))
            {
                if (p.charAt(end) == '[')
                {
                    brackets++;
                }
                else if (p.charAt(end) == ']')
                {
                    brackets--;
                }
                end++;
            }
            String test = p.substring(i, end);
            if (test.contains("["))
            {
                // Steps with predicates, such as [@cm:name='x'], throw here. The repository's
                // XPath node selection accepts them.
                throw new UnsupportedOperationException("Predicates are not supported in paths: " + path);
            }
            steps.add(new Step(anyDepth, test, resolver));
            anyDepth = false;
            i = end;
        }
        if (anyDepth)
        {
            steps.add(new Step(true, ".", resolver));
        }
    }

    public boolean isAbsolute()
    {
        return absolute;
    }

    List<Step> getSteps()
    {
        return steps;
    }

    /** Whether a node whose primary path from the store root is the given list of association names matches. */
    public boolean matches(List<QName> path)
    {
        return match(0, path, 0);
    }

    private boolean match(int stepIndex, List<QName> path, int pathIndex)
    {
        if (stepIndex == steps.size())
        {
            return pathIndex == path.size();
        }
        Step step = steps.get(stepIndex);
        int last = step.anyDepth ? path.size() : pathIndex;
        for (int k = pathIndex; k <= last; k++)
        {
            if (step.isSelf())
            {
                if (match(stepIndex + 1, path, k))
                {
                    return true;
                }
            }
            else if (step.isParent())
            {
                throw new UnsupportedOperationException("'..' is not supported in PATH queries");
            }
            else if (k < path.size() && step.matches(path.get(k)) && match(stepIndex + 1, path, k + 1))
            {
                return true;
            }
        }
        return false;
    }

    /** Decodes the ISO 9075 escapes (_xHHHH_) used in path names. */
    static String decode(String name)
    {
        if (!name.contains("_x"))
        {
            return name;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < name.length())
        {
            if (name.startsWith("_x", i) && i + 7 <= name.length() && name.charAt(i + 6) == '_'
                    && name.substring(i + 2, i + 6).matches("[0-9A-Fa-f]{4}"))
            {
                sb.append((char) Integer.parseInt(name.substring(i + 2, i + 6), 16));
                i += 7;
            }
            else
            {
                sb.append(name.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }
}
