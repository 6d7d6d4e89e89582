// Stand-in for the repository host: a web script as its *.desc.xml describes it.
package stubs.repo.web;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebScriptDescriptor {

    private final String root;
    private final String path;
    private final String id;
    private final String method;
    private final List<String> urls = new ArrayList<String>();
    private String shortName;
    private String defaultFormat;
    private String authentication = "none";
    private String transaction;

    /**
     * @param root the web script root on the classpath, e.g. alfresco/extension/templates/webscripts
     * @param descPath the descriptor's path below the root, e.g.
     *        no/lyse/alfresco/repo/site-shortname.get.desc.xml
     */
    public WebScriptDescriptor(String root, String descPath, InputStream xml) throws Exception {
        this.root = root;
        int slash = descPath.lastIndexOf('/');
        this.path = slash < 0 ? "" : descPath.substring(0, slash);
        String[] parts = descPath.substring(slash + 1).split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("Not a web script descriptor name: " + descPath);
        }
        this.id = parts[0];
        this.method = parts[1].toUpperCase();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        Document doc = factory.newDocumentBuilder().parse(xml);
        Element xmlRoot = doc.getDocumentElement();
        shortName = text(xmlRoot, "shortname");
        NodeList urlNodes = xmlRoot.getElementsByTagName("url");
        for (int i = 0; i < urlNodes.getLength(); i++) {
            urls.add(urlNodes.item(i).getTextContent().trim());
        }
        NodeList format = xmlRoot.getElementsByTagName("format");
        if (format.getLength() > 0) {
            String def = ((Element) format.item(0)).getAttribute("default");
            defaultFormat = def.isEmpty() ? null : def;
        }
        String auth = text(xmlRoot, "authentication");
        if (auth != null && !auth.isEmpty()) {
            authentication = auth;
        }
        // Spring Surf instead defaults the transaction to required when authentication is other
        // than none.
        String tx = text(xmlRoot, "transaction");
        // A web script that names no transaction runs without one: each service call commits on its own.
        transaction = tx == null || tx.isEmpty() ? "none" : tx;
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    /** Upper case, e.g. GET. */
    public String getMethod() {
        return method;
    }

    public String getShortName() {
        return shortName;
    }

    public List<String> getUrls() {
        return urls;
    }

    public String getDefaultFormat() {
        return defaultFormat;
    }

    /** none, guest, user or admin. */
    public String getAuthentication() {
        return authentication;
    }

    /** none, required or requiresnew (none when the descriptor names none). */
    public String getTransaction() {
        return transaction;
    }

    /** e.g. webscript.no.lyse.alfresco.repo.site-shortname.get */
    public String getBeanId() {
        String dotted = path.isEmpty() ? "" : path.replace('/', '.') + ".";
        return "webscript." + dotted + id + "." + method.toLowerCase();
    }

    /** The view's classpath path, e.g. alfresco/extension/templates/webscripts/no/lyse/alfresco/repo/site-shortname.get.json.ftl */
    public String getViewPath(String format) {
        return root + "/" + (path.isEmpty() ? "" : path + "/") + id + "." + method.toLowerCase() + "." + format + ".ftl";
    }
}
