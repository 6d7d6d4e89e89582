// Stand-in for the repository host: the body of a request.
package org.springframework.extensions.surf.util;

import java.io.IOException;
import java.io.InputStream;

public interface Content {

    String getContent() throws IOException;

    InputStream getInputStream();
}
