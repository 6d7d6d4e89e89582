package no.quanolia.alfresco.repo.service;

import de.torletix.alfresco.repo.datalist.DatalistIDService;

import java.io.IOException;
import java.util.List;
import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;
import org.alfresco.model.ContentModel;
import org.alfresco.model.DataListModel;
import org.alfresco.service.ServiceRegistry;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.tika.exception.TikaException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.surf.util.I18NUtil;
import org.xml.sax.SAXException;

/**
 * Service implementation for Lyse. Contains various utility methods for workflow processing.
 */
public class LyseWorkflowServiceImpl implements InitializingBean, LyseWorkflowService {

  /** The logger */
  private static final Logger LOGGER = Logger.getLogger(LyseWorkflowServiceImpl.class);

  /**
   * The node, dictionary and registry services are expected to be set before any call. Every
   * branch reads through them.
   */
  private NodeService nodeService;
  protected DictionaryService dictionaryService;
  private ServiceRegistry serviceRegistry;

  /**
   * Builds a one-line, localized label for a data list item, content node or folder. It picks a
   * message key and its arguments by the node's exact type. A subtype of a listed type matches no
   * branch and falls to the default branch at the end. Most keys take the item ID as their first
   * argument. Property values are passed as they are, so a missing property reaches the message as
   * null.
   */
  @Override
  public String getDatalistItemDescription(NodeRef nodeRef) {
    // The type is read once and every branch compares against it with equals. Each branch
    // therefore needs an exact type match, and the order of the branches does not change which one
    // is taken.
    QName datalistType = nodeService.getType(nodeRef);
    String description;
    if (LyseDatalistModel.TYPE_CDL_LIST.equals(datalistType)) {
      // The "cdr" key is shared by the CDL, company document, contract, civil contractor's
      // document and civil contract lists. All of them pass four arguments in the same order: ID,
      // title 1, document type, title 4.
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_COMPANYS_DOCUMENT_LIST.equals(datalistType)) {
      // The company document list fills the shared four-argument key from its own company document
      // properties.
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_COMPANY_DOCUMENT_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_CONTRACT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_TITLE4)
          });
    } else if (LyseDatalistModel.TYPE_ISSUE_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.action.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_ISSUE_TITLE) });
    } else if (LyseDatalistModel.TYPE_INTERFACE_ACTION.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.action.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_INTERFACE_ACTION_TITLE) });
    } else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
      // Only an exact match with the variation order value selects the VO key. A null, empty or
      // any other type value gets the VOR key.
      String vorType = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_TYPE);
      description = I18NUtil.getMessage(LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue().equals(vorType)
                                        ? "datalist.vo.description"
                                        : "datalist.vor.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_HEADING) });
    } else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(datalistType)) {
      // Milestones show their own milestone ID property, not the generic data list item ID that
      // the other branches use.
      description = I18NUtil.getMessage("datalist.milestone.description",
          new Object[] {
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_MILESTONE_HEADING) });
    } else if (LyseDatalistModel.TYPE_NCR_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.ncr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_NCR_HEADING) });
    } else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.correspondence.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CORRESPONDENCE_TITLE) });
    } else if (LyseDatalistModel.TYPE_RISK_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.risk.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_RISK_HEADING) });
    } else if (LyseDatalistModel.TYPE_IRL_LIST.equals(datalistType)) {
      // Rich-text fields are stored as HTML. They are stripped and whitespace-collapsed so that
      // the label fits on one line. The same pattern is repeated for the punch, issue punch, civil
      // punch, RUI, MCC action, site query, HSE action and civil action lists.
      String requirement = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_IRL_REQUIREMENT_SPECIFICATION);
      try {
        requirement = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(requirement));
      } catch (TikaException | SAXException | IOException e) {
        requirement = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.irl.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              requirement });
    } else if (LyseDatalistModel.TYPE_LOS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.los.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_LOS_EQUIPMENT) });
    } else if (LyseDatalistModel.TYPE_EPB_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.epb.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_EPB_DESCRIPTION) });
    } else if (LyseDatalistModel.TYPE_IAS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.ias.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_IAS_HEADING) });
    } else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.riskReducingMeasures.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING) });
    } else if (LyseDatalistModel.TYPE_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_PUNCH_DESCRIPTION);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.punchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_ISSUE_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_ISSUEPUNCH_TITLE);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.issuepunchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_CIVIL_PUNCH_LIST.equals(datalistType)) {
      String punchDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_PUNCH_DESCRIPTION);
      try {
        punchDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(punchDescription));
      } catch (TikaException | SAXException | IOException e) {
        punchDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.civilpunchlist.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              punchDescription });
    } else if (LyseDatalistModel.TYPE_RUI_LIST.equals(datalistType)) {
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_DESCRIPTION);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.rui.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription });
    } else if (LyseDatalistModel.TYPE_CONTACT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.contact.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_SURNAME),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_GIVEN_NAME),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_COMPANY) });
    } else if (LyseDatalistModel.TYPE_CONTRACT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.contract.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_REV_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_APPENDIX)
          });
    } else if (LyseDatalistModel.TYPE_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.document.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_TENDER_LIST.equals(datalistType)) {
      // Tender items use a key from the share-workflow bundle rather than the datalist bundle. The
      // arguments are the same as for documents.
      description = I18NUtil.getMessage("share-workflow.tender.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.meeting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.monthly-report.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_REPORT_DATE)
          });
    } else if (LyseDatalistModel.TYPE_HSE_SJA_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.sja.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING) });
    } else if (LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.vd.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_VD_REVNO),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_VD_VARIOUS_DOCUMENT_TYPE)
          });
    } else if (LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.gem.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.packages.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_PACKAGES_MC_PACKAGE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.various.documents.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_ACTION_LIST.equals(datalistType)) {
      String mccDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_DESCRIPTION);
      try {
        mccDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(mccDescription));
      } catch (TikaException | SAXException | IOException e) {
        mccDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.mccAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              mccDescription
          });
    } else if (LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.actionWithProject.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_ACTION_WITH_PROJECT_HEADING)
          });
    } else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(datalistType)) {
      String siteQueryDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_DESCRIPTION);
      try {
        siteQueryDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(siteQueryDescription));
      } catch (TikaException | SAXException | IOException e) {
        siteQueryDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.siteQuery.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              siteQueryDescription
          });
    } else if (LyseDatalistModel.TYPE_USER_FEEDBACK.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.feedback.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_TITLE),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_USER_FEEDBACK_DESCRIPTION)
          });
    } else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.commissioning.packages.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_COMMISSIONING_PACKAGES_COMMISSIONING_PACKAGE)
          });
    } else if (LyseDatalistModel.TYPE_HSE_ACTION_LIST.equals(datalistType)) {
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_DESCRIPTION);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.hseAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription
          });
    } else if (ContentModel.TYPE_CONTENT.equals(datalistType)) {
      // An attachment is labelled by whatever points at it through the attachments association.
      // Only the first source is used, even when several items share the attachment.
      List<AssociationRef> assRefs = nodeService.getSourceAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENTS);
      String dataListName = null;
      if (!assRefs.isEmpty()) {
        NodeRef source = assRefs.get(0).getSourceRef();
        if (dictionaryService.isSubClass(nodeService.getType(source), DataListModel.TYPE_DATALIST_ITEM)) {
          dataListName = getDatalistItemDescription(source);
        } else {
          dataListName = (String)nodeService.getProperty(assRefs.get(0).getSourceRef(), ContentModel.PROP_TITLE);
        }
      }
      // This covers two cases: no source association at all, and a source without a title. Both
      // get this fixed fallback so the message never receives a null list name.
      if (dataListName == null) {
        dataListName = "Attachment";
      }
      description = I18NUtil.getMessage("datalist.content.folder.description", 
                                        new Object[] { dataListName,
                                                       nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)
                                                     });
    } else if (ContentModel.TYPE_FOLDER.equals(datalistType)) {
      String dataListName = null;
      // A folder is labelled with the display title of its data list's type, not with the data
      // list's own name. The helper may return null when the folder is not under a data list.
      NodeRef datalist = getDatalistFromPrimaryParent(nodeRef);
      if (datalist != null) {
        dataListName = dictionaryService.getType(nodeService.getType(datalist)).getTitle(dictionaryService);
      }
      // The type title can also be null when the model defines none. In that case, and when no
      // data list was found, the literal "Folder" is used.
      if (dataListName == null) {
        dataListName = "Folder";
      }
      description = I18NUtil.getMessage("datalist.content.folder.description",
                                        new Object[] { dataListName,
                                                       nodeService.getProperty(nodeRef, ContentModel.PROP_NAME)
                                                     });
    } else if (LyseDatalistModel.TYPE_CIVIL_VARIOUS_DOCUMENTS.equals(datalistType)) {
      // This message takes the document number before the title, an order that differs from the
      // document and tender branches.
      description = I18NUtil.getMessage("datalist.civil-various-docs.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_NUMBER),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_DOC_TYPE),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-milestone.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MILESTONE_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACTORS_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE4),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-technical-query.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TQ_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(datalistType)) {
      // The NG site query list reuses the site query key, but it passes a plain heading without
      // HTML stripping.
      description = I18NUtil.getMessage("datalist.siteQuery.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_SITE_QUERY_NG_HEADING),
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_CONTRACT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.cdr.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE1),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_CONTRACTORS_DOCUMENT_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_TITLE4),
          });
    } else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.accommodation.description",
          new Object[] {
                  nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
                  "Title or Description?",
              });
    } else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil.correspondence.description",
          new Object[] {
                  nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
                  nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_CORRESPONDENCE_TITLE),
              });
    } else if (LyseDatalistModel.TYPE_CIVIL_ACTION.equals(datalistType)) {
      // Civil actions take their text from the HSE heading property and run it through the same
      // HTML stripping as the description fields.
      String ruiDescription = (String)nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_HEADING);
      try {
        ruiDescription = LyseStringUtils.normalizeSpace(LyseStringUtils.stripHtml(ruiDescription));
      } catch (TikaException | SAXException | IOException e) {
        ruiDescription = "-";
        LOGGER.error(e);
      }
      description = I18NUtil.getMessage("datalist.civilAction.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              ruiDescription
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(datalistType)) {
      // The item ID is converted with toString, so this branch expects every quality control item
      // to carry an ID.
      String id = nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID).toString();
      String name = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_NAME);
      // A name already of the form "<id> - <text>" is used as is
      if (name.startsWith(id) && name.matches("[0-9]* - .*")) {
        description = name;
      } else {
        // The unknown-description key receives the ID and the raw node name as its two arguments.
        description = I18NUtil.getMessage("share-workflow.unknown.description", new Object[] {id, name});
      }
    } else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(datalistType)) {
      // The same VO/VOR split as for the non-civil list, but it uses the civil type property and
      // the civil enumeration value.
      String vorType = (String)nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_TYPE);
      description = I18NUtil.getMessage(LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.getValue().equals(vorType)
                                        ? "datalist.civil.vo.description"
                                        : "datalist.civil.vor.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_HEADING) });
    } else if (LyseDatalistModel.TYPE_HSE_MEETING_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.meeting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil.mq.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_HEADING) });
    } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc.safe.work.permit.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_SWP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MCC_SIGNAL.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc-signal.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_SIGNAL_LOCAL_SIGNAL_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_SIGNAL_LOCAL_SIGNAL_DESCRIPTION),
          });
    } else if (LyseDatalistModel.TYPE_NEC_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.hse.nec.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_HSE_NEC_HEADING)
          });
    } else if (LyseDatalistModel.TYPE_GOVERNING_DOCUMENT.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.governing.document.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_MEL_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.interface.mel.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MEL_NAMEENG) }
      );
    } else if (LyseDatalistModel.TYPE_QA_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.epc.qa.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_QA_HEADING) }
      );
    } else if (LyseDatalistModel.TYPE_MCC_CABLES.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.mcc-cables.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_CABLES_TYPE),
              nodeService.getProperty(nodeRef, LyseModel.PROP_MCC_CABLES_TAG)
          });
    } else if (LyseDatalistModel.TYPE_CIVIL_REPORTING.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.civil-reporting.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(datalistType)) {
      description = I18NUtil.getMessage("datalist.generic-documents.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE)
          });
    } else if (LyseDatalistModel.TYPE_GENERIC_ACTION_LIST.equals(datalistType)) {
      // Generic action lists reuse the default key with their own heading as the second argument.
      description = I18NUtil.getMessage("datalist.default.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              nodeService.getProperty(nodeRef, LyseModel.PROP_GENERIC_ACTION_HEADING)
          });
    } else {
      // Any type not listed above is labelled by its title. The warning is logged only when the
      // title is blank, so unsupported types that have a title pass silently.
      String title = (String)nodeService.getProperty(nodeRef, ContentModel.PROP_TITLE);
      if (StringUtils.isBlank(title)) {
        LOGGER.warn("Unsupported data list type: " + datalistType);
        // The dictionary's display title of the type stands in for a blank title. This assumes the
        // type is known to the dictionary.
        title = dictionaryService.getType(datalistType).getTitle(dictionaryService);
      }
      description = I18NUtil.getMessage("datalist.default.description",
          new Object[] {
              nodeService.getProperty(nodeRef, DatalistIDService.PROP_DATALISTITEM_ID),
              title
          });
    }
    // The guard skips resolving the type's prefix string through the namespace service when trace
    // logging is off.
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Data list item description (type %s): %s",
          datalistType.toPrefixString(serviceRegistry.getNamespaceService()), description));
    }
    return description;
  }

}
