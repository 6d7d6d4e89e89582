// Stand-in for the repository host: parses the Lucene / FTS query forms the module uses into a node test:
// TYPE, EXACTTYPE, ASPECT, PATH, ID, PARENT, ISUNSET, ISNULL, ISNOTNULL, @pfx\:name:value, =pfx:name:value,
// TEXT and bare words, with AND, OR, NOT, +, -, parentheses, quoted values and '*' / '?' wildcards.
package stubs.repo.search;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.alfresco.service.cmr.repository.NodeRef;

public class QueryParser
{
    public interface TermFactory
    {
        Predicate<NodeRef> term(String field, boolean property, boolean exact, String value);
    }

    private enum Occur
    {
        MUST, SHOULD, MUST_NOT
    }

    private final String q;
    private final TermFactory factory;
    private final boolean defaultAnd;
    private int pos;

    public QueryParser(String query, TermFactory factory, boolean defaultAnd)
    {
        this.q = query;
        this.factory = factory;
        this.defaultAnd = defaultAnd;
    }

    public Predicate<NodeRef> parse()
    {
        Predicate<NodeRef> result = parseOr();
        skipSpace();
        if (pos < q.length())
        {
            throw new IllegalArgumentException("Cannot parse query at " + pos + ": " + q);
        }
        return result;
    }

    private Predicate<NodeRef> parseOr()
    {
        List<Predicate<NodeRef>> parts = new ArrayList<Predicate<NodeRef>>();
        parts.add(parseAnd());
        while (keyword("OR") || symbol("||"))
        {
            parts.add(parseAnd());
        }
        return parts.size() == 1 ? parts.get(0) : n -> parts.stream().anyMatch(p -> p.test(n));
    }

    private Predicate<NodeRef> parseAnd()
    {
        List<Predicate<NodeRef>> parts = new ArrayList<Predicate<NodeRef>>();
        parts.add(parseSequence());
        while (keyword("AND") || symbol("&&"))
        {
            parts.add(parseSequence());
        }
        return parts.size() == 1 ? parts.get(0) : n -> parts.stream().allMatch(p -> p.test(n));
    }

    /** Clauses side by side: '+' required, '-' / NOT excluded, unmarked optional (required if the default is AND). */
    private Predicate<NodeRef> parseSequence()
    {
        final List<Predicate<NodeRef>> must = new ArrayList<Predicate<NodeRef>>();
        final List<Predicate<NodeRef>> should = new ArrayList<Predicate<NodeRef>>();
        final List<Predicate<NodeRef>> mustNot = new ArrayList<Predicate<NodeRef>>();
        while (true)
        {
            skipSpace();
            if (pos >= q.length() || q.charAt(pos) == ')' || peekKeyword("AND") || peekKeyword("OR")
                    || q.startsWith("&&", pos) || q.startsWith("||", pos))
            {
                break;
            }
            Occur occur = defaultAnd ? Occur.MUST : Occur.SHOULD;
            if (keyword("NOT") || symbol("!"))
            {
                occur = Occur.MUST_NOT;
            }
            else if (q.charAt(pos) == '+')
            {
                pos++;
                occur = Occur.MUST;
            }
            else if (q.charAt(pos) == '-')
            {
                pos++;
                occur = Occur.MUST_NOT;
            }
            Predicate<NodeRef> clause = parsePrimary();
            (occur == Occur.MUST ? must : occur == Occur.SHOULD ? should : mustNot).add(clause);
        }
        if (must.isEmpty() && should.isEmpty() && mustNot.isEmpty())
        {
            throw new IllegalArgumentException("Empty clause at " + pos + " in query: " + q);
        }
        return n -> {
            for (Predicate<NodeRef> p : must)
            {
                if (!p.test(n))
                {
                    return false;
                }
            }
            for (Predicate<NodeRef> p : mustNot)
            {
                if (p.test(n))
                {
                    return false;
                }
            }
            if (must.isEmpty() && !should.isEmpty())
            {
                return should.stream().anyMatch(p -> p.test(n));
            }
            return true;
        };
    }

    private Predicate<NodeRef> parsePrimary()
    {
        skipSpace();
        if (pos < q.length() && q.charAt(pos) == '(')
        {
            pos++;
            Predicate<NodeRef> inner = parseOr();
            skipSpace();
            if (pos >= q.length() || q.charAt(pos) != ')')
            {
                throw new IllegalArgumentException("Missing ')' in query: " + q);
            }
            pos++;
            return inner;
        }
        boolean exact = false;
        boolean property = false;
        if (pos < q.length() && q.charAt(pos) == '=')
        {
            exact = true;
            property = true;
            pos++;
        }
        if (pos < q.length() && q.charAt(pos) == '@')
        {
            property = true;
            pos++;
        }
        if (pos < q.length() && (q.charAt(pos) == '"' || q.charAt(pos) == '\''))
        {
            return factory.term("TEXT", false, exact, readQuoted());
        }
        String first = readName();
        if (pos < q.length() && q.charAt(pos) == ':')
        {
            pos++;
            String field = first;
            if (!property && !first.contains(":") && !first.startsWith("{") && isKeyword(first))
            {
                return factory.term(first.toUpperCase(), false, exact, readValue());
            }
            if (!first.contains(":") && !first.startsWith("{"))
            {
                // prefix:local:value written with a plain colon
                String local = readName();
                if (pos < q.length() && q.charAt(pos) == ':' && !local.isEmpty())
                {
                    pos++;
                    field = first + ":" + local;
                }
                else
                {
                    return factory.term("TEXT", false, exact, first + ":" + local);
                }
            }
            return factory.term(field, true, exact, readValue());
        }
        return factory.term("TEXT", false, exact, first);
    }

    private static boolean isKeyword(String name)
    {
        switch (name.toUpperCase())
        {
            case "TYPE":
            case "EXACTTYPE":
            case "ASPECT":
            case "EXACTASPECT":
            case "PATH":
            case "ID":
            case "PARENT":
            case "ISUNSET":
            case "ISNULL":
            case "ISNOTNULL":
            case "TEXT":
            case "ALL":
                return true;
            default:
                return false;
        }
    }

    /** A field or word: up to an unescaped ':' or a space; '\x' escapes x; "{uri}" is kept whole. */
    private String readName()
    {
        StringBuilder sb = new StringBuilder();
        if (pos < q.length() && q.charAt(pos) == '{')
        {
            int end = q.indexOf('}', pos);
            if (end < 0)
            {
                throw new IllegalArgumentException("Missing '}' in query: " + q);
            }
            sb.append(q, pos, end + 1);
            pos = end + 1;
        }
        while (pos < q.length())
        {
            char c = q.charAt(pos);
            if (c == '\\' && pos + 1 < q.length())
            {
                sb.append(q.charAt(pos + 1));
                pos += 2;
            }
            else if (c == ':' || Character.isWhitespace(c) || c == '(' || c == ')')
            {
                break;
            }
            else
            {
                sb.append(c);
                pos++;
            }
        }
        return sb.toString();
    }

    /**
     * In this stub, boosts (^), fuzzy or proximity marks (~) and range brackets have no special
     * meaning, unlike Lucene query syntax. They stay inside the value or word passed to the
     * factory. A range such as [a TO b] splits at its spaces into separate words, and the middle
     * one becomes a clause of its own.
     */
    private String readValue()
    {
        if (pos < q.length() && (q.charAt(pos) == '"' || q.charAt(pos) == '\''))
        {
            return readQuoted();
        }
        StringBuilder sb = new StringBuilder();
        while (pos < q.length())
        {
            char c = q.charAt(pos);
            if (c == '\\' && pos + 1 < q.length())
            {
                sb.append(q.charAt(pos + 1));
                pos += 2;
            }
            else if (Character.isWhitespace(c) || c == ')')
            {
                break;
            }
            else
            {
                sb.append(c);
                pos++;
            }
        }
        return sb.toString();
    }

    private String readQuoted()
    {
        char quote = q.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < q.length() && q.charAt(pos) != quote)
        {
            char c = q.charAt(pos);
            if (c == '\\' && pos + 1 < q.length())
            {
                sb.append(q.charAt(pos + 1));
                pos += 2;
            }
            else
            {
                sb.append(c);
                pos++;
            }
        }
        if (pos >= q.length())
        {
            throw new IllegalArgumentException("Unterminated quote in query: " + q);
        }
        pos++;
        return sb.toString();
    }

    private void skipSpace()
    {
        while (pos < q.length() && Character.isWhitespace(q.charAt(pos)))
        {
            pos++;
        }
    }

    private boolean peekKeyword(String word)
    {
        skipSpace();
        if (!q.startsWith(word, pos))
        {
            return false;
        }
        int end = pos + word.length();
        return end >= q.length() || Character.isWhitespace(q.charAt(end)) || q.charAt(end) == '('
                || q.charAt(end) == '"' || q.charAt(end) == '\'' || q.charAt(end) == '+' || q.charAt(end) == '-'
                || q.charAt(end) == '@' || q.charAt(end) == '=';
    }

    private boolean keyword(String word)
    {
        if (peekKeyword(word))
        {
            pos += word.length();
            return true;
        }
        return false;
    }

    private boolean symbol(String s)
    {
        skipSpace();
        if (q.startsWith(s, pos))
        {
            pos += s.length();
            return true;
        }
        return false;
    }
}
