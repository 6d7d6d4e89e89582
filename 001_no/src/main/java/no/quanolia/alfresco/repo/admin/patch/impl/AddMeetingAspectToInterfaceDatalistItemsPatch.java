/*
 * Adds the meeting aspect, with no property values, to each item of the typed datalists in every
 * interface project site that does not have it yet. Project-typed children of the site root are
 * filtered by their sitePreset. Each datalist in the site's "dataLists" container is checked for
 * an item type, and its direct children are updated one by one. Policy behaviours are disabled on
 * each item only for the moment the aspect is added. Items that already have the aspect are not
 * touched, which makes a rerun harmless for them.
 */
package no.quanolia.alfresco.repo.admin.patch.impl;

import java.util.Collections;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.model.LyseProjectModel;

import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.repo.admin.patch.AbstractPatch;
import org.alfresco.repo.policy.BehaviourFilter;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.extensions.surf.util.I18NUtil;

/**
 * Adds the meeting aspect to existing datalist items in interface sites
 */
public class AddMeetingAspectToInterfaceDatalistItemsPatch extends AbstractPatch  {

    private static final Log logger = LogFactory.getLog(AddMeetingAspectToInterfaceDatalistItemsPatch.class);
    private static final String PATCH_ID = "patch.addMeetingAspectToInterfaceDatalistItemsPatch";
    /**
     * Key of the message written to the log before and after the pass and returned as the result.
     */
    private static final String MSG_SUCCESS = "patch.addMeetingAspectToInterfaceDatalistItemsPatch.result";

    private SiteService siteService;
       
    /**
     * Used to suspend behaviours on a single item while the aspect is added.
     */
    private BehaviourFilter behaviourFilter;
    
    /**
       * Add the meeting aspect to existing interface datalist items
       */
      private void addInterfaceMeetingAspect() {

          // Get the root node for the folder supported by the provided query
          NodeRef sitesRoot = siteService.getSiteRoot();
          
          // Find all the sites below sites root
          List<ChildAssociationRef> sites = nodeService.getChildAssocs(sitesRoot, Collections.singleton(LyseProjectModel.TYPE_PROJECT));
          
          // Loop thru sites
          for (ChildAssociationRef siteRef : sites)
          {
              // The preset comes from the sitePreset property of the standard site model
              // namespace.
              String sitePreset = (String)nodeService.getProperty(siteRef.getChildRef(), QName.createQName("http://www.alfresco.org/model/site/1.0", "sitePreset"));

              // Find only the interface sites
              if (!sitePreset.equals("interface-site"))
                  continue;
             
              // cm:name of the site node, used as the short name when asking the site service for
              // the container.
              String shortName = (String)nodeService.getProperty(siteRef.getChildRef(), ContentModel.PROP_NAME);
              NodeRef dataListsContainer = siteService.getContainer(shortName, "dataLists");  
              // Sites lacking a dataLists container are passed over.
              if (dataListsContainer == null)
                  continue;
              
              // Get the datalists
              List<ChildAssociationRef> dataLists = nodeService.getChildAssocs(dataListsContainer);
              
              // Loop thru dataLists
              for (ChildAssociationRef dataList : dataLists)
              {
                  NodeRef dataListRef    = dataList.getChildRef();
                  
                  // Get the datalist type
                  String dataListType = (String) nodeService.getProperty(dataListRef, DataListModel.PROP_DATALIST_ITEM_TYPE);
                  
                  //On null skip.
                  if (StringUtils.isBlank(dataListType))
                  {
                      logger.info("Type =  Not Found.");;
                      continue;
                  }
               
                  // Every direct child of the datalist counts as an item.
                  List<ChildAssociationRef> children = nodeService.getChildAssocs(dataListRef);
                  
                  // Iterate over all the datalist items
                  for (ChildAssociationRef childNode : children)
                  {
                      NodeRef datalistChildRef = childNode.getChildRef();
                      
                      boolean result = false;
                      
                      // A change is only needed if we do not have this aspect already
                      result = nodeService.hasAspect(datalistChildRef, LyseModel.ASPECT_IS_MEETING);
                      // The aspect is only added when missing, so items handled by an earlier run
                      // stay as they are.
                      if (result){
                          continue;
                      }
   
                      try {
                          // Behaviours are disabled on this item just for addAspect. finally
                          // re-enables them even when addAspect fails, so the item does not stay
                          // without behaviours.
                          behaviourFilter.disableBehaviour(datalistChildRef);
                          // The aspect is added with null, that is, no property values.
                          nodeService.addAspect(datalistChildRef, LyseModel.ASPECT_IS_MEETING, null);
                      } finally {
                          behaviourFilter.enableBehaviour(datalistChildRef);
                      }
                  }

                  
              }
          }
      }

  
      /* (non-Javadoc)
       * @see org.alfresco.repo.admin.patch.AbstractPatch#applyInternal()
       */
      @Override
      protected String applyInternal() throws Exception
      {
          logger.info("Starting execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
          
          // Does the whole pass in one call. The result message holds no counts of changed items.
          addInterfaceMeetingAspect();
          
          logger.info("Finished execution of patch: " + I18NUtil.getMessage(MSG_SUCCESS));
          
          return I18NUtil.getMessage(MSG_SUCCESS);
      }


      public void setSiteService(SiteService siteService) {
          this.siteService = siteService;
      }
      
      public void setBehaviourFilter(BehaviourFilter behaviourFilter){
          this.behaviourFilter = behaviourFilter;
      }
  }
