// Stand-in for the repository host: a small table of mimetypes and file extensions.
package stubs.repo.svc;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.alfresco.service.cmr.repository.MimetypeService;

/**
 * Maps mimetypes to their first listed extension and extensions back to mimetypes, with bin and
 * application/octet-stream for unknowns.
 */
public class MimetypeServiceImpl implements MimetypeService {

    public static final String MIMETYPE_BINARY = "application/octet-stream";

    private final Map<String, String> extensionsByMimetype = new LinkedHashMap<String, String>();
    private final Map<String, String> mimetypesByExtension = new LinkedHashMap<String, String>();

    public MimetypeServiceImpl() {
        add("text/plain", "txt");
        add("text/html", "html", "htm");
        add("text/xml", "xml");
        add("text/csv", "csv");
        add("application/json", "json");
        add("application/pdf", "pdf");
        add("application/zip", "zip");
        add("image/png", "png");
        add("image/jpeg", "jpg", "jpeg");
        add("image/gif", "gif");
        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/vnd.ms-excel", "xls");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        add("application/vnd.ms-powerpoint", "ppt");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        add("message/rfc822", "eml");
        add(MIMETYPE_BINARY, "bin");
    }

    private void add(String mimetype, String... extensions) {
        extensionsByMimetype.put(mimetype, extensions[0]);
        for (String extension : extensions) {
            mimetypesByExtension.put(extension, mimetype);
        }
    }

    @Override
    public String getExtension(String mimetype) {
        String extension = mimetype == null ? null : extensionsByMimetype.get(mimetype);
        return extension != null ? extension : "bin";
    }

    @Override
    public String guessMimetype(String filename) {
        if (filename != null) {
            int dot = filename.lastIndexOf('.');
            if (dot >= 0) {
                // Only the extensions listed above resolve, so report.odt gives
                // application/octet-stream, unlike the real service's much larger map.
                String mimetype = mimetypesByExtension.get(filename.substring(dot + 1).toLowerCase(Locale.ROOT));
                if (mimetype != null) {
                    return mimetype;
                }
            }
        }
        return MIMETYPE_BINARY;
    }
}
