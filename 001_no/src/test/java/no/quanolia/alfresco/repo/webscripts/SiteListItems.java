package no.quanolia.alfresco.repo.webscripts;

import static no.quanolia.alfresco.repo.HostTestSupport.ADMIN;
import static no.quanolia.alfresco.repo.HostTestSupport.formProcessor;
import static no.quanolia.alfresco.repo.HostTestSupport.get;
import static no.quanolia.alfresco.repo.HostTestSupport.post;
import static no.quanolia.alfresco.repo.HostTestSupport.unique;

import org.json.JSONArray;
import org.json.JSONObject;

/** A site of a preset set up by the module, with its data lists and items made through the host's API (for the web script tests). */
public class SiteListItems {

    public final String site;
    public final String siteNode;

    public SiteListItems(String preset) {
        site = unique(preset);
        JSONObject json = new JSONObject().put("shortName", site).put("title", "Title " + site).put("description", "")
                .put("sitePreset", preset).put("visibility", "PUBLIC").put("type", "lysep:project");
        siteNode = post(ADMIN, "/lyse/project", json).expect(200).json().getString("node");
    }

    /** The site's data list of the item type. */
    public String list(String type) {
        JSONArray items = get(ADMIN, "/lyse/api/sitedatalists/" + site).expect(200).json().getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (type.equals(item.optString("type")) && !item.isNull("nodeRef")) {
                return item.getString("nodeRef");
            }
        }
        throw new AssertionError("No list of " + type + " in " + site);
    }

    /** A new item of the type in the site's list of that type, with the given form fields. */
    public String item(String type, JSONObject fields) {
        fields.put("alf_destination", list(type));
        return formProcessor(ADMIN, "type", type, fields).expect(200).json().getString("persistedObject");
    }
}
