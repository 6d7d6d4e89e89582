// Stand-in for the repository host: a form field for the targets of an association.
package org.alfresco.repo.forms;

public class AssociationFieldDefinition extends FieldDefinition {

    public enum Direction { SOURCE, TARGET }

    private final String endpointType;
    private final Direction endpointDirection;
    private boolean endpointMandatory;
    private boolean endpointMany;

    public AssociationFieldDefinition(String name, String endpointType, Direction endpointDirection) {
        super(name);
        this.endpointType = endpointType;
        this.endpointDirection = endpointDirection;
    }

    public String getEndpointType() {
        return endpointType;
    }

    public Direction getEndpointDirection() {
        return endpointDirection;
    }

    public boolean isEndpointMandatory() {
        return endpointMandatory;
    }

    public void setEndpointMandatory(boolean endpointMandatory) {
        this.endpointMandatory = endpointMandatory;
    }

    public boolean isEndpointMany() {
        return endpointMany;
    }

    public void setEndpointMany(boolean endpointMany) {
        this.endpointMany = endpointMany;
    }
}
