/*
 * Handles the form save for a meeting-minutes type; other types go straight to the base type form
 * processor. For meeting minutes it first checks the calling user's rights, then switches to the
 * system user. Without chosen action-list items, it creates the item as usual. With chosen items,
 * it fills a classpath FreeMarker template through the template service and stores the result as a
 * PDF in the site's Attachments/Meetings folder. The PDF is linked to the item by an association,
 * which later saves follow to check in a new minor version instead of creating another file.
 * Spring must inject the services and sysAdminParams and call afterPropertiesSet before use, since
 * that sets the Share URL used in the template data.
 */
package no.quanolia.alfresco.repo.form.processor.node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.service.DatalistTemplateService;
import no.quanolia.alfresco.repo.service.MailService;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.repo.forms.FormData;
import org.alfresco.repo.forms.processor.node.TypeFormProcessor;
import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.repo.security.permissions.AccessDeniedException;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.dictionary.TypeDefinition;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.security.AccessStatus;
import org.alfresco.service.cmr.security.PermissionService;
import org.alfresco.service.cmr.site.SiteInfo;
import org.alfresco.service.cmr.site.SiteService;
import org.alfresco.service.cmr.version.VersionType;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.UrlUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * A TypeFormProcessor which runs persist-code for meeting minutes as system user and
 * stores a pdf generated from a datalist in the Attachments/Meetings folder of the site's document library.
 *
 */

public class DatalistGeneratedTypeFormProcessor extends TypeFormProcessor implements InitializingBean
{
   private static final Logger LOGGER =  Logger.getLogger(DatalistGeneratedTypeFormProcessor.class);
   /**
    * Uses hyphens in the time part, so generated report names contain no colons.
    */
   private static final DateTimeFormatter fmtDateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH-mm-ss");
   /**
    * Form field holding a comma-separated list of node references to the chosen action-list items.
    */
   protected static final String ACTION_LIST_REFS_FIELD_NAME = "actionListRefs";
   private CheckOutCheckInService checkOutCheckInService;
   private DatalistTemplateService datalistTemplateService;
   private MailService mailService;
   private SiteService siteService;
   private PermissionService permissionService;
   /**
    * Derived in afterPropertiesSet from sysAdminParams, not injected.
    */
   private String shareUrl;
   private SysAdminParams sysAdminParams;

   @Override
   protected NodeRef internalPersist(final TypeDefinition item, final FormData data)
   {
       // Only this type gets the permission checks and system-user run; every other type is
       // persisted unchanged by the superclass.
       if(item.getName().equals(LyseDatalistModel.TYPE_MEETING_MINUTES)) {
            // The persist runs as system, so the calling user must be allowed to add to the destination
            // and to read the chosen items.
            if (permissionService.hasPermission(new NodeRef((String) data.getFieldData("alf_destination").getValue()), "CreateChildren") != AccessStatus.ALLOWED) {
                throw new AccessDeniedException("Not allowed to create meeting minutes in the destination");
            }
            String dlItemRefs = (String) data.getFieldData(ACTION_LIST_REFS_FIELD_NAME).getValue();
            // A blank field gives an empty array, so no read checks run; otherwise "a , b" splits
            // on commas and the spaces around them into "a" and "b".
            for (String dlItemRef : StringUtils.isBlank(dlItemRefs) ? new String[0] : dlItemRefs.split("\\s*,\\s*")) {
                if (permissionService.hasPermission(new NodeRef(dlItemRef), PermissionService.READ) != AccessStatus.ALLOWED) {
                    throw new AccessDeniedException("Not allowed to read the item " + dlItemRef);
                }
            }
            // The checks above must run before this switch, because as System every permission
            // check would succeed.
            return AuthenticationUtil.runAs(new AuthenticationUtil.RunAsWork<NodeRef>() {
               public NodeRef doWork() throws Exception
               {
                   return applyFtlTemplate(item, data);
               }}, "System");
       }
         return super.internalPersist(item,data);
   }

   /**
    * Runs as System. It returns the data list item node, either created here through the
    * superclass or found by report name, never the PDF node.
    */
   private NodeRef applyFtlTemplate(TypeDefinition item, FormData data) throws IOException
   {
       if (LOGGER.isTraceEnabled())
       {
           LOGGER.trace("Entered type form processor internalPersist, executing custom code for the applying a template for pdf-generation from an action list.");
       }
       NodeRef pdfContent = null;
       String reportFilename = null;

       String dlItemRefs = (String) data.getFieldData(ACTION_LIST_REFS_FIELD_NAME).getValue();
       FormData.FieldData destFieldData = data.getFieldData("alf_destination");
       NodeRef destinationRef = new NodeRef((String) destFieldData.getValue());
       // The destination must lie inside a site, because the site's document library is resolved
       // from it.
       SiteInfo site = siteService.getSite(destinationRef);
       NodeRef documentLibrary = siteService.getContainer(site.getShortName(), "documentLibrary");
       // The lookup falls back to the deepest folder it found, so a partial path still gives a
       // non-null folder.
       NodeRef meetingMinutesContainer = getChildByNamePath(documentLibrary, "Attachments/Meetings");
       if(meetingMinutesContainer == null) {
           throw new AlfrescoRuntimeException("Folder Attachments/Meetings missing from document library, aborting");
       }

       NodeRef datalistItem;
       if (StringUtils.isBlank(dlItemRefs))
       {
           // In this branch reportFilename stays null, so the document-type step at the end is
           // skipped.
           datalistItem = super.internalPersist(item, data);
           if (LOGGER.isTraceEnabled())
           {
               LOGGER.trace("Created data list item: " + datalistItem);
           }

           pdfContent = getGeneratedPdfForDatalistItem(datalistItem);

       }
       else
       {
           List<String> actionListRefStrings = Arrays.asList(dlItemRefs.split("\\s*,\\s*"));
           String ftlTemplateName = (String) data.getFieldData("prop_lysedl_datalistTemplate").getValue();

           // A template name such as "meetings/agenda" gives "agenda"; with no slash, commons-lang
           // returns an empty string and the name starts with "-".
           String filename = StringUtils.substringAfter(ftlTemplateName, "/");
           reportFilename = filename + "-" + fmtDateTime.print(new DateTime()) + ".pdf";
           // Overwrites the name field so that an item created by the superclass below carries the
           // report file name.
           data.addFieldData("prop_cm_name", reportFilename, true);

           String ftlAsString = IOUtils.toString(this.getClass().getResourceAsStream("/alfresco/templates/dataList2Pdf/" + ftlTemplateName + ".ftl"));
           NodeRef datalistNodeRef = null;
           if (actionListRefStrings.size() > 0)
           {
               NodeRef firstDatalistItemNodeRef = new NodeRef(actionListRefStrings.get(0));
               // The data list is taken as the primary parent of the first chosen item only; the
               // template service gets that list with every reference.
               datalistNodeRef = nodeService.getPrimaryParent(firstDatalistItemNodeRef).getParentRef();
           }

           String siteName = site.getTitle();

           // The lookup uses the full timestamped name. It finds a node only if an item with that
           // exact name already exists in the destination. Otherwise it is null and a new item is
           // created below.
           datalistItem = nodeService.getChildByName(destinationRef, ContentModel.ASSOC_CONTAINS, reportFilename);

           // Every value is a plain string or form value. Missing form fields become empty strings
           // rather than absent keys.
           Map<String, Object> templateProperties = new HashMap<String, Object>(11, 1.0f);
           templateProperties.put("siteName", siteName);
           templateProperties.put("heading", data.getFieldData("prop_cm_title")== null? "" : data.getFieldData("prop_cm_title").getValue());
           templateProperties.put("meetingType", data.getFieldData("prop_lysedl_meetingType") == null ? "" : data.getFieldData("prop_lysedl_meetingType").getValue());
           templateProperties.put("meetingNumber", data.getFieldData("prop_lysedl_meetingNumber") == null ? "" : data.getFieldData("prop_lysedl_meetingNumber").getValue());
           templateProperties.put("meetingDate", data.getFieldData("prop_lysedl_meetingDate") == null ? "" : data.getFieldData("prop_lysedl_meetingDate").getValue());
           templateProperties.put("meetingLocation", data.getFieldData("prop_lysedl_meetingLocation") == null ? "" : data.getFieldData("prop_lysedl_meetingLocation").getValue());
           templateProperties.put("meetingText", data.getFieldData("prop_lysedl_meetingText")==null? "":data.getFieldData("prop_lysedl_meetingText").getValue());

           // Participant entries are node references. Each is turned into that person's email
           // property before joining.
           if (data.getFieldData("assoc_lysedl_projectParticipants_added") != null
                   && StringUtils.isNotBlank((String) data.getFieldData("assoc_lysedl_projectParticipants_added").getValue()))
           {
               List<String> participants = Arrays.asList(((String) data.getFieldData("assoc_lysedl_projectParticipants_added").getValue()).split("\\s*,\\s*"));
               List<String> participantsEmail = new ArrayList<String>();
               for (String participant : participants)
               {
                   participantsEmail.add((String) nodeService.getProperty(new NodeRef(participant), ContentModel.PROP_EMAIL));
               }
               String participantsEmailString = StringUtils.join(participantsEmail, ",");
               templateProperties.put("projectParticipants", LyseStringUtils.insertWhitespaceAfterComma(participantsEmailString));
           }

           // A missing field becomes an empty string before the helper runs, so it is never given
           // null.
           String externalParticipants = (String)(data.getFieldData("prop_lysedl_externalParticipants")==null?"":data.getFieldData("prop_lysedl_externalParticipants").getValue());

           templateProperties.put("externalParticipants", LyseStringUtils.insertWhitespaceAfterComma(externalParticipants));

           String datalistUrl = shareUrl + "/page/lyse-datalist-details";
           templateProperties.put("datalistUrl", datalistUrl);
           // The output bytes may be null. In that case no PDF is written or versioned, but the
           // item is still returned.
           byte[] generatedContent = datalistTemplateService.applyTemplate(datalistNodeRef, ftlAsString, actionListRefStrings, templateProperties);

           if (datalistItem == null)
           {
               // First version of the pdf
               datalistItem = super.internalPersist(item, data);
           }
           else
           {
               // Second version of the pdf
               pdfContent = getGeneratedPdfForDatalistItem(datalistItem);
           }

           // pdfContent is non-null only when an existing item already has a generated-PDF
           // association. For a newly created item it stays null, so the else branch makes the
           // PDF.
           if (pdfContent != null && generatedContent != null)
           {
               // Checkout returns the working copy, so the writer targets the copy rather than the
               // original node.
               pdfContent = checkOutCheckInService.checkout(pdfContent);
               ContentWriter writer = contentService.getWriter(pdfContent, ContentModel.PROP_CONTENT, true);
               writer.putContent(new ByteArrayInputStream(generatedContent));
               writer.setMimetype("application/pdf");

               Map<String, Serializable> versionProperties = new HashMap<>();
               versionProperties.put("description", "New version created.");
               versionProperties.put("versionType", VersionType.MINOR);

               // Checkin copies the working-copy content back and records a minor version with the
               // description. It returns the original node reference.
               pdfContent = checkOutCheckInService.checkin(pdfContent, versionProperties);
           }
           else if (generatedContent != null)
           {
               // The child association QName is built from the report file name, and cm:name gets
               // the same value.
               pdfContent = nodeService.createNode(meetingMinutesContainer, ContentModel.ASSOC_CONTAINS,
                       QName.createQName(reportFilename), ContentModel.TYPE_CONTENT).getChildRef();
               nodeService.setProperty(pdfContent, ContentModel.PROP_NAME, reportFilename);
               // Marks the new PDF versionable so later saves can check in new versions of it.
               nodeService.addAspect(pdfContent, ContentModel.ASPECT_VERSIONABLE, null);

               ContentWriter writer = contentService.getWriter(pdfContent, ContentModel.PROP_CONTENT, true);
               writer.setMimetype("application/pdf");
               writer.putContent(new ByteArrayInputStream(generatedContent));

               // This link lets getGeneratedPdfForDatalistItem find the PDF on a later save of the
               // same item.
               nodeService.createAssociation(datalistItem, pdfContent, LyseDatalistModel.ASSOC_GENERATED_PDF);
           }
       }

       // Names containing "agenda" in any case, such as "Agenda-...pdf", are typed "Agenda"; all
       // other report names are typed "Minutes".
       if(StringUtils.isNotEmpty(reportFilename)) {
           if (reportFilename.toLowerCase().contains("agenda")) {
               nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Agenda");
           } else {
               nodeService.setProperty(datalistItem, LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Minutes");
           }
       }
       return datalistItem;
   }

    /**
     * Returns the target of the first generated-PDF association. It returns null for a null item
     * or an item with no such association.
     */
    public NodeRef getGeneratedPdfForDatalistItem(NodeRef datalistItemRef) {

        if(datalistItemRef  != null) {
            List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistItemRef, LyseDatalistModel.ASSOC_GENERATED_PDF);
            for (AssociationRef assocRef : targetAssocs ) {
                return assocRef.getTargetRef();
            }
        }

        return null;
    }

    /**
     * Walks the slash-separated names one level at a time from the container. It stops at the
     * first missing name and returns the last folder found. For "Attachments/Meetings" with no
     * Meetings folder, it returns Attachments. With no Attachments folder, it returns the
     * container itself.
     */
    protected NodeRef getChildByNamePath(NodeRef containerNodeRef, String namePath)
    {
        String []pathElements = namePath.split("/");
        NodeRef parent = containerNodeRef;
        NodeRef child = null;

        for(String childName:pathElements)
        {
            child = nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, childName);
            if(null == child)
            {
                // Abort, return the deepest folder found
                return parent;
            }

            // Keep looking..
            parent = child;
        }

        // Reached only when the split yields no names, as for "/". Then the loop never runs and
        // the container is returned.
        if(null == child)
        {
            return parent;
        }

        return child;
    }

    public void setCheckOutCheckInService (CheckOutCheckInService checkOutCheckInService)
    {
        this.checkOutCheckInService = checkOutCheckInService;
    }

    public void setDatalistTemplateService(DatalistTemplateService datalistTemplateService) {
        this.datalistTemplateService = datalistTemplateService;
    }

    public void setMailService(MailService mailService) {
        this.mailService = mailService;
    }

    public void setSiteService(SiteService siteService) {
        this.siteService = siteService;
    }

    public void setPermissionService(PermissionService permissionService) {
        this.permissionService = permissionService;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // sysAdminParams must be set before this callback; the Share URL built from it is required
        // by applyFtlTemplate.
        Assert.notNull(sysAdminParams);
        shareUrl= UrlUtil.getShareUrl(sysAdminParams);
        Assert.notNull(shareUrl);
    }

    public void setSysAdminParams(SysAdminParams sysAdminParams) {
        this.sysAdminParams = sysAdminParams;
    }
}
