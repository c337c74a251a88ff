/*
 * Part of the vendor server stand-in (see ContentServer): the store, the app-version check and
 * the licence endpoints. The preview-key, activation and purchase-service endpoints always refuse.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class StoreEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException {
        try {
            switch (path) {
                case "apis/inappstore":
                    return store(server, q);
                case "apis/latest-app-check-api":
                    return latestVersion(server, q);
                case "apis/jop":
                    return refusal("No preview key is issued for inventory " + q.get("ivid") + ".");
                case "apis/activate-account":
                    return refusal("This key cannot be activated.");
                case "apis/google_in_app_purchase_service":
                    return refusal("The purchase could not be verified.");
                default:
                    return null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    static String refusal(String message) throws JSONException {
        return new JSONObject().put("status", "0").put("message", message).toString();
    }

    /** The in-app actions that store.json lists for the asking app's creator id (cid). */
    private static String store(ContentServer server, Map<String, String> q) throws IOException, JSONException {
        JSONObject store = new JSONObject(server.readData("store.json"));
        JSONArray actions = store.optJSONArray(String.valueOf(q.get("cid")));
        if (actions == null) {
            return "[]";
        }
        return actions.toString().replace("{base}", server.baseUrl());
    }

    /** has_latest_version is false when app.json names a newer version than the asking build (v). */
    private static String latestVersion(ContentServer server, Map<String, String> q) throws IOException, JSONException {
        String latest = new JSONObject(server.readData("app.json")).getString("latest_version");
        boolean hasLatest = compareVersions(String.valueOf(q.get("v")), latest) >= 0;
        return new JSONObject().put("status", 1).put("has_latest_version", String.valueOf(hasLatest)).toString();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\D+");
        String[] y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long r = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != r) {
                return Long.compare(p, r);
            }
        }
        return 0;
    }
}
