// Stand-in for the repository host: a peer or child association read from a model file.
package stubs.repo.dictionary;

import org.alfresco.service.cmr.dictionary.AssociationDefinition;
import org.alfresco.service.cmr.dictionary.ClassDefinition;
import org.alfresco.service.cmr.dictionary.DictionaryService;
import org.alfresco.service.namespace.QName;

public class AssocDef implements AssociationDefinition {

    private final ClassDef source;
    private final QName name;
    private final boolean child;
    QName targetClassName;
    String title;
    boolean targetMandatory;
    boolean targetMany = true;

    AssocDef(ClassDef source, QName name, boolean child) {
        this.source = source;
        this.name = name;
        this.child = child;
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public boolean isChild() {
        return child;
    }

    @Override
    public String getTitle(DictionaryService dictionaryService) {
        String key = source.getModelKey() + ".association."
                + name.toPrefixString(source.getDictionary().getNamespaces()).replace(':', '_') + ".title";
        String label = dictionaryService.getMessage(key);
        return label != null ? label : title;
    }

    @Override
    public ClassDefinition getSourceClass() {
        return source;
    }

    @Override
    public ClassDefinition getTargetClass() {
        return targetClassName == null ? null : source.getDictionary().getClass(targetClassName);
    }

    @Override
    public boolean isTargetMandatory() {
        return targetMandatory;
    }

    @Override
    public boolean isTargetMany() {
        return targetMany;
    }

    @Override
    public String toString() {
        return (child ? "ChildAssociation[" : "Association[") + name + " -> " + targetClassName + "]";
    }
}
