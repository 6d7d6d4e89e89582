// Stand-in for the repository host: converts values to a property's data type.
package stubs.repo.dictionary;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.alfresco.service.cmr.dictionary.DataTypeDefinition;
import org.alfresco.service.cmr.repository.NodeRef;
import org.alfresco.service.namespace.QName;
import org.alfresco.util.ISO8601DateFormat;

public final class TypeConversion {

    private TypeConversion() {
    }

    /**
     * Converts a value (each element of a collection) to the data type. Values already of the
     * type, and values that do not convert, are returned as given.
     */
    public static Serializable convert(QName dataType, Serializable value) {
        if (value == null || dataType == null) {
            return value;
        }
        if (value instanceof Collection) {
            List<Serializable> converted = new ArrayList<Serializable>();
            for (Object element : (Collection<?>) value) {
                converted.add(convert(dataType, (Serializable) element));
            }
            return (Serializable) converted;
        }
        try {
            if (DataTypeDefinition.BOOLEAN.equals(dataType) && value instanceof String) {
                return Boolean.valueOf(((String) value).trim());
            }
            if (DataTypeDefinition.INT.equals(dataType)) {
                return value instanceof Number ? ((Number) value).intValue() : asNumber(value, Integer::valueOf);
            }
            if (DataTypeDefinition.LONG.equals(dataType)) {
                return value instanceof Number ? ((Number) value).longValue() : asNumber(value, Long::valueOf);
            }
            if (DataTypeDefinition.FLOAT.equals(dataType)) {
                return value instanceof Number ? ((Number) value).floatValue() : asNumber(value, Float::valueOf);
            }
            if (DataTypeDefinition.DOUBLE.equals(dataType)) {
                return value instanceof Number ? ((Number) value).doubleValue() : asNumber(value, Double::valueOf);
            }
            if ((DataTypeDefinition.DATE.equals(dataType) || DataTypeDefinition.DATETIME.equals(dataType))
                    && value instanceof String) {
                return parseDate((String) value);
            }
            if (DataTypeDefinition.QNAME.equals(dataType) && value instanceof String) {
                return QName.createQName((String) value, NamespaceServiceImpl.getShared());
            }
            if ((DataTypeDefinition.NODE_REF.equals(dataType) || DataTypeDefinition.CATEGORY.equals(dataType))
                    && value instanceof String && NodeRef.isNodeRef((String) value)) {
                return new NodeRef((String) value);
            }
            if ((DataTypeDefinition.TEXT.equals(dataType) || DataTypeDefinition.MLTEXT.equals(dataType))
                    && !(value instanceof String)) {
                return value instanceof Date ? ISO8601DateFormat.format((Date) value) : value.toString();
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    private static Serializable asNumber(Serializable value, java.util.function.Function<String, Serializable> parse) {
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? null : parse.apply(s);
        }
        return value;
    }

    private static Serializable parseDate(String s) {
        String text = s.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Date.from(OffsetDateTime.parse(text).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return Date.from(java.time.LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException e2) {
                return Date.from(LocalDate.parse(text.length() > 10 ? text.substring(0, 10) : text)
                        .atStartOfDay(ZoneId.systemDefault()).toInstant());
            }
        }
    }
}
