/*
 * Part of the vendor server stand-in (see ContentServer): the store, the app-version check,
 * sign-in and the licence endpoints. The preview-key, sign-in, activation and purchase-service
 * endpoints always refuse. Pages (catalog, preview, sign-in, onboarding) come from stubs/data/store.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class StoreEndpoints implements ContentServer.Endpoints {

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException, JSONException {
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
                // gn: the app asks for a purchase payload before the buy screen
                return q.containsKey("gn") ? "gn-" + java.util.UUID.randomUUID()
                        : refusal("The purchase could not be verified.");
            case "apis/appinit":
                return appInit(server, q);
            case "apis/signin":
                return refusal("create_account".equals(q.get("flow"))
                        ? "No account can be created here." : "The user name or password is not recognised.");
            case "store/signin":
                return page(server, "signin.html", q);
            case "apis/apponboard":
                return page(server, "onboard.html", q);
            case "store/preview":
                return page(server, "preview.html", q);
            case "store/catalog":
                return catalog(server, q);
            default:
                return null;
        }
    }

    static String refusal(String message) throws JSONException {
        return new JSONObject().put("status", "0").put("message", message).toString();
    }

    /** The in-app actions that store.json lists for the asking app's creator id (cid). */
    private static String store(ContentServer server, Map<String, String> q) throws IOException, JSONException {
        String trial = q.get("trial_status");
        if (trial != null && !trial.equals("true")) {
            return trialMessage(server, q, trial);
        }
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

    /** The expired trials' notice: store/trialmessage.json with the inventory ids named. */
    private static String trialMessage(ContentServer server, Map<String, String> q, String invIds) throws IOException, JSONException {
        JSONObject t = new JSONObject(fill(server.readData("store/trialmessage.json"), server, q));
        JSONObject names = (JSONObject) t.remove("names");
        StringBuilder sb = new StringBuilder();
        for (String id : invIds.split(",")) {
            sb.append(sb.length() > 0 ? ", " : "").append(names.optString(id, id));
        }
        t.put("message", t.getString("message").replace("{names}", sb));
        return new JSONArray().put(t).toString();
    }

    /** The sign-in buttons that store/appinit.json lists for the asking app (bid). */
    private static String appInit(ContentServer server, Map<String, String> q) throws IOException, JSONException {
        JSONArray buttons = new JSONObject(fill(server.readData("store/appinit.json"), server, q)).optJSONArray(q.get("bid"));
        return buttons == null ? refusal("Unknown app.") : new JSONObject().put("status", "1").put("action", buttons).toString();
    }

    /** A catalog page: the cid's catalog products (android-product-list) as buy links (iap://db?<product id>). */
    private static String catalog(ContentServer server, Map<String, String> q) throws IOException, JSONException {
        JSONArray actions = new JSONObject(server.readData("store.json")).optJSONArray(String.valueOf(q.get("cid")));
        StringBuilder sb = new StringBuilder("<html><body><h2>Catalog</h2><ul>");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONArray list = actions.getJSONObject(i).optJSONArray("android-product-list");
            for (int j = 0; list != null && j < list.length(); j++) {
                String id = list.getJSONObject(j).getString("product_id");
                sb.append("<li><a href=\"iap://db?").append(id).append("\">").append(id).append("</a></li>");
            }
        }
        return sb.append("</ul><p><a href=\"https://www.medapp.example/plans\">Compare plans</a></p></body></html>").toString();
    }

    /** A page of stubs/data/store with {base} and each {query parameter} filled in. */
    private static String page(ContentServer server, String name, Map<String, String> q) throws IOException {
        return fill(server.readData("store/" + name), server, q);
    }

    private static String fill(String text, ContentServer server, Map<String, String> q) {
        text = text.replace("{base}", server.baseUrl());
        for (Map.Entry<String, String> e : q.entrySet()) {
            text = text.replace("{" + e.getKey() + "}", e.getValue());
        }
        return text;
    }
}
