/*
 * Part of the vendor server stand-in (see ContentServer): the MEDLINE search, journals and For You endpoints (issue 7).
 */
package stubs;

import java.io.IOException;
import java.util.Map;

public class MedlineEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException {
        return null;
    }
}
