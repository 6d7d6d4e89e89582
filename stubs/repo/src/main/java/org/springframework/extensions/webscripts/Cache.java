// Stand-in for the repository host: the cache settings handed to a web script.
package org.springframework.extensions.webscripts;

/**
 * Carries no cache settings, unlike the Surf Cache.
 */
public class Cache {
}
