// Stand-in for the repository host: the submitted or generated values of a form, by field data name.
package org.alfresco.repo.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormData implements Iterable<FormData.FieldData> {

    private final Map<String, FieldData> data = new LinkedHashMap<String, FieldData>();

    public boolean hasFieldData(String name) {
        return data.containsKey(name);
    }

    public FieldData getFieldData(String name) {
        return data.get(name);
    }

    /** Adds a value; a second value for the same name turns the value into a list of both. */
    public void addFieldData(String name, Object value) {
        addFieldData(name, value, false);
    }

    @SuppressWarnings("unchecked")
    public void addFieldData(String name, Object value, boolean overwrite) {
        FieldData existing = data.get(name);
        if (existing == null || overwrite) {
            data.put(name, new FieldData(name, value, false));
            return;
        }
        List<Object> values = new ArrayList<Object>();
        if (existing.getValue() instanceof List) {
            values.addAll((List<Object>) existing.getValue());
        } else {
            values.add(existing.getValue());
        }
        values.add(value);
        data.put(name, new FieldData(name, values, false));
    }

    public void removeFieldData(String name) {
        data.remove(name);
    }

    public Collection<String> getFieldNames() {
        return new ArrayList<String>(data.keySet());
    }

    public int getNumberOfFields() {
        return data.size();
    }

    @Override
    public Iterator<FieldData> iterator() {
        return new ArrayList<FieldData>(data.values()).iterator();
    }

    @Override
    public String toString() {
        return data.values().toString();
    }

    /** One named value. */
    public static class FieldData {

        private final String name;
        private final Object value;
        private final boolean isFile;

        public FieldData(String name, Object value, boolean isFile) {
            this.name = name;
            this.value = value;
            this.isFile = isFile;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public boolean isFile() {
            return isFile;
        }

        @Override
        public String toString() {
            return name + "=" + value;
        }
    }
}
