/*
 * Part of the vendor server stand-in (see ContentServer): the favorites and notes sync endpoints.
 * GET apis/favorites|apis/notes?key=K replies the list last sent for key K (a JSON array, "[]" at
 * first); POST with key=K&items=<JSON array> keeps that list for K. Lists live in memory, per key,
 * for as long as the server runs; any key works, a missing key is refused.
 */
package stubs;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SavedEndpoints implements ContentServer.Endpoints {

    private static final Map<String, String> LISTS = new ConcurrentHashMap<>();

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException {
        if (!path.equals("apis/favorites") && !path.equals("apis/notes")) {
            return null;
        }
        String key = q.get("key");
        if (key == null || key.isEmpty()) {
            throw new ContentServer.Refusal(400, "no key");
        }
        String items = q.get("items");
        if (items == null) {
            return LISTS.getOrDefault(path + "\n" + key, "[]");
        }
        LISTS.put(path + "\n" + key, items);
        return "{\"status\":\"ok\"}";
    }
}
