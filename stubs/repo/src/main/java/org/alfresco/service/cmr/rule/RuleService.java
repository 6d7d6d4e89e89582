// Stand-in for the repository host: folder rules (the module only injects it).
package org.alfresco.service.cmr.rule;

/**
 * Unlike the repository interface, this declares no rule methods.
 */
public interface RuleService {
}
