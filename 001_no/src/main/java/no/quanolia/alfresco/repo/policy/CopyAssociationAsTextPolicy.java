/*
 * Keeps a text property on a source node in step with the nodes its associations point to.
 * setTypes turns the configured type, association and property strings into QName maps.
 * afterPropertiesSet checks each name against the dictionary and binds association create and
 * delete behaviours for every type and association pair, delivered at transaction commit. Either
 * event, for a node whose exact type is configured, recomputes every mapped property of that node
 * from its current association targets. setTypes must run before afterPropertiesSet, which fails
 * on an unset or empty mapping.
 */
package no.quanolia.alfresco.repo.policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.dictionary.PropertyDefinition;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * A {@link NodeServicePolicies.OnCreateAssociationPolicy} and {@link
 * NodeServicePolicies.OnDeleteAssociationPolicy} which updates a
 * text property, called the <em>as text</em> property, of a
 * source node of an association with text of target nodes
 * of an association.
 */
public class CopyAssociationAsTextPolicy extends AbstractPolicy
    implements InitializingBean,
               NodeServicePolicies.OnCreateAssociationPolicy,
               NodeServicePolicies.OnDeleteAssociationPolicy {

  private static final Logger LOG = Logger.getLogger(
      CopyAssociationAsTextPolicy.class);

  /** Mapping types to association - property as text mapping. */
  private Map<QName,Map<QName,QName>> typesMap;

  private DictionaryService dictionaryService;
  private LyseNodeUtils nodeUtils;
  /**
   * Holds the same configuration keyed by strings but turned around per type: a flattened property
   * key such as prop_lyse_x maps back to its association string, and the outer key is the type
   * QName's toString form.
   */
  private Map<String,Map<String,String>> jsMap;



  /**
   * Returns the derived string map built by setTypes, not the map passed into it, and is null
   * until setTypes has run.
   */
  public Map<String,Map<String,String>> getTypes() {
    return jsMap;
  }

  /**
   * @param types Mapping of type, then association to prop-as-text.
   */
  public void setTypes(Map<String,Map<String,String>> types) {
    // Each call replaces both maps outright, so a second call drops the types of the first.
    typesMap = new HashMap<>(types.size());

    jsMap = new HashMap<>(types.size());

    for (String type : types.keySet()) {
      QName typeQName = QName.createQName(type);

      if (LOG.isTraceEnabled()) {
        LOG.trace("Type: " + typeQName);
      }

      Map<String,String> assocPropMap = types.get(type);

      Map<String,String> propAssoc = new HashMap<String,String>();
      Map<QName,QName> assocPropMapping = new HashMap<>(assocPropMap.size());

      for (String assoc : assocPropMap.keySet()) {
        String prop = assocPropMap.get(assoc);

        // Build a property key without a colon, mapping prop-as-text to association
        String propURI = QName.createQName(prop).getNamespaceURI();
        String propName = QName.createQName(prop).getLocalName();

        // The key prefix depends only on the property's namespace. A property named status in the
        // datalist namespace gives prop_lysedl_status, and one in any other namespace gives
        // prop_lyse_status. Two properties with the same local name outside the datalist namespace
        // therefore share one key, and whichever is iterated last wins.
        if (propURI.equals("http://ns.quanolia.no/model/datalist/1.0")) {
          propAssoc.put("prop_lysedl_" + propName, assoc);
        }else {
          propAssoc.put("prop_lyse_" + propName, assoc);
        }

        assocPropMapping.put(QName.createQName(assoc), QName.createQName(prop));

        if (LOG.isTraceEnabled()) {
          LOG.trace(String.format("Mapping: %s -> %s", assoc, prop));
        }
      }

      jsMap.put(typeQName.toString(), propAssoc);
      typesMap.put(typeQName, assocPropMapping);
    }
  }

  /**
   * Recomputes every mapped property of the node, not only the one whose association fired, so
   * each value reflects all current targets. Example: targets whose text is A, blank and B give
   * the value A,B. No targets, or only blank texts, give an empty string.
   */
  private void update(final NodeRef node,
                      Map<QName,QName> mapping) {


    for (QName assoc : mapping.keySet()) {
      final QName propertyToSet = mapping.get(assoc);

      // Get value
      final List<AssociationRef> associations = nodeService.getTargetAssocs(
          node, assoc);

      ArrayList<String> values = new ArrayList<String>();

      for (AssociationRef association : associations) {
        String text = nodeUtils.getStringValue(association.getTargetRef());
        if (LOG.isTraceEnabled()) {
          LOG.trace("Value as text: " + text);
        }
        // Blank texts are dropped so they leave no empty entries between the commas.
        if (StringUtils.isNotBlank(text)) {
          values.add(text);
        }
      }

      // Behaviours on this node are switched off around the write so that setting the property
      // does not fire policies on the same node again. They are switched back on after each
      // association in turn.
      behaviourFilter.disableBehaviour(node);
      LyseAuthenticationUtilImpl.getInstance().runAsSystem(
          new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
              // FIXME Can we remove this check and just always use a collection?
              boolean isMultiValued = dictionaryService.getProperty(
                  propertyToSet).isMultiValued();
              if (LOG.isTraceEnabled()) {
                LOG.trace(String.format("Setting property %s=%s for node %s, multi=%s",
                                        propertyToSet, values, node, isMultiValued));
              }
              nodeService.setProperty(node,
                                      propertyToSet,
                                      StringUtils.join(values, ','));
              return null;
            }
          });
      behaviourFilter.enableBehaviour(node);
    }
  }

  @Override
  public void onCreateAssociation(AssociationRef nodeAssocRef) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Entered onCreateAssociation");
    }

    // The behaviour is delivered at TRANSACTION_COMMIT, so the source may no longer exist by then.
    // The exact-type lookup also skips subtypes of a bound type, which the class binding would
    // otherwise let through.
    if (nodeService.exists(nodeAssocRef.getSourceRef()) &&
        typesMap.containsKey(nodeService.getType(nodeAssocRef.getSourceRef()))) {
      update(nodeAssocRef.getSourceRef(),
             typesMap.get(nodeService.getType(nodeAssocRef.getSourceRef())));
    }
  }

  @Override
  public void onDeleteAssociation(AssociationRef nodeAssocRef) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("Entered onDeleteAssociation");
    }

    // A delete recomputes in the same way, so the removed target's text drops out of the joined
    // value.
    if (nodeService.exists(nodeAssocRef.getSourceRef()) &&
        typesMap.containsKey(nodeService.getType(nodeAssocRef.getSourceRef()))) {
      update(nodeAssocRef.getSourceRef(),
             typesMap.get(nodeService.getType(nodeAssocRef.getSourceRef())));
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();

    // Spring's Assert.notEmpty also rejects null, so setTypes must already have been called with
    // at least one type.
    Assert.notEmpty(typesMap, "You must provide the types to bind to");
    Assert.notNull(dictionaryService, "You must provide the dictionary service");

    // Every type, association and property name is looked up in the dictionary before binding, so
    // a name the dictionary does not know stops startup with an IllegalArgumentException.
    for (QName typeQName : typesMap.keySet()) {
      TypeDefinition typeDefinition = dictionaryService.getType(typeQName);
      Assert.notNull(typeDefinition, "Type does not exist: " + typeQName);

      if (LOG.isTraceEnabled()) {
        LOG.trace("Binding to type: " + typeQName);
      }

      Map<QName,QName> mapping = typesMap.get(typeQName);
      for (QName assoc : mapping.keySet()) {
        // Check that types and associations are sane
        AssociationDefinition associationDefinition =
            dictionaryService.getAssociation(assoc);
        Assert.notNull(associationDefinition, "Association does not exist: " +
                                              assoc);
        QName prop = mapping.get(assoc);

        PropertyDefinition propertyDefinition =
            dictionaryService.getProperty(prop);

        Assert.notNull(propertyDefinition, "Property does not  exist: " + prop);

        // Register interest
        // Ugly to do this for every association type...
        policyComponent.bindAssociationBehaviour(
            NodeServicePolicies.OnCreateAssociationPolicy.QNAME, typeQName,
            assoc, new JavaBehaviour(
                this, "onCreateAssociation",
                Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
        // Deletes are bound alongside creates so that removing a target also refreshes the text.
        policyComponent.bindAssociationBehaviour(
            NodeServicePolicies.OnDeleteAssociationPolicy.QNAME, typeQName,
            assoc, new JavaBehaviour(
                this, "onDeleteAssociation",
                Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
      }
    }
  }



  @Override
  public void setDictionaryService(final DictionaryService dictionaryService) {
    // Stores into this class's own field, which hides the one inherited from AbstractPolicy.
    // afterPropertiesSet and update read this field.
    this.dictionaryService = dictionaryService;
  }

  /**
   * DI setter.
   */
  public void setNodeUtils(final LyseNodeUtils nodeUtils) {
    this.nodeUtils = nodeUtils;
  }
}
