/*
 * Part of the vendor server stand-in (see ContentServer): the profile, title data, keysum, messages and app-init endpoints (issue 3).
 */
package stubs;

import java.io.IOException;
import java.util.Map;

public class ContentEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException {
        return null;
    }
}
