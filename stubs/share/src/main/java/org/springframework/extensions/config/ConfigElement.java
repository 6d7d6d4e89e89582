// Stand-in for the web-UI host: one named element of a config section (e.g. "forms", "actions").
package org.springframework.extensions.config;

public interface ConfigElement
{
    String getName();

    /**
     * This element with another of the same name from a later section laid over it.
     */
    ConfigElement combine(ConfigElement other);
}
