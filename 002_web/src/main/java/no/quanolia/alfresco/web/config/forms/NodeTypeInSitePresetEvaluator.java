package no.quanolia.alfresco.web.config.forms;

import java.util.Arrays;
import java.util.List;

import org.alfresco.web.config.forms.NodeTypeEvaluator;
import org.alfresco.web.extensibility.SlingshotEvaluatorUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;
import org.springframework.web.context.ContextLoader;

/**
 * Form evaluator that requires a site in the current request and compares the second
 * comma-separated item of the condition with that site's preset.
 */
public class NodeTypeInSitePresetEvaluator extends NodeTypeEvaluator
{
    private static final Log LOG = LogFactory.getLog(NodeTypeInSitePresetEvaluator.class);
    private static final String EVALUATOR_UTIL_BEAN_ID = "slingshot.evaluator.utility";

    @Override
    protected boolean checkJsonAgainstCondition(String condition,
                                                String jsonResponseString) {
        // The node-type result is computed first, for the condition's first item, and is combined
        // below with the preset check whenever the condition has two or more items.
        boolean applies = super.checkJsonAgainstCondition(StringUtils.substringBefore(condition, ","), jsonResponseString);
        RequestContext context = ThreadLocalRequestContext.getRequestContext();
        // Without a request context neither the site nor its preset can be resolved, so the form
        // never applies.
        if (context == null) {
            return false;
        }
        SlingshotEvaluatorUtil evaluatorUtil = (SlingshotEvaluatorUtil) ContextLoader.getCurrentWebApplicationContext().getBean(EVALUATOR_UTIL_BEAN_ID);
        String site = evaluatorUtil.getSite(context);
        if (site == null) {
            // no site in the current request context
            return false;
        }

        String currentSitePreset = evaluatorUtil.getSitePreset(context, site);

        LOG.info("Evaluated current site preset to: " + currentSitePreset);

        // For a condition "cm:content,my-preset" the split gives two items and "my-preset" is the
        // preset compared; a single item always yields false.
        String[] split = StringUtils.split(condition, ',');
        List<String> itemList = Arrays.asList(split);
        if (itemList.size() < 2) {
            applies = false;
        } else {
            String sitePreset = itemList.get(1);
            // The form applies only when both the node type and the preset match.
            applies = applies && sitePreset.equals(currentSitePreset);
        }
        return applies;
    }
}
