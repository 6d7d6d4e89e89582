/*
 * Renders a meeting node's selected items into a PDF through a classpath .ftl template and stores
 * the result in the site's Attachments/Meetings folder. executeImpl rebuilds the node reference
 * from the URL and hands it to applyFtlTemplate. That method gathers the linked items, loads the
 * template chosen by node type and meeting document type, and builds the heading values with
 * collectProperties. The template service then renders the bytes. Those bytes either become a new
 * minor version of the PDF already linked to the meeting, or a new versionable content node linked
 * back to it. afterPropertiesSet must run before any request, because it sets the Share URL used
 * for the datalist link.
 */
package no.quanolia.alfresco.repo.webscripts.pdf;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.quanolia.alfresco.repo.model.LyseDatalistModel;
import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.service.DatalistTemplateService;
import no.quanolia.alfresco.repo.service.MailService;
import no.quanolia.alfresco.workflow.utils.LyseStringUtils;

import org.alfresco.error.AlfrescoRuntimeException;
import org.alfresco.model.ContentModel;
import org.alfresco.repo.admin.SysAdminParams;
import org.alfresco.service.cmr.coci.CheckOutCheckInService;
import org.alfresco.service.cmr.repository.AssociationRef;
import org.alfresco.service.cmr.repository.ContentService;
import org.alfresco.service.cmr.repository.ContentWriter;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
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
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptException;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GenerateMeetingPdf extends DeclarativeWebScript implements InitializingBean {
    private static final Logger LOGGER = Logger.getLogger(GenerateMeetingPdf.class);
    /**
     * The time part uses hyphens instead of colons so the stamp can sit in a file name, e.g. a
     * template named Agenda gives Agenda-yyyy-MM-dd HH-mm-ss.pdf with the current time filled in.
     */
    private static final DateTimeFormatter fmtDateTime = DateTimeFormat.forPattern("yyyy-MM-dd HH-mm-ss");

    private CheckOutCheckInService checkOutCheckInService;
    private DatalistTemplateService datalistTemplateService;
    private MailService mailService;
    private SiteService siteService;
    /**
     * Not injected: derived from sysAdminParams in afterPropertiesSet, and null until that has
     * run.
     */
    private String shareUrl;
    private SysAdminParams sysAdminParams;
    private NodeService nodeService;
    private ContentService contentService;
    /**
     * Created lazily by createCivilRequestedList and held on the web script instance, so it is
     * shared by every request this instance handles.
     */
    private HashMap<String, HashMap<String, String>> requestedCivilValues;

    @Override
    protected Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered executeImpl");
        }

        // The store_type, store_id and id template variables together rebuild the meeting node's
        // reference.
        Map<String, String> templateVars = req.getServiceMatch().getTemplateVars();
        NodeRef nodeRef = new NodeRef(templateVars.get("store_type"), templateVars.get("store_id"), templateVars.get("id"));

        // Any failure, such as no selected items or a missing template, reaches the client as HTTP
        // 400 carrying the exception text.
        try {
            applyFtlTemplate(nodeRef);
        } catch (Exception e) {
            throw new WebScriptException(400, e.toString(), e);
        }

        // The response model only echoes the node reference; the PDF itself stays in the
        // repository.
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("json", nodeRef.toString());
        return result;
    }

    private void applyFtlTemplate(NodeRef nodeRef) throws IOException {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Entered applyFtlTemplate, executing custom code for the applying a template for pdf-generation from an action list.");
        }

        //Get all node properties
        Map<QName, Serializable> nodeProps = nodeService.getProperties(nodeRef);


        // Get nodeRefs for MeetingItems
        List<String> dlItemNodeRefs = new ArrayList<String>();
        // Only the string forms of the item references go to the template service; an empty list
        // aborts before any folder or template work.
        List<AssociationRef> assRef = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MEETING_ITEMS);
        for (AssociationRef ref : assRef) {
            dlItemNodeRefs.add(ref.getTargetRef().toString());
        }

        if (dlItemNodeRefs.isEmpty())
            throw new AlfrescoRuntimeException("No items are selected");


        //Making reference to relevant nodes and folders
        SiteInfo site = siteService.getSite(nodeRef);
        // The site title feeds the template heading, while the short name locates the document
        // library container.
        String siteName = site.getTitle();
        NodeRef documentLibrary = siteService.getContainer(site.getShortName(), "documentLibrary");
        // Walks Attachments, then Meetings, below the document library; see getChildByNamePath for
        // what it returns when a segment is missing.
        NodeRef meetingMinutesContainer = getChildByNamePath(documentLibrary, "Attachments/Meetings");

        if (meetingMinutesContainer == null)
            throw new AlfrescoRuntimeException("Folder Attachments/Meetings missing from document library, aborting");

        //Setting variables for template
        String ftlTemplateName = nodeProps.get(LyseModel.PROP_MEETING_DOCUMENT_TYPE).toString();
        String reportFilename = ftlTemplateName + "-" + fmtDateTime.print(new DateTime()) + ".pdf";
        nodeProps.put(ContentModel.PROP_NAME, reportFilename);
        // The local name of the node's type picks the template subfolder.
        String type = nodeService.getType(nodeRef).getLocalName().toString();


        LOGGER.debug("/alfresco/templates/dataList2Pdf/" + type + "/" + ftlTemplateName + ".ftl");

        // A node whose type local name is X and whose document type is Agenda loads
        // /alfresco/templates/dataList2Pdf/X/Agenda.ftl; a missing resource makes this read fail.
        String ftlAsString = IOUtils.toString(getClass().getResourceAsStream("/alfresco/templates/dataList2Pdf/" + type + "/" + ftlTemplateName + ".ftl"));

        //Compose all properties for the heading in the meeting-template.
        Map<String, Object> templateProperties = collectProperties(nodeRef, nodeProps, siteName);

        //Generate content from template
        byte[] generatedContent = datalistTemplateService.applyTemplate(nodeRef, ftlAsString, dlItemNodeRefs, templateProperties);

        // Reusing the PDF found through the generated-PDF association makes repeated runs add
        // versions instead of new files.
        NodeRef pdfContent = getGeneratedPdfForDatalistItem(nodeRef);

        //testing and saving content
        pdfContent = evaluatePdfContentAndGeneratedContent(nodeRef, meetingMinutesContainer, reportFilename, generatedContent, pdfContent);

        // The document type is rewritten from the file name: a name containing Agenda records
        // Agenda, and any other name records Minutes.
        if (StringUtils.isNotEmpty(reportFilename)) {
            if (reportFilename.contains("Agenda")) {
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Agenda");
            } else {
                nodeService.setProperty(nodeRef, LyseDatalistModel.PROP_MEETING_DOCUMENT_TYPE, "Minutes");
            }
        }
    }


    /**
     * Returns the node that now holds the content: a new version of pdfNodeRef when one exists,
     * otherwise a newly created node. A null generatedContent throws whatever pdfNodeRef is.
     */
    private NodeRef evaluatePdfContentAndGeneratedContent(NodeRef nodeRef, NodeRef meetingMinutesContainer, String reportFilename, byte[] generatedContent, NodeRef pdfNodeRef) {

        if (pdfNodeRef != null && generatedContent != null) {
            //Check out pdfNodeRef
            pdfNodeRef = checkOutCheckInService.checkout(pdfNodeRef);

            //Write content to the node
            ContentWriter writer = contentService.getWriter(pdfNodeRef, ContentModel.PROP_CONTENT, true);
            writer.putContent(new ByteArrayInputStream(generatedContent));
            writer.setMimetype("application/pdf");

            //Checkin
            Map<String, Serializable> versionProperties = new HashMap<String, Serializable>();
            // These properties make checkin record a minor version, e.g. 1.0 becomes 1.1.
            versionProperties.put("description", "New version created.");
            versionProperties.put("versionType", VersionType.MINOR);
            // The working copy takes the fresh timestamped name, so the checked-in node carries
            // the latest run's name.
            nodeService.setProperty(pdfNodeRef, ContentModel.PROP_NAME, reportFilename);
            pdfNodeRef = checkOutCheckInService.checkin(pdfNodeRef, versionProperties);
        } else if (generatedContent != null) {

            //Create file object
            pdfNodeRef = nodeService.createNode(meetingMinutesContainer, ContentModel.ASSOC_CONTAINS, QName.createQName(reportFilename), ContentModel.TYPE_CONTENT).getChildRef();
            nodeService.setProperty(pdfNodeRef, ContentModel.PROP_NAME, reportFilename);
            // Making the node versionable at creation lets later runs check it out and in.
            nodeService.addAspect(pdfNodeRef, ContentModel.ASPECT_VERSIONABLE, null);

            //Write content to the node
            ContentWriter writer = contentService.getWriter(pdfNodeRef, ContentModel.PROP_CONTENT, true);
            writer.setMimetype("application/pdf");
            writer.putContent(new ByteArrayInputStream(generatedContent));

            //Creating Association
            nodeService.createAssociation(nodeRef, pdfNodeRef, LyseModel.ASSOC_MEETING_GENERATED_PDF);
        } else {
            throw new AlfrescoRuntimeException("pdfContent and generated content is null, something went wrong..");
        }
        return pdfNodeRef;
    }

    /**
     * Builds the map only once, with an empty inner map per type; later calls keep the existing
     * map even if typeList differs.
     */
    private void createCivilRequestedList(List<String> typeList) {
        if (requestedCivilValues == null) {
            requestedCivilValues = new HashMap<String, HashMap<String, String>>();
            for (String type : typeList) {
                requestedCivilValues.put(type, new HashMap<String, String>());
            }
        }
    }

    /**
     * Stores node only when the section's current value is empty, so the first recorded value
     * wins. The type must already be a key and the section must already hold a value, or the null
     * lookup throws.
     */
    private void addCivilRequestedValue(String typeList, String section, String node) {
        if (requestedCivilValues.get(typeList).get(section).isEmpty()) {
            requestedCivilValues.get(typeList).put(section, node);
        }

    }

    private HashMap<String, HashMap<String, String>> getCivilRequestedValues() {
        return requestedCivilValues;
    }

    /**
     * Each heading value falls back to an empty string when its property is absent, so these keys
     * never carry null into the template.
     */
    private Map<String, Object> collectProperties(NodeRef nodeRef, Map<QName, Serializable> nodeProps, String siteName) {
        Map<String, Object> templateProperties = new HashMap<String, Object>();
        templateProperties.put("siteName", siteName);
        templateProperties.put("heading", nodeProps.get(ContentModel.PROP_NAME) == null ? "" : nodeProps.get(ContentModel.PROP_NAME));
        templateProperties.put("title", nodeProps.get(ContentModel.PROP_TITLE) == null ? "" : nodeProps.get(ContentModel.PROP_TITLE));
        templateProperties.put("meetingType", nodeProps.get(LyseModel.PROP_MEETING_TYPE) == null ? "" : nodeProps.get(LyseModel.PROP_MEETING_TYPE));
        templateProperties.put("meetingNumber", nodeProps.get(LyseModel.PROP_MEETING_NUMBER) == null ? "" : nodeProps.get(LyseModel.PROP_MEETING_NUMBER));
        // Converts to java.sql.Date, which keeps the same instant but prints only the date part
        // through toString.
        templateProperties.put("meetingDate", nodeProps.get(LyseModel.PROP_MEETING_DATE) == null ? "" : new Date(((java.util.Date) nodeProps.get(LyseModel.PROP_MEETING_DATE)).getTime()));
        templateProperties.put("meetingLocation", nodeProps.get(LyseModel.PROP_MEETING_LOCATION) == null ? "" : nodeProps.get(LyseModel.PROP_MEETING_LOCATION));
        templateProperties.put("meetingText", nodeProps.get(LyseModel.PROP_MEETING_TEXT) == null ? "" : nodeProps.get(LyseModel.PROP_MEETING_TEXT));

        //E-mail addresses of the project participants
        List<AssociationRef> participantsRef = nodeService.getTargetAssocs(nodeRef, LyseModel.ASSOC_MEETING_PROJECT_PARTICIPANTS);
        // projectParticipants is only added when participants are linked, so the template must
        // allow the key to be missing.
        if (!participantsRef.isEmpty()) {
            List<String> participants = new ArrayList<String>();
            List<String> participantsEmail = new ArrayList<String>();
            for (AssociationRef participant : participantsRef) {
                participants.add(nodeService.getProperty(participant.getTargetRef(), ContentModel.PROP_NAME).toString());
                participantsEmail.add((String) nodeService.getProperty(participant.getTargetRef(), ContentModel.PROP_EMAIL));
            }
            // The participants' email properties are joined with commas before being passed
            // through the shared whitespace helper.
            String participantsEmailString = StringUtils.join(participantsEmail, ",");
            templateProperties.put("projectParticipants", LyseStringUtils.insertWhitespaceAfterComma(participantsEmailString));
        }

        // External participants are read as one stored string, with an empty string when the
        // property is absent.
        String externalParticipants = (String) (nodeProps.get(LyseModel.PROP_MEETING_EXTERNAL_PARTICIPANTS) == null ? "" : (nodeProps.get(LyseModel.PROP_MEETING_EXTERNAL_PARTICIPANTS)));
        templateProperties.put("externalParticipants", LyseStringUtils.insertWhitespaceAfterComma(externalParticipants));

        //Add link to datalist
        String datalistUrl = shareUrl + "/page/lyse-datalist-details";
        // The link targets the Share datalist details page and depends on shareUrl having been set
        // in afterPropertiesSet.
        templateProperties.put("datalistUrl", datalistUrl);

        return templateProperties;
    }

    /**
     * Walks the slash-separated path one name at a time under cm:contains. When a segment is
     * missing, it returns the deepest node found so far, e.g. with only Attachments present,
     * Attachments/Meetings returns Attachments.
     */
    private NodeRef getChildByNamePath(NodeRef containerNodeRef, String namePath) {
        // Break namePath into elements
        String[] pathElements = namePath.split("/");
        NodeRef parent = containerNodeRef;
        NodeRef child = null;
        for (String childName : pathElements) {
            child = nodeService.getChildByName(parent, ContentModel.ASSOC_CONTAINS, childName);
            if (null == child)
                return parent;
            else
                parent = child;
        }

        // After a complete walk child holds the last segment's node, which is returned.
        if (null == child)
            return parent;
        else
            return child;
    }

    /**
     * Returns the first target of the generated-PDF association and ignores any others; a null
     * reference or no association gives null.
     */
    private NodeRef getGeneratedPdfForDatalistItem(NodeRef datalistItemRef) {
        if (datalistItemRef != null) {
            List<AssociationRef> targetAssocs = nodeService.getTargetAssocs(datalistItemRef, LyseModel.ASSOC_MEETING_GENERATED_PDF);
            for (AssociationRef assocRef : targetAssocs) {
                return assocRef.getTargetRef();
            }
        }
        return null;
    }


    /**
     * Spring calls this after injection; it fails if sysAdminParams was not set, then derives the
     * Share base URL from it.
     */
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(sysAdminParams);
        shareUrl = UrlUtil.getShareUrl(sysAdminParams);
        Assert.notNull(shareUrl);
    }

    public void setCheckOutCheckInService(CheckOutCheckInService checkOutCheckInService) {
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

    public void setSysAdminParams(SysAdminParams sysAdminParams) {
        this.sysAdminParams = sysAdminParams;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setContentService(ContentService contentService) {
        this.contentService = contentService;
    }
}
