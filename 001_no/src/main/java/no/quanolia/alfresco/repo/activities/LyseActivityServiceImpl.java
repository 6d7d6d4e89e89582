/*
 * Posts entries to a site's activity feed when data list items are added or deleted, when
 * attachments are uploaded or removed, and when workflow tasks change state. The operation-based
 * addDatalistItemActivity maps the node's type, and for variation orders a type property, to an
 * activity name and passes it to the name-based overload; attachment operations go to their own
 * methods before the type is checked. Every posting method first calls canPost, then builds a JSON
 * payload with a title, the data list name and usually a page link, and posts it for the site's
 * short name as the fully authenticated user. Collaborators are injected through setters, and
 * afterPropertiesSet checks two of them after Spring has set them.
 */
package no.quanolia.alfresco.repo.activities;

import java.util.Arrays;
import java.util.List;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.service.LyseWorkflowService;
import no.quanolia.alfresco.repo.utils.QNameTypeNameMapping;

import org.alfresco.model.ContentModel;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.activities.ActivityService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.namespace.QName;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * Spring bean that must have its services injected through the setters below before any posting
 * method is called.
 */
public class LyseActivityServiceImpl implements LyseActivityService, InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(LyseActivityServiceImpl.class);

    private ActivityService activityService;
    private SiteService siteService;
    private NodeService nodeService;
    private LyseWorkflowService lyseWorkflowService;
    /**
     * Maps the prefixed form of a node type to a label; only addTaskTransitionActivity reads it,
     * to put a prefix in front of the title.
     */
    protected QNameTypeNameMapping typeNameMapper;

    /**
     * Six data list types that share the action-added and action-deleted activity names in the
     * dispatcher below.
     */
    private static final List<QName> ACTION_LISTS = Arrays.asList(
            LyseDatalistModel.TYPE_GENERIC_ACTION_LIST,
            LyseDatalistModel.TYPE_INTERFACE_ACTION,
            LyseDatalistModel.TYPE_ISSUE_LIST,
            LyseDatalistModel.TYPE_HSE_ACTION_LIST,
            LyseDatalistModel.TYPE_MCC_ACTION_LIST,
            LyseDatalistModel.TYPE_ACTION_WITH_PROJECT_LIST
    );

    /**
     * Relative page path for the item details view; callers append the node reference and
     * sometimes a docLib parameter.
     */
    private static final String BASE_URL = "lyse-datalist-details?nodeRef=";

    /**
     * Posts one activity under the given name; json-simple's JSONObject is a raw map, so its put
     * calls need the unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addDatalistItemActivity(NodeRef nodeRef, int id, String activityName, boolean deleted) {

        // Users who are not members of the node's site get no activity; the else branch only logs
        // at trace level.
        if (canPost(nodeRef)) {
            SiteInfo site = siteService.getSite(nodeRef);
            String dataListName = getParentName(nodeRef);
            JSONObject activity = new JSONObject();
            // A deleted item gets no page link, so its activity carries only the title and the
            // data list name.
            if (!deleted) {
                String url = LyseActivityServiceImpl.BASE_URL + nodeRef.toString();
                NodeRef attachmentFolder = getAttachmentFolder(nodeRef);

                if (attachmentFolder != null) {
                    url += "&docLib=" + attachmentFolder;
                }

                activity.put("page", url);
            }
            // Title comes from the workflow service's description of the item and is read before
            // posting, so it must still be readable when deleted is true.
            String title = lyseWorkflowService.getDatalistItemDescription(nodeRef);
            activity.put("title", title);
            activity.put("dataListName", dataListName);
            // Uses "comment" as the app tool and the payload as a JSON string; the poster is the
            // fully authenticated user, not a run-as user.
            activityService.postActivity(activityName, site.getShortName(), "comment", activity.toString(), AuthenticationUtil.getFullyAuthenticatedUser());
        }
        else {
            // The trace check avoids building the formatted message when trace logging is off.
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("User %s is not a member of the site nodeRef %s belongs to, skipping data list item activity posting", AuthenticationUtil.getFullyAuthenticatedUser(), nodeRef));
            }
        }

    }

    /**
     * Returns the target of the first attachment-folder association, ignores any further targets,
     * and returns null when there are none.
     */
    private NodeRef getAttachmentFolder(NodeRef nodeRef) {
        List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(nodeRef, LyseDatalistModel.ASSOC_ATTACHMENT_FOLDER);

        if (CollectionUtils.isNotEmpty(targetAssocs)) {
            return targetAssocs.get(0).getTargetRef();
        }
        return null;
    }

    /**
     * Returns the cm:title of the node's primary parent, which is the data list for an item; the
     * result is null when the parent has no title.
     */
    public String getParentName(NodeRef nodeRef) {
        ChildAssociationRef childAssociationRef = nodeService.getPrimaryParent(nodeRef);
        NodeRef parent = childAssociationRef.getParentRef();
        return (String) nodeService.getProperty(parent, ContentModel.PROP_TITLE);
    }

    /**
     * Posts a fixed "attachment.created" activity for an upload, always with a page link, unlike
     * the name-based overload's deleted case.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addAttachmentUploadActivity(NodeRef nodeRef) {

        if (canPost(nodeRef)) {
            SiteInfo site = siteService.getSite(nodeRef);
            String dataListName = getParentName(nodeRef);
            JSONObject activity = new JSONObject();
            // The link is built the same way as in addDatalistItemActivity: the node reference,
            // plus a docLib parameter when the item has an attachment folder.
            String url = LyseActivityServiceImpl.BASE_URL + nodeRef.toString();
            NodeRef attachmentFolder = getAttachmentFolder(nodeRef);

            if (attachmentFolder != null) {
                url += "&docLib=" + attachmentFolder;
            }

            activity.put("page", url);
            String title = lyseWorkflowService.getDatalistItemDescription(nodeRef);
            activity.put("title", title);
            activity.put("dataListName", dataListName);
            // The data list name is sent a second time under custom0 in addition to dataListName.
            activity.put("custom0", dataListName);
            activityService.postActivity("no.quanolia.attachment.created", site.getShortName(), "comment", activity.toString(), AuthenticationUtil.getFullyAuthenticatedUser());
        }
    }

    /**
     * Posts a fixed "attachment.deleted" activity with only a title and a data list name and no
     * page link.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void removeAttachmentActivity(NodeRef nodeRef) {

        if (canPost(nodeRef)) {

            SiteInfo site = siteService.getSite(nodeRef);
            String dataListName = getParentName(nodeRef);
            JSONObject activity = new JSONObject();
            String title = lyseWorkflowService.getDatalistItemDescription(nodeRef);
            activity.put("title", title);
            activity.put("dataListName", dataListName);
            activityService.postActivity("no.quanolia.attachment.deleted", site.getShortName(), "comment", activity.toString(), AuthenticationUtil.getFullyAuthenticatedUser());
        }
    }


    /**
     * Posts a task transition activity whose payload also carries the task name and outcome given
     * by the caller.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void addTaskTransitionActivity(NodeRef nodeRef, String activityName, String taskName, String taskOutcome) {

        if (canPost(nodeRef)) {
            SiteInfo site = siteService.getSite(nodeRef);
            QName type = nodeService.getType(nodeRef);
            // Looks up a label by the type's prefixed name; a type with no entry in the map gives
            // null here.
            String name = typeNameMapper.getMap().get(type.getPrefixString());
            JSONObject activity = new JSONObject();
            // A found label gets a trailing space so it can be joined to the title, for example
            // "NCR " plus the description gives "NCR <description>"; with no label the title is
            // the description alone.
            if (name != null) {
                name = name + " ";
            }
            else {
                name = "";
            }
            // When the item has a workflow ID, the link points at the workflow and not at the
            // node.
            String workflowId = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_WORKFLOW_ID);
            String dataListName = getParentName(nodeRef);

            // Starts empty so that both link forms below can append it, whether or not an
            // attachment folder exists.
            String docLib = "";
            NodeRef attachmentFolder = getAttachmentFolder(nodeRef);
            if (attachmentFolder != null) {
                docLib += "&docLib=" + attachmentFolder;
            }

            // For example, workflow ID "activiti$42" with no attachment folder gives
            // "lyse-datalist-details?workflowId=activiti$42"; an empty or null ID falls back to
            // the nodeRef link.
            if (StringUtils.isNotEmpty(workflowId))
                activity.put("page", "lyse-datalist-details?workflowId="
                        + workflowId
                        + docLib);
            else
                activity.put("page", LyseActivityServiceImpl.BASE_URL + nodeRef.toString() + docLib);

            activity.put("title", name + lyseWorkflowService.getDatalistItemDescription(nodeRef));
            activity.put("taskName", taskName);
            activity.put("taskOutcome", taskOutcome);
            activity.put("dataListName", dataListName);
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Posting activity: " + activity.toString());
            }
            // Posted as the fully authenticated user under the activity name the caller passes.
            activityService.postActivity(activityName, site.getShortName(), "comment", activity.toString(), AuthenticationUtil.getFullyAuthenticatedUser());
        }
        else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("User %s is not a member of the site nodeRef %s belongs to, skipping task transition activity posting", AuthenticationUtil.getFullyAuthenticatedUser(), nodeRef));
            }
        }

    }

    /**
     * Maps an operation on a data list item to an activity name, with the deleted flag set for
     * DELETE, and passes them to the name-based overload; the id is passed along unchanged.
     */
    @Override
    public void addDatalistItemActivity(NodeRef nodeRef, int id, LyseActivityService.ActivityOperation operation) {
        // The type is read before the operation is checked, so the node must still exist when this
        // is called, even for DELETE.
        QName type = nodeService.getType(nodeRef);

        // Attachment upload and removal are decided by the operation alone, whatever the node's
        // type.
        if (LyseActivityService.ActivityOperation.UPLOAD_ATTACHMENT.equals(operation)) {
            addAttachmentUploadActivity(nodeRef);
        } else if (LyseActivityService.ActivityOperation.DELETE_ATTACHMENT.equals(operation)) {
            removeAttachmentActivity(nodeRef);
        } else {

            // Each branch below matches one type or a group of types; operations other than ADD
            // and DELETE post nothing unless the branch lists them.
            if (LyseDatalistModel.TYPE_CONTACT.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.contact-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.contact-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CONTRACT.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.contract-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.contract-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_LOS_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.los-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.los-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CORRESPONDENCE_ITEM.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.correspondence-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.correspondence-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_DOCUMENT.equals(type) || LyseDatalistModel.TYPE_CIVIL_VARIOUS_DOCUMENTS.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.various-doc-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.various-doc-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_TENDER_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.tender-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.tender-deleted", true);
                } else if (LyseActivityService.ActivityOperation.UPLOAD_ATTACHMENT.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.tender-uploaded-attachment", false);
                } else if (LyseActivityService.ActivityOperation.DELETE_ATTACHMENT.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.tender-deleted-attachment", true);
                }
            } else if (LyseDatalistModel.TYPE_GOVERNING_DOCUMENT.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.governing-doc-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.governing-doc-deleted", true);
                }
            } else if (ACTION_LISTS.contains(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.action-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.action-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MEETING_MINUTES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.meeting-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.meeting-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MILESTONE_ITEM.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.milestone-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.milestone-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MONTHLY_REPORT.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.monthly-report-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.monthly-report-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_NCR_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.ncr-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.ncr-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_HSE_VARIOUS_DOCUMENTS_LIST.equals(type) || LyseDatalistModel.TYPE_MCC_VARIOUS_DOCUMENTS_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vd-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vd-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_EPC_GRUNN_EIER_MATRISE_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.gem-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.gem-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_TECHNICAL_QUERIES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-technical-query-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-technical-query-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_SITE_QUERY_NG_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.site-query-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.site-query-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_NEC_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.nec-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.nec-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_RISK_REDUCING_MEASURES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.rrm-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.rrm-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_VARIATION_ORDER_REQUEST_ITEM.equals(type)) {
                // The activity name depends on the item's variation order type property as well as
                // on its node type.
                String voType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_VOR_TYPE);

                // Compared as value.equals(voType), so a null or unmatched property posts nothing
                // and logs nothing.
                if (LyseDatalistModel.VariationOrderType.VARIATION_ORDER.getValue().equals(voType)) {
                    if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vo-added", false);
                    } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vo-deleted", true);
                    }
                } else if (LyseDatalistModel.VariationOrderType.VARIATION_ORDER_REQUEST.getValue().equals(voType)) {
                    if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vor-added", false);
                    } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.vor-deleted", true);
                    }
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_VARIATION_ORDER_REQUEST_ITEM.equals(type)) {
                // Civil items read their own type property and enum, and follow the same vo and
                // vor split as above with civil- activity names.
                String voType = (String) nodeService.getProperty(nodeRef, LyseDatalistModel.PROP_CIVIL_VOR_TYPE);
                if (LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER.getValue().equals(voType)) {
                    if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-vo-added", false);
                    } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-vo-deleted", true);
                    }
                } else if (LyseDatalistModel.CivilVariationOrderType.VARIATION_ORDER_REQUEST.getValue().equals(voType)) {
                    if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-vor-added", false);
                    } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                        addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-vor-deleted", true);
                    }
                }

            } else if (LyseDatalistModel.TYPE_MEL_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mel-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mel-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_MILESTONE.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-milestone-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-milestone-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_INTERFACE_ACCOMMODATION_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.iaccommodation-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.iaccommodation-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_CORRESPONDENCE_ITEM.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-correspondence-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-correspondence-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_QUALITY_CONTROL.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-qc-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-qc-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MCC_COMMISSIONING_PACKAGES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-commissioning-packages-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-commissioning-packages-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MCC_PACKAGES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-packages-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-packages-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_CIVIL_MEASURED_QUANTITY.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-mq-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.civil-mq-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_SITE_QUERY_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.site-query-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.site-query-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_GENERIC_DOCUMENT_LIST.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.datalist-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.datalist-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MCC_SAFE_WORK_PERMIT.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-safe-work-permit-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-safe-work-permit-deleted", true);
                }
            } else if (LyseDatalistModel.TYPE_MCC_CABLES.equals(type)) {
                if (LyseActivityService.ActivityOperation.ADD.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-cables-item-added", false);
                } else if (LyseActivityService.ActivityOperation.DELETE.equals(operation)) {
                    addDatalistItemActivity(nodeRef, id, "no.quanolia.datalist.mcc-cables-item-deleted", true);
                }
            } else {
                // Unmatched types are logged at warn level and post no activity.
                LOGGER.warn("addDatalistItemActivity not implemented for type: " + type);
            }

        }
    }

    // Checks, running as system, whether the current user is a member of the node's site
    private boolean canPost(final NodeRef nodeRef) {
        // Runs as system so that the site lookup and membership check do not depend on the
        // caller's own permissions; getFullyAuthenticatedUser still returns the real user inside
        // runAsSystem.
        return AuthenticationUtil.runAsSystem(new AuthenticationUtil.RunAsWork<Boolean>() {
            @Override
            public Boolean doWork() throws Exception {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Finding out which site node belongs to: %s", nodeRef));
                }
                // Assumes the node lies within a site, since getShortName is called on the result
                // directly.
                SiteInfo site = siteService.getSite(nodeRef);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Site info: %s", site));
                }
                // Membership is checked for the fully authenticated user, the same user the
                // posting methods post as.
                boolean isSiteMember = siteService.isMember(site.getShortName(), AuthenticationUtil.getFullyAuthenticatedUser());

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Fully authenticated user %s is site member: %s", AuthenticationUtil.getFullyAuthenticatedUser(), isSiteMember));
                }
                return isSiteMember;
            }
        });
    }


    /**
     * Called by Spring after the setters; stops startup when activityService or
     * lyseWorkflowService has not been injected.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(activityService, "You must provide an instance of ActivityService.");
        Assert.notNull(lyseWorkflowService, "You must provide an instance of LyseWorkflowService.");
    }

    /**
     * Setter used for Spring injection; the posting methods post through this service.
     */
    public void setActivityService(ActivityService activityService) {
        this.activityService = activityService;
    }

    /**
     * Setter used for Spring injection; the site service finds the node's site in canPost and in
     * each posting method.
     */
    public void setSiteService(SiteService siteService){
        this.siteService = siteService;
    }

    /**
     * Setter used for Spring injection; the node service reads types, properties, parents and
     * associations.
     */
    public void setNodeService(NodeService nodeService){
        this.nodeService = nodeService;
    }

    /**
     * Setter used for Spring injection; the mapper supplies the title labels in
     * addTaskTransitionActivity.
     */
    public void setTypeNameMapper(QNameTypeNameMapping qNameTypeNameMapping){
        this.typeNameMapper = qNameTypeNameMapping;
    }

    /**
     * Setter used for Spring injection; the workflow service supplies every activity title.
     */
    public void setLyseWorkflowService(LyseWorkflowService lyseWorkflowService) {
        this.lyseWorkflowService = lyseWorkflowService;
    }
}
