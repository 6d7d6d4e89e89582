/*
 * Exposes repository helpers to templates. They turn a stored list-of-values constraint value into
 * its display label, convert or strip HTML to plain text, and return the configured repository
 * URL. Every label lookup, whichever overload is called, resolves a property QName and fetches its
 * definition from the DictionaryService. It then hands the definition to one shared private search
 * over the property's list-of-values constraints. The DictionaryService and NamespaceService must
 * be injected through the setters before any label lookup runs.
 */
package no.quanolia.alfresco.repo.template;

import java.util.List;

import no.quanolia.alfresco.repo.utils.HtmlToPlainText;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.repo.dictionary.constraint.ListOfValuesConstraint;
import org.alfresco.repo.template.BaseTemplateProcessorExtension;
import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.namespace.NamespaceService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class TemplateHelper extends BaseTemplateProcessorExtension {


    private final static Logger logger = Logger.getLogger(TemplateHelper.class);

    /**
     * Override to point to a Real URL in inheriting beans!
     */
    private String repositoryUrl;

    private DictionaryService dictionaryService;
    private NamespaceService namespaceService;

    /**
     * Returns the injected repositoryUrl unchanged; it stays null until setRepositoryUrl is
     * called.
     */
    public String getLogoDirectoryPath() {
        return repositoryUrl;
    }

    public void setRepositoryUrl(String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    /**
     * Builds the QName from a full namespace URI and a local name, so no prefix resolution through
     * the NamespaceService is involved; the result is null when the property is unknown or the
     * value is not among its allowed values.
     */
    public String getConstraintLabel(String constraintValue, String namespaceString, String qnameString) {
        QName realQname = QName.createQName(namespaceString, qnameString);
        PropertyDefinition propDef = dictionaryService.getProperty(realQname);
        return getConstraintLabelFromPropertyDefinition(propDef, constraintValue);
    }

    public String getConstraintLabel(String constraintValue, String namespaceString, String qnameString, String replace) {
        QName realQname = QName.createQName(namespaceString, qnameString);
        PropertyDefinition propDef = dictionaryService.getProperty(realQname);
        String label = getConstraintLabelFromPropertyDefinition(propDef, constraintValue);
        if (!StringUtils.isEmpty(label)) {
            // The replace text serves first as a regex and then as replacement text, so every bare
            // ampersand ends up as replace while existing matches survive; with replace "&amp;",
            // "a & b &amp; c" becomes "a & b & c" and then "a &amp; b &amp; c".
            label = label.replaceAll(replace, "&").replaceAll("&", replace);
        }
        return label;
    }

    public String htmlToPlainText(String html) {
        String plainText = null;
        HtmlToPlainText formatter = new HtmlToPlainText();
        plainText = formatter.getPlainTextFromHtml(html);
        return plainText;
    }

    public String htmlToPlainText(String html, String replace) {
        String plainText = null;
        HtmlToPlainText formatter = new HtmlToPlainText();
        plainText = formatter.getPlainTextFromHtml(html);
        // Unlike the label overload, an empty replace skips the ampersand step and the converted
        // text is returned as it is.
        if (!StringUtils.isEmpty(replace)) {
            plainText = plainText.replaceAll(replace, "&").replaceAll("&", replace);
        }
        return plainText;
    }

    public String getConstraintLabel(String constraintValue, String qnameString) {
        QName realQname = null;
        // A colon marks a prefixed name such as prefix:local, which is resolved against the
        // NamespaceService; a bare local name is placed in the fixed datalist model namespace
        // instead.
        if (StringUtils.indexOf(qnameString, ':') != -1) {
            realQname = QName.resolveToQName(namespaceService, qnameString);
        } else {
            realQname = QName.createQName("http://ns.quanolia.no/model/datalist/1.0", qnameString);
        }
        return getConstraintLabel(constraintValue, realQname);
    }

    public String getConstraintLabel(String constraintValue, QName property) {
        PropertyDefinition propDef = dictionaryService.getProperty(property);
        return getConstraintLabelFromPropertyDefinition(propDef, constraintValue);
    }

    /**
     * Scans constraints in definition order and returns the display label, resolved through the
     * DictionaryService, for the first list-of-values constraint whose allowed values contain
     * constraintValue; other constraint kinds are ignored, and a null definition or no match gives
     * null.
     */
    private String getConstraintLabelFromPropertyDefinition(PropertyDefinition propDef, String constraintValue) {
        if (propDef != null) {

            for (ConstraintDefinition constraintDef : propDef.getConstraints()) {
                Constraint constraint = constraintDef.getConstraint();
                if (constraint != null) {
                    if (ListOfValuesConstraint.class.isAssignableFrom(constraint.getClass())) {
                        ListOfValuesConstraint lovConstraint = (ListOfValuesConstraint) constraint;
                        List<String> allowedValues = lovConstraint.getAllowedValues();

                        for (String value : allowedValues) {
                            if (constraintValue.equals(value)) {
                                String displayLabel = lovConstraint.getDisplayLabel(value, dictionaryService);
                                return displayLabel;
                            }
                        }
                    }
                }

            }

        }
        return null;
    }

    public String stripHtml(String htmlText) {
        try {
            return LyseStringUtils.stripHtml(htmlText);
        } catch (Exception e) {
            logger.warn("Failed to strip html from supplied string '" + htmlText + "' returning the input String unmodified.");
            return htmlText;
        }
    }

    public void setDictionaryService(DictionaryService dictionaryService) {
        this.dictionaryService = dictionaryService;
    }

    public void setNamespaceService(NamespaceService namespaceService) {
        this.namespaceService = namespaceService;
    }

}
