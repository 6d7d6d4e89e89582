// Stand-in for the repository host: what a form is for: a kind ("node", "type", "task", "workflow", "action") and an id.
package org.alfresco.repo.forms;

public class Item {

    private final String kind;
    private final String id;
    private String type;

    public Item(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String getKind() {
        return kind;
    }

    public String getId() {
        return id;
    }

    /** The item's type as a prefixed name, set by the form processor. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "[" + kind + "]" + id;
    }
}
