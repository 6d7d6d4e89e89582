/*
 * For a form generated from a type definition, writes the current date into a configured field
 * when the type is one of the configured data list types. setDatalistTypes turns prefixed type
 * names into QNames and prefixed property names into form field keys, using the namespace prefix
 * resolver. That resolver must therefore already be set when setDatalistTypes runs. The other
 * filter phases do nothing.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class NowDate<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType> implements InitializingBean{

  public void afterPropertiesSet() throws Exception {
          LOG.debug("afterPropertiesSet");       
  }

    final private static Logger LOG = Logger.getLogger(NowDate.class);
    /**
     * Maps each configured type QName to its form field key, such as "prop_lysedl_issueDueDate".
     */
    private Map<QName, String> datalistTypes;
    /**
     * Holds the same QNames as the keys of datalistTypes, as an array scanned by contains.
     */
    private QName[] types;
    private NamespacePrefixResolver namespacePrefixResolver;

    @Override
    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form, Map<String, Object> context) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Running afterGenerate on " + item.toString());
        }

        if (item instanceof TypeDefinition) {
            TypeDefinition itemType = (TypeDefinition) item;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Found TypeDefinition" + itemType.getName());
            }
            // The match test uses QName.isMatch, but the field name is then taken by exact map
            // lookup on the same name.
            if (contains(itemType.getName())) {
                FormData data = form.getFormData();
                String fieldName = datalistTypes.get(itemType.getName());
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Adding Now date to " + fieldName);
                }

                // Used only for the debug message comparing the field count before and after.
                int before = 0;
                if (data!=null) {
                    before = data.getNumberOfFields();
                    // Any existing value for the field is removed first, so the current date takes
                    // its place.
                    if(data.hasFieldData(fieldName)) {
                        data.removeFieldData(fieldName);
                    }
                    form.addData(fieldName, new Date());
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("" + before + " -> " + data.getNumberOfFields());
                        for (String name : data.getFieldNames()) {
                            LOG.debug(name + " = " + data.getFieldData(name).getValue().toString());
                        }
                    }
                } else {
                    // When the form has no data yet, a new FormData is attached before adding, so
                    // the date becomes its only field.
                    data = new FormData();
                    form.setFormData(data);
                    form.addData(fieldName, new Date());
                }

            }
        }

    }

    /**
     * Linear scan over the configured types. The result is true on the first match and false for
     * an empty array.
     */
    private final boolean contains(QName type)
    {
        for (QName qname : types)
        {
            if (qname.isMatch(type))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforePersist(ItemType item, FormData data) {
    }

    @Override
    public void afterPersist(ItemType item, FormData data, PersistType persistedObject) {
    }

    public void setDatalistTypes(Map<String, String> datalistTypes) {
        try {
            
            // Sized to the entry count with load factor 1.0, so the map holds every entry without
            // growing.
            this.datalistTypes = new HashMap<QName, String>(datalistTypes.size(), 1.0f);
            HashSet<QName> set = new HashSet<QName>(datalistTypes.size());
            for (Map.Entry<String, String> entry : datalistTypes.entrySet()) {
                String string = entry.getKey();
                // Example: key "lysedl:issueList" splits into prefix "lysedl" and local name
                // "issueList", and the prefix is resolved to its namespace. The value
                // "lysedl:issueDueDate" becomes "prop_lysedl_issueDueDate".
                QName qname = QName.createQName(StringUtils.substringBefore(string, ":"), StringUtils.substringAfter(string, ":"), namespacePrefixResolver);
                this.datalistTypes.put(qname, "prop_" + entry.getValue().replace(":", "_"));
                set.add(qname);
            }
            types = set.toArray(new QName[set.size()]);
        } catch (Exception e) {
            LOG.error("Unable to set datalist types", e);
        }
    }

    public void setNamespacePrefixResolver(NamespacePrefixResolver namespacePrefixResolver) {
        this.namespacePrefixResolver = namespacePrefixResolver;
    }
}
