// Stand-in for the repository host: the rule service (no rules are run by the stand-in).
package stubs.repo.svc;

import org.alfresco.service.cmr.rule.RuleService;

public class RuleServiceImpl implements RuleService {
}
