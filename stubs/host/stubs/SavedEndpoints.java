/*
 * Part of the vendor server stand-in (see ContentServer): the favorites and notes sync endpoints (issue 6).
 */
package stubs;

import java.io.IOException;
import java.util.Map;

public class SavedEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException {
        return null;
    }
}
