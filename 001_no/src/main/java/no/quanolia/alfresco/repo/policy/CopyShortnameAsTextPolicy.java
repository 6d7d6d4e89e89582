package no.quanolia.alfresco.repo.policy;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import no.quanolia.alfresco.repo.utils.LyseAuthenticationUtilImpl;

import org.alfresco.repo.node.NodeServicePolicies;
import org.alfresco.repo.policy.Behaviour;
import org.alfresco.repo.policy.JavaBehaviour;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Copies the title of the site named by a short name property into another
 * property of the node.
 */
public class CopyShortnameAsTextPolicy extends AbstractPolicy
    implements InitializingBean,
               NodeServicePolicies.OnUpdatePropertiesPolicy {

  private static final Logger LOG = Logger.getLogger(
      CopyShortnameAsTextPolicy.class);

  /** Mapping types to short name property - title property mapping. */
  private Map<QName,Map<QName,QName>> typesMap;

  private SiteService siteService;


  /**
   * @param types Mapping of type, then short name property to the property
   * receiving the site title.
   */
  public void setTypes(Map<String,Map<String,String>> types) {
    // Keys are short name properties and values are the properties that receive the site title. A
    // later call replaces all earlier mappings.
    typesMap = new HashMap<>(types.size());

    for (String type : types.keySet()) {
      QName typeQName = QName.createQName(type);

      Map<String,String> map = types.get(type);

      Map<QName,QName> propToAsTextMap = new HashMap<>(map.size());

      for (String key : map.keySet()) {
        String value = map.get(key);

        if (LOG.isTraceEnabled()) {
          LOG.trace(String.format("Mapping: %s -> %s", key, value));
        }

        propToAsTextMap.put(QName.createQName(key), QName.createQName(value));
      }

      typesMap.put(typeQName, propToAsTextMap);
    }
  }

  /**
   * Every mapped title property is refreshed, not only the one whose short name changed. A null
   * or unknown short name clears the title property.
   */
  private void update(final NodeRef node,
                      Map<QName,QName> mapping) {


    for (QName qname : mapping.keySet()) {
      final QName propertyToSet = mapping.get(qname);

      // Get value
      final String shortName = (String) nodeService.getProperty(node, qname);

      behaviourFilter.disableBehaviour(node);
      LyseAuthenticationUtilImpl.getInstance().runAsSystem(
          new AuthenticationUtil.RunAsWork<Void>() {
            @Override
            public Void doWork() throws Exception {
              SiteInfo site = siteService.getSite(shortName);
              nodeService.setProperty(node,
                                      propertyToSet,
                                      site != null ? site.getTitle() : null);
              return null;
            }
          });
      behaviourFilter.enableBehaviour(node);
    }

  }

  @Override
  public void onUpdateProperties(
      NodeRef nodeRef,
      Map<QName,Serializable> before,
      Map<QName,Serializable> after) {

    // The class behaviour also fires for subtypes of the bound types; as in
    // CopyAssociationAsTextPolicy, only the configured types themselves are mapped.
    Map<QName,QName> mapping = typesMap.get(nodeService.getType(nodeRef));
    if (mapping == null) {
      return;
    }
    for (QName property : mapping.keySet()) {
      if (propertyChanged(property, before, after)) {
        // The full mapping is applied once for each changed short name property, so two changed
        // properties update everything twice.
        update(nodeRef, typesMap.get(nodeService.getType(nodeRef)));
      }
    }
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();

    for (QName typeQName : typesMap.keySet()) {
        // Bound per class, so any property change on these types reaches onUpdateProperties and
        // propertyChanged filters it.
        policyComponent.bindClassBehaviour(
            NodeServicePolicies.OnUpdatePropertiesPolicy.QNAME, typeQName,
            new JavaBehaviour(
                this, "onUpdateProperties",
                Behaviour.NotificationFrequency.TRANSACTION_COMMIT));
    }
  }


  @Override
  public void setDictionaryService(final DictionaryService dictionaryService) {
    this.dictionaryService = dictionaryService;
  }

  /**
   * DI setter.
   */
  public void setSiteService(final SiteService siteService) {
    this.siteService = siteService;
  }
}
