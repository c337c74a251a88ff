/*
 * Part of the vendor server stand-in (see ContentServer): the profile, title data, keysum and messages
 * endpoints. Any customer key gets the "*" entry of sync/profiles.json and sync/messages.json
 * unless the file has an entry of its own for that key.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

public class ContentEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException, JSONException {
        String key = q.getOrDefault("id", "");
        switch (path) {
            case "apis/profile":
                return key.isEmpty() ? StoreEndpoints.refusal("No customer key.") : profile(server, key).toString();
            case "apis/title":
                return title(server, key, q.get("code"));
            case "apis/keysum":
                return new JSONObject().put("status", 1).put("keysum", keysum(key, q.getOrDefault("hid", ""))).toString();
            case "messages/transmissions":
                return messages(server, key);
            default:
                return null;
        }
    }

    private static Object entry(ContentServer server, String file, String key) throws IOException, JSONException {
        JSONObject all = new JSONObject(server.readData(file));
        return all.has(key) ? all.get(key) : all.get("*");
    }

    /** The key's profile entry with each title code expanded to {code, name, fulltext} from its title file. */
    static JSONObject profile(ContentServer server, String key) throws IOException, JSONException {
        JSONObject p = (JSONObject) entry(server, "sync/profiles.json", key);
        JSONArray codes = p.getJSONArray("titles");
        JSONArray titles = new JSONArray();
        for (int i = 0; i < codes.length(); i++) {
            JSONObject t = new JSONObject(server.readData("titles/" + codes.getInt(i) + ".json"));
            titles.put(new JSONObject().put("code", t.getInt("code")).put("name", t.getString("name"))
                    .put("fulltext", t.optBoolean("fulltext")));
        }
        return p.put("status", 1).put("titles", titles);
    }

    /** A title's data, for a key whose profile lists it. */
    private static String title(ContentServer server, String key, String code) throws IOException, JSONException {
        JSONArray codes = ((JSONObject) entry(server, "sync/profiles.json", key)).getJSONArray("titles");
        for (int i = 0; i < codes.length(); i++) {
            if (String.valueOf(codes.getInt(i)).equals(code)) {
                return server.readData("titles/" + code + ".json");
            }
        }
        throw new ContentServer.Refusal(403, StoreEndpoints.refusal("This key does not unlock title " + code + "."));
    }

    /** The keysum of a key on a device: sha-1 of key + ":" + device id, in hex (the app's DRM test computes the same). */
    static String keysum(String key, String deviceId) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest((key + ":" + deviceId).getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key's messages as an HTML page, or an empty reply when there are none. */
    private static String messages(ContentServer server, String key) throws IOException, JSONException {
        JSONArray list = (JSONArray) entry(server, "sync/messages.json", key);
        if (list.length() == 0) {
            return "";
        }
        StringBuilder html = new StringBuilder("<html><body>");
        for (int i = 0; i < list.length(); i++) {
            JSONObject m = list.getJSONObject(i);
            html.append("<h3>").append(m.getString("title")).append("</h3><p>").append(m.getString("text")).append("</p>");
        }
        return html.append("</body></html>").toString();
    }
}
