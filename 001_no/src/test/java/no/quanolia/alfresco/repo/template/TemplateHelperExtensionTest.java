package no.quanolia.alfresco.repo.template;

import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.alfresco.service.cmr.repository.TemplateService;
import org.junit.Test;

import no.quanolia.alfresco.repo.utils.HtmlToPlainText;

/**
 * A template rendered by the host's template service (as the module's data list PDF and mail
 * templates are) reaches the module's template root object lyseTemplateHelper.
 */
public class TemplateHelperExtensionTest {

    @Test
    public void aTemplateCallsLyseTemplateHelper() {
        TemplateService templateService = (TemplateService) context().getBean("TemplateService");
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("comment", "<p>Fix the <b>fence</b></p><p>today</p>");

        // Both expressions are rendered in one string and joined by "|", so one call checks the
        // helper's method and its property.
        String result = templateService.processTemplateString("freemarker",
                "${lyseTemplateHelper.htmlToPlainText(comment)}|${lyseTemplateHelper.logoDirectoryPath}", model);

        // The expected text comes from the same converter, so the test checks that the template
        // reaches the helper, not the conversion rules.
        String plain = new HtmlToPlainText().getPlainTextFromHtml("<p>Fix the <b>fence</b></p><p>today</p>");
        // The logo path is read from the lyse.templateHelper bean, the instance the template is
        // expected to reach.
        assertEquals(plain + "|" + context().getBean("lyse.templateHelper", TemplateHelper.class).getLogoDirectoryPath(), result);
    }
}
