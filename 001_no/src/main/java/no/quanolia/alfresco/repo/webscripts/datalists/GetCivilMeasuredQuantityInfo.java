/*
 * Builds the revision history of a civil measured-quantity node from its version history, with one
 * row per revision number, plus the summed quantity. executeImpl first reduces the history to the
 * newest version within each major number. It then turns each version into a map of status label,
 * revision number, version labels, quantity, first comment child and a start/end period. Rows are
 * deduplicated by revision number so that the higher major wins, sorted by descending revision
 * number, and totalled by calculateTotalQuantity. The three services arrive through setters and
 * are checked in afterPropertiesSet.
 */
package no.quanolia.alfresco.repo.webscripts.datalists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.quanolia.alfresco.repo.model.LyseModel;
import no.quanolia.alfresco.repo.utils.LyseNodeUtils;

import org.alfresco.model.ContentModel;
import org.alfresco.service.cmr.repository.ChildAssociationRef;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.alfresco.service.cmr.version.Version;
import org.alfresco.service.cmr.version.VersionDoesNotExistException;
import org.alfresco.service.cmr.version.VersionService;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.extensions.webscripts.Cache;
import org.springframework.extensions.webscripts.DeclarativeWebScript;
import org.springframework.extensions.webscripts.Status;
import org.springframework.extensions.webscripts.WebScriptRequest;
import org.springframework.util.Assert;

public class GetCivilMeasuredQuantityInfo extends DeclarativeWebScript implements InitializingBean {

    private static final Logger LOGGER = Logger.getLogger(GetCivilMeasuredQuantityInfo.class);
    private NodeService nodeService;
    private VersionService versionService;
    private LyseNodeUtils nodeUtils;

    @Override
    public Map<String, Object> executeImpl(WebScriptRequest req, Status status, Cache cache) {

        LOGGER.debug("Entered executeImpl");

        Map<String, Object> result = new HashMap<>();
        ArrayList<Map<String, Object>> versionObject = new ArrayList<>();

        NodeRef nodeRef = new NodeRef(req.getParameter("nodeRef"));

        // getLatestMajorVersions returns its versions in HashSet order, so nothing below may rely
        // on ordering until sortByRevNo runs.
        List<Version> versions = getLatestMajorVersions(versionService.getVersionHistory(nodeRef).getAllVersions());
        if (!versions.isEmpty()) {
            for (Version version : versions) {
                // Skip revision number 0
                if (Integer.parseInt(version.getVersionProperty(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER.getLocalName()).toString()) == 0) {
                    continue;
                }
                Map<String, Object> versionMap = new HashMap<>();

                // Status
                String wfStatus = nodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_MQ_STATUS,
                        (String) version.getVersionProperty(LyseModel.PROP_CIVIL_MQ_STATUS.getLocalName()));
                // The label comes from the status property's constraint; a status with no label is
                // shown as "(none)".
                if (wfStatus == null) wfStatus = "(none)";
                // If status is COMPLETED or NOT_COMPLETED (or FOR_APPROVAL on a completed node) then set value to "Approved"
                if ((nodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.COMPLETED.getValue())).equals(wfStatus)
                        || nodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_MQ_STATUS, LyseModel.CivilMQStatus.NOT_COMPLETED.getValue()).equals(wfStatus)
                        || (nodeUtils.getConstraintLabelFromPropertyDefinition(LyseModel.PROP_CIVIL_MQ_STATUS,
                        LyseModel.CivilMQStatus.FOR_APPROVAL.getValue()).equals(wfStatus)
                        && (Boolean) nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_COMPLETE)
                        && LyseModel.CivilMQStatus.COMPLETED.getValue().equals(nodeService.getProperty(nodeRef, LyseModel.PROP_CIVIL_MQ_STATUS)))) {
                    // The FOR_APPROVAL case is judged from the live node rather than the version:
                    // it needs the node's complete flag to be true and its current status to be
                    // COMPLETED.
                    versionMap.put("status", "Approved");
                } else {
                    versionMap.put("status", wfStatus);
                }

                // Quantity
                Double quantity = (Double) version.getVersionProperty(LyseModel.PROP_CIVIL_MQ_BILL_QUANTITY.getLocalName());
                String versionLabel = version.getVersionLabel();
                // The revision number is kept as a string so it can be compared with the major
                // part of a version label and with other rows.
                String revNo = ((Long) version.getVersionProperty(LyseModel.PROP_CIVIL_MQ_REVISION_NUMBER.getLocalName())).toString();
                versionMap.put("revNo", revNo);
                versionMap.put("version", versionLabel);
                versionMap.put("versionRef", version.getFrozenStateNodeRef().toString());
                versionMap.put("nodeRef", version.getVersionedNodeRef().toString());
                // A missing bill quantity is reported as 0.0, so every row carries a number into
                // the total.
                versionMap.put("quantity", (quantity != null ? quantity : 0.0));

                // Comment
                List<ChildAssociationRef> comments = nodeService.getChildAssocs(version.getFrozenStateNodeRef());
                // Only the first child association of the frozen node is reported, as a node
                // reference string, or null when the frozen node has no children.
                versionMap.put("comments", comments.isEmpty() ? null : comments.get(0).getChildRef().toString());

                // Period
                boolean isCurrentVersion = version.getVersionLabel().equals(versionService.getCurrentVersion(nodeRef).getVersionLabel());
                // The current version's period runs to the present moment, and older versions end
                // at their own creation time; both values are epoch milliseconds.
                versionMap.put("currentVersion", isCurrentVersion);
                if (isCurrentVersion) {
                    versionMap.put("endDate", new Date().getTime());
                } else {
                    versionMap.put("endDate", ((Date) version.getVersionProperty(ContentModel.PROP_CREATED.getLocalName())).getTime());
                }
                // The period starts at the ".0" version of the same major, e.g. 2.0 for label 2.1,
                // or at the root version if that version is missing from the history.
                Version lowestVersion = null;
                try {
                    // For label "2.3", this looks up "2.0" in a freshly fetched history.
                    lowestVersion = versionService.getVersionHistory(nodeRef).getVersion(versionLabel.split("\\.")[0] + ".0");
                } catch (VersionDoesNotExistException e) {
                    // No whole-number version; use the root version below
                }
                if (lowestVersion == null) {
                    lowestVersion = versionService.getVersionHistory(nodeRef).getRootVersion();
                }
                versionMap.put("startDate", ((Date) lowestVersion.getVersionProperty(ContentModel.PROP_CREATED.getLocalName())).getTime());

                // A row matches when its revision number equals the major part of its label, for
                // example revNo "2" with label "2.3".
                boolean versionMatch = revNoVersionMatch(revNo, versionLabel.split("\\.")[0]);
                // A matching row is appended directly if its revision number is not yet present.
                // Every other row goes through the duplicate handling below.
                if (versionObject.isEmpty() || (versionMatch && findVersionObjectByRevNo(versionObject, revNo) == null)) {
                    versionObject.add(versionMap);
                    continue;
                }

                // Replace duplicates with the higher version
                Map<String, Object> versionResult = findVersionObjectByRevNo(versionObject, revNo);
                if (versionResult != null) {
                    // Whichever order two rows with the same revision number arrive in, the one
                    // with the higher major stays. For revNo 2 with labels 2.3 and 3.1, the 3.1
                    // row is kept either way; on equal majors the existing row stays.
                    if (isHighestVersion(versionMap, versionResult)) {
                        versionObject.set(versionObject.indexOf(versionResult), versionMap);
                    }
                }
                // A row whose revision number is new but does not match its major is appended
                // here.
                if (versionResult == null) {
                    versionObject.add(versionMap);
                }
            }
        }

        sortByRevNo(versionObject);
        result.put("versions", versionObject);

        // The total is wrapped in a one-element list holding a map with the key "total".
        ArrayList<Object> totalObject = calculateTotalQuantity(versionObject);
        result.put("totalQuantity", totalObject);
        return result;

    }

    /**
     * Adds up the quantity of every row except those whose status is exactly "Returned". For
     * example, rows of 5.0 Approved, 2.0 Returned and 1.5 "(none)" give 6.5.
     */
    private ArrayList<Object> calculateTotalQuantity(ArrayList<Map<String, Object>> versionObject) {

        Double totalQuantity = 0.0;
        for (Map<String, Object> entry : versionObject) {
            Double quantity = (Double) entry.get("quantity");
            String status = (String) entry.get("status");
            totalQuantity += (quantity != null && !"Returned".equals(status) ? quantity : 0.0);
        }
        ArrayList<Object> totalObject = new ArrayList<>();
        Map<String, Object> total = new HashMap<>();
        total.put("total", totalQuantity);
        totalObject.add(total);

        return totalObject;

    }

    /**
     * Returns the first row whose "revNo" string equals the given one, or null if there is none;
     * the key loop acts only on the "revNo" key.
     */
    private Map<String, Object> findVersionObjectByRevNo(ArrayList<Map<String, Object>> versionObject, String revNo) {
        for (Map<String, Object> entry : versionObject) {
            for (String key : entry.keySet()) {
                if (key.equals("revNo") && entry.get(key).toString().equals(revNo)) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the first map's major number is strictly greater; "3.1" against "2.4"
     * compares 3 with 2.
     */
    private boolean isHighestVersion(Map<String, Object> firstMap, Map<String, Object> secondMap) {
        String firstValue = firstMap.get("version").toString().split("\\.")[0];
        String secondValue = secondMap.get("version").toString().split("\\.")[0];
        return Integer.parseInt(firstValue) > Integer.parseInt(secondValue);
    }

    private boolean revNoVersionMatch(String revNo, String version) {
        return revNo.equals(version);
    }

    /**
     * Orders rows by descending numeric revision number; revisions 1, 3, 2 become 3, 2, 1. The
     * difference of the two values is used as the comparison result.
     */
    private void sortByRevNo(ArrayList<Map<String, Object>> versionObject) {
        Collections.sort(versionObject, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> o1, Map<String, Object> o2) {
                int revNo1 = Integer.parseInt(o1.get("revNo").toString());
                int revNo2 = Integer.parseInt(o2.get("revNo").toString());
                return revNo2 - revNo1;
            }
        });
    }

    /**
     * Method to extract only latest version of each major version. Example: [1.0, 1.1, 1.2, 2.0, 2.1]
     * Will retrieve [1.2, 2.1]
     */
    private List<Version> getLatestMajorVersions(Collection<Version> collection) {

        List<Version> versions = new ArrayList<>(collection);
        List<Version> result = new ArrayList<>(collection);

        for (int i = 0; i < result.size(); i++) {
            for (int j = 0; j < versions.size(); j++) {
                // Minor numbers are compared as integers, so "1.10" ranks above "1.9". The
                // index j is used on both lists, which works only because they start as copies of
                // the same collection.
                if (((int) Double.parseDouble(result.get(j).getVersionLabel()) == (int) Double.parseDouble(versions.get(i).getVersionLabel())) &&
                        compareVersionLabels(versions.get(j).getVersionLabel(), result.get(i).getVersionLabel()) > 0) {
                    // Because result[i] keeps being replaced during the scan over j, it ends up
                    // holding the highest label that shares its major number.
                    result.set(i, versions.get(j));
                }
            }
        }

        // Make sure all entries are unique
        Set<Version> hs = new HashSet<>();
        // A major number with several versions fills several positions with the same newest
        // Version. The set collapses these duplicates but returns them in no defined order.
        hs.addAll(result);
        result.clear();
        result.addAll(hs);

        return result;
    }

    /**
     * Compares the major numbers first, then the minor numbers, both as integers, so "2.0" against
     * "1.12" is positive from the major alone. Labels are expected to have at least two
     * dot-separated numeric parts.
     */
    private static int compareVersionLabels(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        int major = Integer.compare(Integer.parseInt(a[0]), Integer.parseInt(b[0]));
        return major != 0 ? major : Integer.compare(Integer.parseInt(a[1]), Integer.parseInt(b[1]));
    }

    /**
     * Spring calls this after the setters. A missing dependency makes Assert.notNull throw
     * IllegalArgumentException, which stops bean creation before any request is served.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        Assert.notNull(nodeUtils, "You have to provide a nodeUtils");
        Assert.notNull(versionService, "You have to provide a versionService");
        Assert.notNull(nodeService, "You have to provide a nodeService");
    }

    //------------------------
    //--- Setters
    //------------------------

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }

    public void setVersionService(VersionService versionService) {
        this.versionService = versionService;
    }

    public void setNodeUtils(LyseNodeUtils nodeUtils) {
        this.nodeUtils = nodeUtils;
    }
}
