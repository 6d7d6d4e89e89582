/*
 * Integration tests that call the project web scripts on a running repository and check the JSON
 * they return. createProject runs once before every test and builds the whole tree: nine sites
 * through POST /lyse/project, then the links between them through the form processor, then two
 * people in epc1's groups, then the project's own properties. The static fields and the NODES map
 * hold the site short names and node refs that every test reads. Each test calls one endpoint, as
 * ADMIN or as the company user, and asserts on the result.
 */
package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.addGroupMember;
import static no.quanolia.alfresco.repo.HostTestSupport.addSiteMember;
import static no.quanolia.alfresco.repo.HostTestSupport.context;
import static no.quanolia.alfresco.repo.HostTestSupport.createPerson;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.alfresco.repo.security.authentication.AuthenticationUtil;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.cmr.repository.NodeService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import no.quanolia.alfresco.repo.model.LyseProjectModel;
import no.quanolia.alfresco.repo.script.ScriptQueryListHelper;

/**
 * The root web scripts that make and read a project: a lyse-project site (under a program) whose
 * sub-sites are linked as the project service reads them (lysep:subProject, civilProject,
 * interfaceProject, mccProject), all made through POST /lyse/project and the host's API.
 */
public class ProjectWebScriptsTest {

    /**
     * Site short names and user names set once by createProject and read by all tests; company and
     * contractor are user names, not sites.
     */
    private static String program, project, epc1, epc2, civil, itf, mcc, eng, ps, company, contractor;
    /**
     * Node refs as strings, plus the random project number that the information and autocomplete
     * tests look up.
     */
    private static String projectNode, epc1Node, mccNode, number, manager;
    /**
     * Maps each site short name to the node ref that POST /lyse/project returned for it. It is
     * filled only by site(), so node() returns null for any site not made that way.
     */
    private static final Map<String, String> NODES = new HashMap<String, String>();

    @BeforeClass
    public static void createProject() {
        // Every site must exist before the first link is added, because the association values
        // below are the node refs kept in NODES.
        program = site("lyse-project");
        project = site("lyse-project");
        epc1 = site("contractor-project");
        epc2 = site("contractor-project");
        civil = site("civil-site");
        itf = site("interface-site");
        mcc = site("mcc-site");
        eng = site("epc-engineering-site");
        ps = site("ps-site");
        projectNode = node(project);
        epc1Node = node(epc1);
        mccNode = node(mcc);
        // Several targets of one association go in as one comma-separated string. The order epc1,
        // epc2, eng, ps is the order that the contractors and children assertions expect back.
        String children = String.join(",", node(epc1), node(epc2), node(eng), node(ps));
        formProcessor(ADMIN, "node", projectNode, new JSONObject().put("assoc_lysep_subProject_added", children)
                .put("assoc_lysep_civilProject_added", node(civil)).put("assoc_lysep_interfaceProject_added", node(itf))
                .put("assoc_lysep_mccProject_added", mccNode)).expect(200);
        // Making project a sub-project of program, with level program, is what puts program in the
        // project's breadcrumbs.
        formProcessor(ADMIN, "node", node(program), new JSONObject().put("assoc_lysep_subProject_added", projectNode)
                .put("prop_lysep_projectName", "Grid program").put("prop_lysep_projectLevel", "program")).expect(200);

        company = unique("company");
        contractor = unique("contractor");
        // The manager's person node ref is kept so it can be compared with projectManagerNodeRef
        // later.
        manager = createPerson(company, "Anna", "Berg", company + "@example.com").getString("nodeRef");
        createPerson(contractor, "Bob", "Stone", contractor + "@example.com");
        // Company is a site member and in the SiteCompanyBase group. Contractor is only in the
        // SiteContractorRep group and is never added through addSiteMember, so the two take
        // different paths in groups-in-site.
        addSiteMember(epc1, company, "SiteCollaborator");
        addGroupMember("site_" + epc1 + "_SiteCompanyBase", company);
        addGroupMember("site_" + epc1 + "_SiteContractorRep", contractor);

        // 100000000 + nextInt(900000000) lies between 100000000 and 999999999, so it always has
        // nine digits. For example, a draw of 23456789 gives 123456789. Its first seven digits
        // later form the autocomplete query.
        number = String.valueOf(100000000 + new Random().nextInt(900000000));
        // The start date is midnight UTC, which project-information should report as 2024-03-01.
        formProcessor(ADMIN, "node", projectNode, new JSONObject().put("prop_lysep_projectName", "Fjord Line")
                .put("prop_lysep_projectNumber", number).put("prop_lysep_projectLevel", "mainproject")
                .put("prop_lysep_projectStatus", "BP2").put("prop_lysep_projectStartDate", "2024-03-01T00:00:00.000Z")
                .put("assoc_lysep_projectManager_added", manager)).expect(200);
    }

    /** A site of the preset and of the project site type, set up by the module. */
    private static String site(String preset) {
        // The preset is the prefix of the unique short name and is also sent as sitePreset. Every
        // site is posted with type lysep:project.
        String shortName = unique(preset);
        JSONObject json = new JSONObject().put("shortName", shortName).put("title", "Title " + shortName)
                .put("description", "").put("sitePreset", preset).put("visibility", "PUBLIC").put("type", "lysep:project");
        // The node field of the 200 response is stored under the short name; any other status
        // fails the setup through expect(200).
        NODES.put(shortName, post(ADMIN, "/lyse/project", json).expect(200).json().getString("node"));
        return shortName;
    }

    private static String node(String site) {
        return NODES.get(site);
    }

    /**
     * Collects the string under key from each object, in array order. getString throws if an
     * object lacks the key, so a missing field fails the test.
     */
    private static List<String> values(JSONArray beans, String key) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < beans.length(); i++) {
            values.add(beans.getJSONObject(i).getString(key));
        }
        return values;
    }

    @Test
    public void aProjectSiteIsSetUpOnceAndItsShortNameIsTakenOnce() {
        // Entries whose nodeRef is null are skipped, so only lists that have a node are counted.
        JSONArray items = get(ADMIN, "/lyse/api/sitedatalists/" + epc1).expect(200).json().getJSONArray("items");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            if (!items.getJSONObject(i).isNull("nodeRef")) {
                names.add(items.getJSONObject(i).getString("name"));
            }
        }
        // The check passes only if Actions exists and Actions-2 does not, that is, the Actions
        // list appears once.
        assertTrue(names.toString(), names.contains("Actions") && !names.contains("Actions-2"));
        JSONObject again = new JSONObject().put("shortName", epc1).put("sitePreset", "contractor-project").put("type", "lysep:project");
        // Posting a short name that is already taken must be rejected with 400.
        assertEquals(400, post(ADMIN, "/lyse/project", again).code);
    }

    @Test
    public void hostDataListsOfASiteAreItsListsByItemType() {
        // Both sides are keyed by item type. The host's datalists are compared with the module's
        // own site lists that have a node, map against map.
        JSONArray lists = get(ADMIN, "/slingshot/datalists/lists/site/" + mcc + "/dataLists").expect(200).json().getJSONArray("datalists");
        JSONArray own = get(ADMIN, "/lyse/api/sitedatalists/" + mcc).expect(200).json().getJSONArray("items");
        Map<String, String> expected = new HashMap<String, String>();
        Map<String, String> actual = new HashMap<String, String>();
        for (int i = 0; i < own.length(); i++) {
            if (!own.getJSONObject(i).isNull("nodeRef")) {
                expected.put(own.getJSONObject(i).getString("type"), own.getJSONObject(i).getString("nodeRef"));
            }
        }
        for (int i = 0; i < lists.length(); i++) {
            actual.put(lists.getJSONObject(i).getString("itemType"), lists.getJSONObject(i).getString("nodeRef"));
        }
        // The containsKey check stops two empty maps from passing as equal.
        assertTrue(actual.toString(), actual.containsKey("lysedl:mccPackages") && actual.equals(expected));
        // A short name that has never been made gives 404.
        assertEquals(404, get(ADMIN, "/slingshot/datalists/lists/site/" + unique("none") + "/dataLists").code);
    }

    @Test
    public void civilSitesOfTheProjectOfAnMccSite() {
        JSONArray sites = get(company, "/api/lyse/civil-sites?nodeRef=" + mccNode).expect(200).json().getJSONArray("civilSites");
        // For the mcc site the script returns exactly the one civil site linked to the project.
        // For epc1 it returns an empty array.
        assertEquals(List.of(node(civil)), sites.toList());
        assertEquals(0, get(company, "/api/lyse/civil-sites?nodeRef=" + epc1Node).expect(200).json().getJSONArray("civilSites").length());
    }

    @Test
    public void engineeringSitesOfTheProjectOfACivilSite() {
        ScriptQueryListHelper helper = context().getBean("lyse.scriptQueryListHelper", ScriptQueryListHelper.class);
        // The helper is called as system. split on PATH: yields one more part than there are
        // occurrences, as long as the text does not end with it, so the assertion requires exactly
        // one PATH clause.
        String subQuery = AuthenticationUtil.runAsSystem(() -> helper.getMatchingEngineeringSitesSubQuery(civil));
        assertEquals(subQuery, 1, subQuery.split("PATH:").length - 1);
    }

    @Test
    public void contractorsOfTheSitesProject() {
        JSONArray ofInterface = get(company, "/api/lyse/sites/" + itf + "/contractors").expect(200).json().getJSONArray("contractors");
        // The contractors of the interface site come back in link order, epc1, epc2, eng. Each
        // label is the site title that site() set.
        assertEquals(List.of(epc1, epc2, eng), values(ofInterface, "value"));
        assertEquals("Title " + epc1, ofInterface.getJSONObject(0).getString("label"));
        JSONArray ofCivil = get(company, "/api/lyse/sites/" + civil + "/contractors?queryList=true").expect(200).json()
                .getJSONArray("contractors");
        // With queryList=true the civil site gets eng followed by itself.
        assertEquals(List.of(eng, civil), values(ofCivil, "value"));
    }

    @Test
    public void interfaceGroupsAreTheInterfaceContractorsChildGroups() {
        // Two new groups, each with ADMIN as a member, are nested under the interface site's
        // siteInterfaceContractors group by their GROUP_-prefixed authority names.
        String alpha = unique("alpha");
        String beta = unique("beta");
        addGroupMember(alpha, ADMIN);
        addGroupMember(beta, ADMIN);
        addGroupMember("site_" + itf + "_siteInterfaceContractors", "GROUP_" + alpha);
        addGroupMember("site_" + itf + "_siteInterfaceContractors", "GROUP_" + beta);
        String path = "/api/lyse/sites/" + itf + "/interface-groups";
        // containsAll is used because the parent group may hold other groups as well. The
        // searchTerm call must return beta alone.
        assertTrue(values(get(company, path).expect(200).json().getJSONArray("groups"), "value").containsAll(List.of(alpha, beta)));
        assertEquals(List.of(beta), values(get(company, path + "?searchTerm=" + beta).expect(200).json().getJSONArray("groups"), "value"));
    }

    @Test
    public void groupsInSiteAreTheUsersCompanyAndContractorGroups() {
        // The user name goes at the end, so the same path serves both users.
        String path = "/api/lyse/people/groups-in-site?nodeRef=" + epc1Node + "&userName=";
        JSONObject ofContractor = get(ADMIN, path + contractor).expect(200).json();
        // The contractor's groups come from the epc1 site, and it has no company groups.
        assertEquals(epc1, ofContractor.getJSONArray("contractorGroups").getJSONObject(0).getString("shortName"));
        assertEquals(0, ofContractor.getJSONArray("companyGroups").length());
        JSONObject ofCompany = get(ADMIN, path + company).expect(200).json();
        // The company's group title is the full authority name, including the GROUP_ prefix.
        assertEquals("GROUP_site_" + epc1 + "_SiteCompanyBase", ofCompany.getJSONArray("companyGroups").getJSONObject(0).getString("title"));
        // For the ps site, where company has no group, the whole response object has zero keys.
        assertEquals(0, get(ADMIN, "/api/lyse/people/groups-in-site?nodeRef=" + node(ps) + "&userName=" + company).expect(200)
                .json().length());
    }

    @Test
    public void siteGroupsOfASiteAndOfTheProject() {
        // nf=Company matches 7 groups of epc1, and every one of them starts with
        // site_epc1_SiteCompany.
        JSONArray ofSite = get(ADMIN, "/api/lyse/sites/" + epc1 + "/groups?nf=Company").expect(200).json().getJSONArray("data");
        assertEquals(7, ofSite.length());
        for (String shortName : values(ofSite, "shortName")) {
            assertTrue(shortName, shortName.startsWith("site_" + epc1 + "_SiteCompany"));
        }
        // nf=* on the project site also returns groups of linked sites, such as the civil site's
        // SiteCompanyBase.
        JSONArray ofProject = get(ADMIN, "/api/lyse/sites/" + project + "/groups?nf=*").expect(200).json().getJSONArray("data");
        assertTrue(values(ofProject, "shortName").contains("site_" + civil + "_SiteCompanyBase"));
    }

    @Test
    public void projectGroupsHoldTheSubSitesPresetGroups() {
        // With no nf filter the project's groups still include preset-specific groups of its
        // sub-sites, such as those of ps and mcc.
        List<String> ofProject = values(get(ADMIN, "/api/lyse/sites/" + project + "/groups").expect(200).json()
                .getJSONArray("data"), "shortName");
        assertTrue(ofProject.contains("site_" + ps + "_SitePSProjectManager"));
        assertTrue(ofProject.contains("site_" + mcc + "_SiteMCCContractors"));
    }

    @Test
    public void siteUsersWithTheirSiteGroups() {
        // Three users are expected on epc1.
        JSONArray all = get(ADMIN, "/api/lyse/sites/" + epc1 + "/users?nf=*").expect(200).json().getJSONArray("data");
        assertEquals(3, all.length());
        // nf=Ann matches only Anna, the company user. Her role is the site title followed by the
        // label of her SiteCompanyBase group.
        JSONArray anna = get(ADMIN, "/api/lyse/sites/" + epc1 + "/users?nf=Ann").expect(200).json().getJSONArray("data");
        assertEquals(1, anna.length());
        assertEquals(company, anna.getJSONObject(0).getJSONObject("authority").getString("userName"));
        assertEquals(List.of("Title " + epc1 + " Company base"), anna.getJSONObject(0).getJSONArray("role").toList());
    }

    @Test
    public void projectInformationWithBreadCrumbsAndChildren() {
        NodeService nodeService = context().getBean("NodeService", NodeService.class);
        AuthenticationUtil.runAsSystem(() -> {
            // The case numbers are written directly as system, as a Serializable list property,
            // because no form call sets them.
            nodeService.setProperty(new NodeRef(projectNode), LyseProjectModel.PROP_PROJECT_CASE_NUMBER,
                    new ArrayList<String>(List.of("C-1", "C-2")));
            return null;
        });
        JSONObject info = get(company, "/api/lyse/project-information?shortname=" + project).expect(200).json();
        assertEquals("Fjord Line", info.getString("projectName"));
        assertEquals(number, info.getString("projectNumber"));
        // The stored timestamp comes back cut to its date part.
        assertEquals("2024-03-01", info.getString("projectStartDate"));
        assertEquals(List.of("C-1", "C-2"), info.getJSONArray("projectCaseNumbers").toList());
        assertEquals(manager, info.getString("projectManagerNodeRef"));
        // Breadcrumbs list the ancestors from the top down: program for the project, and program
        // then project for epc1.
        assertEquals(List.of(program), values(info.getJSONArray("breadCrumbs"), "siteShortname"));
        // The children follow the subProject link order set in createProject.
        assertEquals(List.of(epc1, epc2, eng, ps), values(info.getJSONArray("children"), "siteShortname"));
        JSONObject ofEpc = get(company, "/api/lyse/project-information?shortname=" + epc1).expect(200).json();
        assertEquals(List.of(program, project), values(ofEpc.getJSONArray("breadCrumbs"), "siteShortname"));
    }

    @Test
    public void autocompleteFindsTheProjectByNumber() {
        // A seven-digit prefix of the random number must match this project and nothing else, so
        // result has one key.
        JSONObject result = get(company, "/api/lyse/autocomplete/project?q=" + number.substring(0, 7)).expect(200).json()
                .getJSONObject("result");
        assertEquals(1, result.length());
        // Hits are keyed by the project's node ref. projectNumber comes back as a number, so it is
        // compared as a long.
        JSONObject hit = result.getJSONObject(projectNode);
        assertEquals(project, hit.getString("siteName"));
        assertEquals("mainproject", hit.getString("level"));
        assertEquals(Long.parseLong(number), hit.getLong("projectNumber"));
    }

    @Test
    public void categoriesNewMergesTheCategoriesOfTheConnectedSites() {
        String path = "/api/lyse/categories-new/" + itf + "/EPC-Meeting-types/";
        // %7C is an encoded | that joins two site kinds. sort=true gives the merged labels in
        // alphabetical order.
        JSONArray merged = get(company, path + "epc%7Cengineering?sort=true").expect(200).json().getJSONArray("categories");
        assertEquals(List.of("Coordination meeting", "HSE meeting", "Progress meeting", "Start-up meeting"), values(merged, "label"));
        // Asking for the civil kind on the interface site gives no categories.
        assertEquals(0, get(company, path + "civil").expect(200).json().getJSONArray("categories").length());
    }

    @Test
    public void interfaceDocumentsOfTheConnectedContractorSitesFiltered() {
        JSONArray lists = get(ADMIN, "/lyse/api/sitedatalists/" + epc1).expect(200).json().getJSONArray("items");
        String cdl = null;
        for (int i = 0; i < lists.length(); i++) {
            // Looks up epc1's cdlDataList node; if more than one entry matched, the last one would
            // win.
            if ("lysedl:cdlDataList".equals(lists.getJSONObject(i).optString("type")) && !lists.getJSONObject(i).isNull("nodeRef")) {
                cdl = lists.getJSONObject(i).getString("nodeRef");
            }
        }
        for (String area : new String[] {"North", "South"}) {
            // Two reviewed items, one for each area, are created in that list, with a review due
            // date in the future and a fixed revision date.
            formProcessor(ADMIN, "type", "lysedl:cdlDataList", new JSONObject().put("alf_destination", cdl)
                    .put("prop_lyse_cdlInterfaceReviewed", "true").put("prop_lyse_cdlAreaSystem", area)
                    .put("prop_lyse_cdlReviewDueDate", "2099-02-01T12:00:00.000Z")
                    .put("prop_lyse_cdlRevisionDate", "2024-05-06T12:00:00.000Z")).expect(200);
        }
        String path = "/api/lyse/sites/" + itf + "/interface-documents";
        JSONArray all = get(company, path).expect(200).json().getJSONArray("records");
        // The interface site sees exactly these two records, so nothing else may add cdl items to
        // epc1.
        assertEquals(2, all.length());
        // Record dates come back as days only, and each new record has status draft.
        assertEquals("draft", all.getJSONObject(0).getString("status"));
        assertEquals("2099-02-01", all.getJSONObject(0).getString("reviewDueDate"));
        assertEquals("2024-05-06", all.getJSONObject(0).getString("revisionDate"));
        // The area filter keeps only South. Filtering on epc2 gives nothing, because both items
        // live in epc1.
        assertEquals(List.of("South"), values(get(company, path + "?area=South").expect(200).json().getJSONArray("records"), "area"));
        assertEquals(0, get(company, path + "?contract_site=" + epc2).expect(200).json().getJSONArray("records").length());
    }
}
