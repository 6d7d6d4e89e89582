// Stand-in for the repository host: a parsed form (multipart or URL-encoded) request body.
package org.springframework.extensions.webscripts.servlet;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.extensions.surf.util.Content;

public class FormData {

    private final boolean multiPart;
    private final List<FormField> fields = new ArrayList<FormField>();

    public FormData(boolean multiPart) {
        this.multiPart = multiPart;
    }

    public boolean getIsMultiPart() {
        return multiPart;
    }

    public void addField(FormField field) {
        fields.add(field);
    }

    /**
     * Gives the fields as an unmodifiable list built from addField calls, where the Spring Surf
     * FormData returns them as a FormField array parsed from the servlet request.
     */
    public List<FormField> getFields() {
        return Collections.unmodifiableList(fields);
    }

    public static class FormField {

        private final String name;
        private final String filename;
        private final String mimetype;
        private final byte[] bytes;

        public FormField(String name, String filename, String mimetype, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.mimetype = mimetype;
            this.bytes = bytes;
        }

        public String getName() {
            return name;
        }

        public boolean getIsFile() {
            return filename != null;
        }

        public String getFilename() {
            return filename;
        }

        public String getMimetype() {
            return mimetype;
        }

        public String getValue() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(bytes);
        }

        public Content getContent() {
            return new Content() {
                public String getContent() {
                    return getValue();
                }

                public InputStream getInputStream() {
                    return FormField.this.getInputStream();
                }
            };
        }
    }
}
