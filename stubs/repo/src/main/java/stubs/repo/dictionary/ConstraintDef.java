// Stand-in for the repository host: a named constraint read from a model file.
package stubs.repo.dictionary;

import org.alfresco.service.cmr.dictionary.Constraint;
import org.alfresco.service.cmr.dictionary.ConstraintDefinition;
import org.alfresco.service.namespace.QName;

public class ConstraintDef implements ConstraintDefinition {

    private final QName name;
    private final Constraint constraint;

    ConstraintDef(QName name, Constraint constraint) {
        this.name = name;
        this.constraint = constraint;
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public Constraint getConstraint() {
        return constraint;
    }

    @Override
    public String toString() {
        return "Constraint[" + name + ", " + constraint.getType() + "]";
    }
}
