// Stand-in for the web-UI host: decides whether a config section applies to an object.
package org.springframework.extensions.config.evaluator;

public interface Evaluator
{
    boolean applies(Object obj, String condition);
}
