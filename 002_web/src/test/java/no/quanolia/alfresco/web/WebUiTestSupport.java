/*
 * Starts the repository and web-UI hosts together on first use, publishing the repository's port
 * as the repo.port system property before the web-UI host is created, and registers a shutdown
 * hook that stops all three. Nodes seeds users, sites, items, documents and two running workflows
 * by HTTP calls that use the user name as password. decision caches each EvaluatorReport run per
 * user, node and task and picks one evaluator's result; applies calls a form evaluator bean inside
 * a request context bound to the current thread. Static state lasts for the whole JVM, so users,
 * sites and many file names get random suffixes from unique.
 */
package no.quanolia.alfresco.web;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.extensions.config.evaluator.Evaluator;
import org.springframework.extensions.surf.RequestContext;
import org.springframework.extensions.surf.support.ThreadLocalRequestContext;

import stubs.repo.RepoHost;
import stubs.share.EvaluatorReport;
import stubs.share.ExtensionModules;
import stubs.share.ShareHost;
import stubs.share.ShareServer;
import stubs.share.ShareSession;

/**
 * Boots the repository program (with the repository module) and the web-UI host (with this
 * module's context and config) once per JVM, each on a free port, makes the nodes the evaluators
 * look at through the repository's HTTP endpoints, and reads the evaluators' decisions as the web
 * UI takes them.
 */
public final class WebUiTestSupport {

    /**
     * Sent as both user name and password by send, like every other user here.
     */
    public static final String ADMIN = "admin";

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Set by share() and only read afterwards; get, post and upload use repo directly, so share()
     * or nodes() must have run first.
     */
    private static RepoHost repo;
    private static ShareHost share;
    private static ShareServer shareServer;
    private static Nodes nodes;
    /**
     * Evaluator decisions keyed by user, node and task id; access is guarded by synchronizing on
     * the map itself.
     */
    private static final Map<String, List<EvaluatorReport.Decision>> REPORTS = new HashMap<String, List<EvaluatorReport.Decision>>();

    private WebUiTestSupport() {
    }

    /** Starts both programs once; answers the web-UI host. */
    public static synchronized ShareHost share() {
        // Only the first call boots; the method is synchronized, so two concurrent first calls
        // cannot boot twice.
        if (share == null) {
            try {
                repo = new RepoHost();
                repo.start(0);
                // Written after the repository has started, so its port is known, and before the
                // web-UI host is created.
                System.setProperty("repo.port", String.valueOf(repo.getPort()));
                share = new ShareHost();
                shareServer = new ShareServer(share);
                shareServer.start(0);
            } catch (Exception e) {
                throw new IllegalStateException("The programs did not start", e);
            }
            // Registered once, after both programs started, and stops them in the reverse order of
            // starting.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                shareServer.stop();
                share.close();
                repo.stop();
            }));
        }
        return share;
    }

    /** e.g. http://localhost:40123/share/service */
    public static String shareUrl() {
        // Called for its side effect: the server must be running before its port is read.
        share();
        return "http://localhost:" + shareServer.getPort() + "/share/service";
    }

    public static String unique(String prefix) {
        // For example unique("mcc") gives mcc- and the first eight characters of a random UUID,
        // such as mcc-3f2a9c1e.
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** The nodes of several kinds, made once. */
    public static synchronized Nodes nodes() {
        // Boots the programs first, because the Nodes constructor sends its requests to the
        // repository.
        share();
        if (nodes == null) {
            nodes = new Nodes();
        }
        return nodes;
    }

    /**
     * The decision of the evaluator (bean id) for the node, as the web UI takes it for the user:
     * on the pages and forms share-config-custom.xml and site-data/extensions name it for.
     */
    public static boolean decision(String user, String nodeRef, String taskId, String evaluator) {
        List<EvaluatorReport.Decision> decisions;
        // The evaluation runs while the lock is held, so concurrent callers wait rather than
        // evaluating the same key twice.
        synchronized (REPORTS) {
            // A null task id becomes the text null in the key, so all node-only calls of one user
            // on one node share an entry.
            String key = user + " " + nodeRef + " " + taskId;
            decisions = REPORTS.get(key);
            if (decisions == null) {
                try {
                    decisions = new EvaluatorReport(share(), new ExtensionModules()).evaluate(nodeRef, taskId, new ShareSession(user, user));
                } catch (Exception e) {
                    throw new IllegalStateException("No decisions for " + nodeRef, e);
                }
                // Only a successful evaluation is cached; a failed one is tried again on the next
                // call.
                REPORTS.put(key, decisions);
            }
        }
        // The first decision with that evaluator id wins; the search runs outside the lock on the
        // cached list.
        for (EvaluatorReport.Decision decision : decisions) {
            if (decision.evaluator.equals(evaluator)) {
                // Any result other than exactly true or false, such as an error text or True,
                // fails the test instead of counting as false.
                if (!"true".equals(decision.result) && !"false".equals(decision.result)) {
                    throw new AssertionError(evaluator + " gave " + decision.result);
                }
                return Boolean.parseBoolean(decision.result);
            }
        }
        // An evaluator absent from the report is an error, not false.
        throw new AssertionError("No decision of " + evaluator);
    }

    public static boolean decision(String user, String nodeRef, String evaluator) {
        return decision(user, nodeRef, null, evaluator);
    }

    /** A form config evaluator's answer for the item and condition, in a request of the user with the parameters. */
    public static boolean applies(String user, String evaluator, String item, String condition, Map<String, String> parameters) {
        try {
            // The caller's map is copied rather than handed over; the second map is passed empty.
            RequestContext context = share().newRequest("form", new HashMap<String, String>(parameters),
                    new HashMap<String, String>(), new ShareSession(user, user));
            // Bound to this thread for the duration of the applies call.
            ThreadLocalRequestContext.setRequestContext(context);
            return share().getContext().getBean(evaluator, Evaluator.class).applies(item, condition);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            // Cleared even on failure, so later code on this thread never sees this request.
            ThreadLocalRequestContext.setRequestContext(null);
        }
    }

    // HTTP to the repository program

    public static JSONObject get(String user, String path) {
        // Answers the body parsed as a JSON object; any status other than 200 fails.
        return new JSONObject(send(user, "GET", repo.getServiceUrl() + path, null, null, 200));
    }

    public static JSONObject post(String user, String path, JSONObject json) {
        return new JSONObject(send(user, "POST", repo.getServiceUrl() + path, "application/json",
                json.toString().getBytes(StandardCharsets.UTF_8), 200));
    }

    /** Sends a request as the user (null: no credentials); answers the body, failing on another status than expected. */
    public static String send(String user, String method, String url, String contentType, byte[] body, int expected) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        if (user != null) {
            // The password is the user name itself: for admin the header encodes admin:admin.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
        }
        HttpResponse<String> response;
        try {
            response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(method + " " + url + " failed", e);
        }
        if (response.statusCode() != expected) {
            throw new AssertionError(method + " " + url + ": expected " + expected + " but got " + response.statusCode() + ": " + response.body());
        }
        return response.body();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** The users, sites and nodes the tests look at. */
    public static final class Nodes {
        /** In the company base group of every site below; contractor: a member only; outsider: no member. */
        public final String company = unique("company"), contractor = unique("contractor"), outsider = unique("outsider");
        /**
         * Node reference of the company user's person, used as the action item's responsible user.
         */
        public final String companyPerson;
        /**
         * Short names from site(), one for each of six presets.
         */
        public final String contractorSite, mccSite, civilSite, hseSite, epcSite, projectSite;
        /** Documents attached to an item of the list type the name gives. */
        public final String cdl, companysDocument, contract, genericDocument, mcc, mccCommissioning, measuredQuantity,
                qualityControl, nec, meeting;
        /** A folder attached to an MCC package. */
        public final String mccFolder;
        /** A document attached to an action item whose workflow runs; one attached to an MCC package whose workflow runs. */
        public final String inWorkflow, mccInWorkflow;
        /** Documents attached to nothing: in a contractor site, in a lyse-project site, under the Help folder. */
        public final String plain, projectDocument, help;
        /** Items: issues (draft, closed), a contract, meeting minutes, an action in a workflow. */
        public final String draftIssue, closedIssue, contractItem, meetingItem, actionItem;
        /** The action's task. */
        public final String task;

        /**
         * Order matters: the three people exist before site() adds company and contractor to each
         * site, and the sites exist before any upload or item goes into them. Every request runs
         * as admin except the task lookup, which runs as the company user.
         */
        Nodes() {
            companyPerson = person(company);
            person(contractor);
            person(outsider);
            contractorSite = site("contractor-project");
            mccSite = site("mcc-site");
            civilSite = site("civil-site");
            hseSite = site("hse-site");
            epcSite = site("epc-engineering-site");
            projectSite = site("lyse-project");

            // Each attached document is a fresh upload linked to a fresh item through the named
            // association field; only the document's nodeRef is kept.
            cdl = attached(contractorSite, "lysedl:cdlDataList", "lyse_cdlDocument", new JSONObject());
            companysDocument = attached(contractorSite, "lysedl:companysDocumentDataList", "lysedl_attachments", new JSONObject());
            contract = attached(contractorSite, "lysedl:contract", "lysedl_attachments", new JSONObject());
            genericDocument = attached(contractorSite, "lysedl:genericDocumentList", "lyse_genericDocument", new JSONObject());
            mcc = attached(mccSite, "lysedl:mccPackages", "lysedl_attachments", new JSONObject());
            mccCommissioning = attached(mccSite, "lysedl:mccCommissioningPackages", "lysedl_attachments", new JSONObject());
            measuredQuantity = attached(civilSite, "lysedl:civilMeasuredQuantity", "lyse_civilMqDocument", new JSONObject());
            qualityControl = attached(civilSite, "lysedl:civilQualityControl", "lysedl_attachments", new JSONObject());
            nec = attached(hseSite, "lysedl:hseNec", "lysedl_attachments", new JSONObject());
            // Meeting minutes items are posted with an empty actionListRefs field, here and for
            // meetingItem below.
            meeting = attached(epcSite, "lysedl:meetingMinutes", "lysedl_attachments", new JSONObject().put("actionListRefs", ""));

            // Finds the mcc site's document library by a path search as admin and takes the first
            // result's nodeRef.
            String doclib = get(ADMIN, "/slingshot/node/search?q="
                    + encode("PATH:'/app:company_home/st:sites/cm:" + mccSite + "/cm:documentLibrary'")).getJSONArray("results")
                    .getJSONObject(0).getString("nodeRef");
            mccFolder = create("cm:folder", doclib, new JSONObject().put("prop_cm_name", "Package drawings"));
            // The folder, not a document, is linked to a new package item.
            item(mccSite, "lysedl:mccPackages", new JSONObject().put("assoc_lysedl_attachments_added", mccFolder));

            plain = upload(contractorSite, "plain.txt");
            projectDocument = upload(projectSite, "project.txt");
            // The Help folder's nodeRef comes from the customer-service answer, and the help
            // document is created inside it.
            String helpFolder = get(ADMIN, "/api/lyse/customer-service?title=documentTitle1&content=customerServiceInformation")
                    .getString("customerServiceNoderef");
            help = create("cm:content", helpFolder, new JSONObject().put("prop_cm_name", unique("help") + ".txt"));

            draftIssue = item(contractorSite, "lysedl:issueList", new JSONObject().put("prop_lysedl_issueStatus", "draft"));
            closedIssue = item(contractorSite, "lysedl:issueList", new JSONObject().put("prop_lysedl_issueStatus", "closed"));
            contractItem = item(contractorSite, "lysedl:contract", new JSONObject().put("prop_cm_title", "Contract"));
            meetingItem = item(epcSite, "lysedl:meetingMinutes", new JSONObject().put("prop_cm_title", "Meeting").put("actionListRefs", ""));

            inWorkflow = upload(contractorSite, "action.txt");
            // The action item names the company person as responsible, attaches inWorkflow and has
            // a due date in 2099; its workflow is then started as admin.
            actionItem = item(contractorSite, "lysedl:genericActionList", new JSONObject().put("prop_cm_name", "action")
                    .put("prop_lyse_genericActionHeading", "Paint").put("prop_lyse_genericActionDueDate", "2099-01-01T00:00:00.000Z")
                    .put("assoc_lyse_actionResponsibleUser_added", companyPerson).put("assoc_lysedl_attachments_added", inWorkflow));
            post(ADMIN, "/lyse/api/start-workflow", new JSONObject().put("firstUserTask", "default")
                    .put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", actionItem))));
            // Takes the first task instance the company user sees in the contractor site, so this
            // relies on the workflow just started being the only one there.
            task = get(company, "/api/lyse/site-task-instances?site=" + contractorSite).getJSONArray("taskInstances")
                    .getJSONObject(0).getString("id");

            // Looks up the site's contractors group node by authority name; the backslash escapes
            // the colon in the query's property name, and the node found fills the package's
            // contract association.
            String contractors = get(ADMIN, "/slingshot/node/search?q=" + encode("@cm\\:authorityName:\"GROUP_site_" + mccSite
                    + "_SiteMCCContractors\"")).getJSONArray("results").getJSONObject(0).getString("nodeRef");
            mccInWorkflow = upload(mccSite, "package.txt");
            // A commissioning package item is made inline and linked; FAT is set true with a
            // planned date in 2099 before the workflow starts on this package.
            String mccItem = item(mccSite, "lysedl:mccPackages", new JSONObject().put("prop_lyse_mccPackagesFAT", "true")
                    .put("prop_lyse_mccPackagesFATPlanned", "2099-01-01T00:00:00.000Z")
                    .put("assoc_lyse_mccPackagesContract_added", contractors).put("assoc_lysedl_attachments_added", mccInWorkflow)
                    .put("assoc_lyse_mccPackagesCommissioningPackage_added", item(mccSite, "lysedl:mccCommissioningPackages", new JSONObject())));
            post(ADMIN, "/lyse/api/start-workflow", new JSONObject().put("firstUserTask", "default")
                    .put("nodes", new JSONArray().put(new JSONObject().put("nodeRef", mccItem))));
        }

        /**
         * Creates the person as admin, with the user name also as first name, and answers the
         * person's nodeRef.
         */
        private static String person(String userName) {
            return post(ADMIN, "/api/people", new JSONObject().put("userName", userName).put("firstName", userName)
                    .put("lastName", "Test").put("email", userName + "@example.com")).getString("nodeRef");
        }

        /**
         * Builds the short name from the preset's text before its first hyphen plus a suffix:
         * contractor-project gives contractor-3f2a9c1e, and a preset without a hyphen would make
         * substring throw. Company and contractor become collaborators, and company also joins the
         * site's SiteCompanyBase group; these instance fields are why the method is not static.
         */
        private String site(String preset) {
            String shortName = unique(preset.substring(0, preset.indexOf('-')));
            post(ADMIN, "/lyse/project", new JSONObject().put("shortName", shortName).put("title", shortName).put("description", "")
                    .put("sitePreset", preset).put("visibility", "PUBLIC"));
            for (String user : new String[] {company, contractor}) {
                post(ADMIN, "/api/sites/" + shortName + "/memberships", new JSONObject().put("role", "SiteCollaborator")
                        .put("person", new JSONObject().put("userName", user)));
            }
            post(ADMIN, "/api/groups/site_" + shortName + "_SiteCompanyBase/children/" + company, new JSONObject());
            return shortName;
        }

        /** The site's data list of the item type; made when the site has none. */
        private static String list(String site, String type) {
            // Answers the first listed data list whose type matches and whose nodeRef is not null;
            // otherwise creates one in the answer's container, named by the type with the colon
            // replaced, so lysedl:issueList becomes lysedl-issueList.
            JSONObject lists = get(ADMIN, "/lyse/api/sitedatalists/" + site);
            JSONArray items = lists.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject list = items.getJSONObject(i);
                if (type.equals(list.optString("type")) && !list.isNull("nodeRef")) {
                    return list.getString("nodeRef");
                }
            }
            return create("dl:dataList", lists.getString("container"), new JSONObject().put("prop_cm_title", type)
                    .put("prop_cm_name", type.replace(':', '-')).put("prop_dl_dataListItemType", type));
        }

        private static String create(String type, String destination, JSONObject fields) {
            // Adds alf_destination to the given fields object itself and answers the
            // persistedObject of the form processor's reply.
            return post(ADMIN, "/api/type/" + type + "/formprocessor", fields.put("alf_destination", destination)).getString("persistedObject");
        }

        private static String item(String site, String type, JSONObject fields) {
            return create(type, list(site, type), fields);
        }

        /** A new document of the site, attached to a new item of the type through the association (e.g. lysedl_attachments). */
        private static String attached(String site, String type, String association, JSONObject fields) {
            // Answers the uploaded document, not the item; the item's nodeRef is dropped.
            String document = upload(site, unique("attached") + ".txt");
            item(site, type, fields.put("assoc_" + association + "_added", document));
            return document;
        }

        private static String upload(String site, String fileName) {
            // A random boundary keeps the separator out of the field values and the file text.
            String boundary = "----" + UUID.randomUUID();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Three text parts go first: the site id, the documentLibrary container and an empty
            // upload directory.
            for (String[] field : new String[][] {{"siteid", site}, {"containerid", "documentLibrary"}, {"uploaddirectory", ""}}) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The file part holds the text content of plus the file name, and the final boundary
            // ends with two hyphens as multipart form data requires.
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"" + fileName
                    + "\"\r\nContent-Type: text/plain\r\n\r\ncontent of " + fileName + "\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            // Answers the nodeRef from the upload's JSON reply; any status other than 200 fails.
            return new JSONObject(send(ADMIN, "POST", repo.getServiceUrl() + "/api/upload", "multipart/form-data; boundary=" + boundary,
                    body.toByteArray(), 200)).getString("nodeRef");
        }
    }
}
