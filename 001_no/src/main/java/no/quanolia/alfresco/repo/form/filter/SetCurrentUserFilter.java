/*
 * Fills configured person fields on forms with the current user's person node, keyed by content
 * type. setTypes runs at configuration and turns a map of prefixed type names to comma-separated
 * property or association names into typePropertiesMap. Its values are form field names with a
 * prop_ or assoc_ prefix, and it needs the namespace resolver and dictionary service set before it
 * runs. afterGenerate replaces the configured fields' form data with the person node reference.
 * beforePersist adds that reference to the _added list of each configured association field,
 * respecting single or many multiplicity. Both hooks act only when the form item is a
 * TypeDefinition with configured fields.
 */
package no.quanolia.alfresco.repo.form.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.alfresco.repo.forms.Form;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.AbstractFilter;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.PersonService;
import org.alfresco.service.namespace.NamespacePrefixResolver;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Sets the current user's person node on the configured fields
 * 
 */
public class SetCurrentUserFilter<ItemType, PersistType> extends AbstractFilter<ItemType, PersistType> implements
    InitializingBean
{
    private static final Logger LOG = Logger.getLogger(SetCurrentUserFilter.class);
    /**
     * Maps a type QName to form field names such as assoc_lyse_owner. Only setTypes writes it and
     * both form hooks read it, so setTypes must have run before any form is handled.
     */
    private Map<QName, Collection<String>> typePropertiesMap;

    /**
     * Read only by setTypes to resolve prefixed names, so it must be injected before setTypes is
     * called.
     */
    private NamespacePrefixResolver namespacePrefixResolver;
    private PersonService personService;
    private DictionaryService dictionaryService;

    @Override
    public void beforeGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {

    }

    @Override
    public void afterGenerate(ItemType item, List<String> fields, List<String> forcedFields, Form form,
            Map<String, Object> context)
    {
        if(LOG.isDebugEnabled())
        {
            LOG.debug("Running afterGenerate on " + item.toString());
        }
        
        if(item instanceof TypeDefinition)
        {

            TypeDefinition typeDef = ((TypeDefinition) item);

            if(LOG.isDebugEnabled())
            {
                LOG.debug("Found TypeDefinition" + typeDef.getName());
            }

            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();

            // The lookup uses the type's exact QName, so a subtype of a configured type has no
            // entry and its fields are left alone.
            Collection<String> fieldNames = typePropertiesMap.get(typeDef.getName());

            if(fieldNames != null)
            {
                FormData data = form.getFormData();

                if(data != null)
                {

                    for(String fieldName : fieldNames)
                    {
                        // Existing data is dropped first so the field ends up holding only the
                        // person reference; if the person lookup yields null, the field is left
                        // with no data at all.
                        if(data.hasFieldData(fieldName))
                        {
                            data.removeFieldData(fieldName);
                        }

                        // Looked up again for each field, so every configured field receives the
                        // same reference string.
                        NodeRef personNodeRef = personService.getPerson(currentUser);

                        if (LOG.isTraceEnabled())
                        {
                            LOG.trace(String.format("Setting field %s to %s", fieldName, personNodeRef));
                        }

                        if (personNodeRef != null)
                        {
                            form.addData(fieldName, personNodeRef.toString());
                        }

                    }

                }
            }

        }
    }

    @Override
    public void beforePersist(ItemType item, FormData data)
    {
        if(LOG.isDebugEnabled())
        {
            LOG.debug("Running beforePersist on " + item.toString());
        }
        if(item instanceof TypeDefinition)
        {
            TypeDefinition typeDef = ((TypeDefinition) item);

            if(LOG.isDebugEnabled())
            {
                LOG.debug("Found TypeDefinition" + typeDef.getName());
            }
            
            String currentUser = AuthenticationUtil.getFullyAuthenticatedUser();
            // The person node's string form is what the _added and _removed lists hold, so the set
            // membership checks below compare against it.
            String person = personService.getPerson(currentUser).toString();

            Collection<String> fieldNames = typePropertiesMap.get(typeDef.getName());

            if(fieldNames != null)
            {
                for(String fieldName : fieldNames)
                {
                    // Only association fields are adjusted here; configured prop_ fields are
                    // filled on generate and kept as submitted on persist.
                    if(fieldName.startsWith("assoc_"))
                    {
                        // Both lists come from comma-separated field data; absent, non-string or
                        // empty data gives an empty set that can be changed.
                        Set<String> added = getValues(data.getFieldData(fieldName + "_added"));
                        Set<String> removed = getValues(data.getFieldData(fieldName + "_removed"));                        
                        
                        // If the user removed themselves, that removal is cancelled instead and
                        // nothing is added, so an existing link to them is not taken away.
                        if(!removed.contains(person))
                        {
                            AssociationDefinition assocDef = null;
                            // The field name is mapped back to an association QName by stripping
                            // its prefix, e.g. assoc_lysedl_owner becomes owner in the datalist
                            // model namespace. Fields with any other prefix get no definition and
                            // only the error log.
                            if(fieldName.contains("assoc_lysedl_"))
                            {
                                assocDef = dictionaryService.getAssociation(QName.createQName(
                                        "http://ns.quanolia.no/model/datalist/1.0", fieldName.replace("assoc_lysedl_", "")));
                            }
                            else if(fieldName.contains("assoc_lyse_"))
                            {
                                assocDef = dictionaryService.getAssociation(QName.createQName("http://ns.quanolia.no/model/1.0",
                                        fieldName.replace("assoc_lyse_", "")));
                            }

                            if(assocDef != null)
                            {
                                // Multi-valued associations always gain the person; a
                                // single-valued one gains it only when no other target was picked,
                                // e.g. added {} becomes {person}, while added {nodeA} stays as it
                                // is.
                                if(assocDef.isTargetMany() || added.isEmpty())
                                {
                                    added.add(person);
                                }
                            }
                            else
                            {
                                LOG.error("Could not find association definition! Could not determined multiplicity!!"); 
                            }
                        }
                        else
                        {
                            removed.remove(person);
                        }
                        // Written back as comma-joined strings that replace the submitted values;
                        // because these are hash sets, the joined order may differ from the
                        // submitted order.
                        if(!added.isEmpty())
                        {
                            data.addFieldData(fieldName + "_added", StringUtils.join(added,","), true);
                        }
                        if(!removed.isEmpty())
                        {
                            data.addFieldData(fieldName + "_removed", StringUtils.join(removed,","), true);   
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterPersist(ItemType item, FormData data, PersistType persistedObject)
    {

    }

    @Override
    public void afterPropertiesSet() throws Exception
    {

    }

    public void setNamespacePrefixResolver(NamespacePrefixResolver namespacePrefixResolver)
    {
        this.namespacePrefixResolver = namespacePrefixResolver;
    }

    public void setPersonService(PersonService personService)
    {
        this.personService = personService;
    }

    public void setDictionaryService(DictionaryService dictionaryService)
    {
        this.dictionaryService = dictionaryService;
    }

    public void setTypes(Map<String, String> types)
    {
        try
        {
            // Rebuilt from scratch on each call. Example: {"lyse:task" -> "lyse:owner,lyse:title"}
            // yields task -> [assoc_lyse_owner, prop_lyse_title] when owner is an association and
            // title a property.
            typePropertiesMap = new HashMap<QName, Collection<String>>(types.size());

            for(String type : types.keySet())
            {
                String properties = types.get(type);

                QName typeQName = QName.createQName(type, namespacePrefixResolver);

                List<String> propertiesList = new ArrayList<String>();
                
                for(String propertyName : properties.split(","))
                {

                    // Check if this name is a property
                    PropertyDefinition propertyDef = dictionaryService.getProperty(QName.createQName(
                            propertyName, namespacePrefixResolver));

                    // A name is tried as a property first and then as an association; the colon
                    // becomes an underscore to match form field naming.
                    if(propertyDef != null)
                    {
                        
                        
                        propertiesList.add("prop_" + propertyName.replace(":", "_"));
                    }
                    else
                    {
                        // Check if this name is a assocation
                        AssociationDefinition assocDef = dictionaryService.getAssociation(QName.createQName(
                                propertyName, namespacePrefixResolver));
                        
                        if(assocDef != null)
                        {
                         propertiesList.add("assoc_" + propertyName.replace(":", "_"));
                        }
                        else
                        {
                            // Unresolvable names are logged and skipped, so the rest of the
                            // configuration still loads.
                            LOG.error(String.format("Name %s does not resolve to a property or association!", propertyName));
                        }
                    }
                      
                }

                // Types whose names all failed are left out, so the form hooks skip them.
                if(propertiesList.size() > 0)
                {
                    typePropertiesMap.put(typeQName, propertiesList);
                }

            }

        }
        catch(Exception e)
        {
            // Any exception, such as a prefix with no registered namespace, is logged and
            // swallowed; entries put before it stay in the map.
            LOG.error("Unable to set typePropertiesMap", e);
        }
    }
    
    /**
     * Splits a comma-separated field value into a new set, collapsing duplicates, so callers may
     * change the result freely.
     */
    private Set<String> getValues(FormData.FieldData data)
    {   
        Set<String> values = new HashSet<String>();
        if(data != null)
        {
            if(data.getValue() instanceof String && !data.getValue().toString().isEmpty())
            {
                Collections.addAll(values, data.getValue().toString().split(","));
            }
        }
        return values;
    }
}
