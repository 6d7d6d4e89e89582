// Stand-in for the repository host: a built-in property data type.
package stubs.repo.dictionary;

import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.namespace.QName;

public class DataTypeDef implements DataTypeDefinition {

    private final QName name;
    private final String javaClassName;

    DataTypeDef(QName name, String javaClassName) {
        this.name = name;
        this.javaClassName = javaClassName;
    }

    @Override
    public QName getName() {
        return name;
    }

    @Override
    public String getJavaClassName() {
        return javaClassName;
    }

    @Override
    public String toString() {
        return "DataType[" + name + "]";
    }
}
