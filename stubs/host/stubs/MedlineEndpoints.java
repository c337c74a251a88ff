/*
 * Part of the vendor server stand-in (see ContentServer): the MEDLINE search, journals and For You
 * endpoints. It searches the citations of stubs/data/medline/citations.json, lists the
 * journals of journals.json and builds each key's For You feed from foru.json (the key's entry, or
 * "default"). Following a journal on the subscribe page is kept in memory for the key.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MedlineEndpoints implements ContentServer.Endpoints {

    private static final String PREFIX = "apis/medline/";
    private final Map<String, Set<String>> followed = new HashMap<>();

    @Override
    public String reply(ContentServer server, String path, Map<String, String> q) throws IOException, JSONException {
        if (!path.startsWith(PREFIX)) {
            return null;
        }
        String key = String.valueOf(q.get("key"));
        switch (path.substring(PREFIX.length())) {
            case "search":
                return page(matches(server, q.get("q"), null), q);
            case "feed":
                return page(matches(server, q.get("q"), journalName(server, q.get("journal"))), q);
            case "foru":
                return page(foru(server, key), q);
            case "profile":
                return profile(server, key);
            case "journals":
                return journals(server, key).toString();
            case "subscribe":
                return subscribe(server, key, q);
            default:
                return null;
        }
    }

    /** Citations whose journal is the given one (if any) and that match every part of the query, newest first. */
    private static List<JSONObject> matches(ContentServer server, String query, String journal) throws IOException, JSONException {
        JSONArray all = new JSONArray(server.readData("medline/citations.json"));
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if ((journal == null || journal.equals(c.getString("journal"))) && (query == null || matches(c, query))) {
                out.add(c);
            }
        }
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    /** Parts joined by " AND "; "name[au]" looks in the authors, any other part in title and abstract. */
    static boolean matches(JSONObject c, String query) {
        for (String part : query.split(" AND ")) {
            String p = part.trim().replace("\"", "").toLowerCase();
            String text = p.endsWith("[au]") ? c.optString("authors") : c.optString("title") + " " + c.optString("abstract");
            p = p.replaceFirst("\\[au]$", "");
            if (!p.isEmpty() && !text.toLowerCase().contains(p)) {
                return false;
            }
        }
        return true;
    }

    /** The slice start..start+max (defaults 0 and 20) with the full count. */
    private static String page(List<JSONObject> list, Map<String, String> q) throws JSONException {
        int start = Integer.parseInt(q.getOrDefault("start", "0"));
        int max = Integer.parseInt(q.getOrDefault("max", "20"));
        JSONArray cits = new JSONArray();
        for (int i = start; i < list.size() && i < start + max; i++) {
            cits.put(list.get(i));
        }
        return new JSONObject().put("count", list.size()).put("start", start).put("citations", cits).toString();
    }

    private static JSONObject foruEntry(ContentServer server, String key) throws IOException, JSONException {
        JSONObject foru = new JSONObject(server.readData("medline/foru.json"));
        return foru.has(key) ? foru.getJSONObject(key) : foru.getJSONObject("default");
    }

    private synchronized Set<String> followed(ContentServer server, String key) throws IOException, JSONException {
        Set<String> s = followed.get(key);
        if (s == null) {
            s = new LinkedHashSet<>();
            JSONArray ids = foruEntry(server, key).getJSONArray("journals");
            for (int i = 0; i < ids.length(); i++) {
                s.add(ids.getString(i));
            }
            followed.put(key, s);
        }
        return s;
    }

    private static String journalName(ContentServer server, String id) throws IOException, JSONException {
        if (id == null) {
            return null;
        }
        JSONArray all = new JSONArray(server.readData("medline/journals.json"));
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("id"))) {
                return all.getJSONObject(i).getString("name");
            }
        }
        return "";
    }

    /** The followed journals' citations and the saved searches' matches, newest first. */
    private List<JSONObject> foru(ContentServer server, String key) throws IOException, JSONException {
        Set<String> ids = new LinkedHashSet<>();
        List<JSONObject> out = new ArrayList<>();
        for (String j : followed(server, key)) {
            add(out, ids, matches(server, null, journalName(server, j)));
        }
        JSONArray searches = foruEntry(server, key).getJSONArray("searches");
        for (int i = 0; i < searches.length(); i++) {
            add(out, ids, matches(server, searches.getJSONObject(i).getString("query"), null));
        }
        out.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return out;
    }

    private static void add(List<JSONObject> out, Set<String> ids, List<JSONObject> more) {
        for (JSONObject c : more) {
            if (ids.add(c.optString("id"))) {
                out.add(c);
            }
        }
    }

    /** The followed journal ids, the saved searches and the date of the newest feed item. */
    private String profile(ContentServer server, String key) throws IOException, JSONException {
        List<JSONObject> feed = foru(server, key);
        return new JSONObject()
                .put("journals", new JSONArray(followed(server, key)))
                .put("searches", foruEntry(server, key).getJSONArray("searches"))
                .put("latest", feed.isEmpty() ? "" : feed.get(0).optString("date"))
                .toString();
    }

    private JSONArray journals(ContentServer server, String key) throws IOException, JSONException {
        JSONArray all = new JSONArray(server.readData("medline/journals.json"));
        for (int i = 0; i < all.length(); i++) {
            JSONObject j = all.getJSONObject(i);
            j.put("followed", followed(server, key).contains(j.getString("id")));
        }
        return all;
    }

    /** The page listing the journals with follow / unfollow links; journal and follow=1|0 change the key's choice. */
    private String subscribe(ContentServer server, String key, Map<String, String> q) throws IOException, JSONException {
        String journal = q.get("journal");
        if (journal != null) {
            synchronized (this) {
                if ("1".equals(q.get("follow"))) {
                    followed(server, key).add(journal);
                } else {
                    followed(server, key).remove(journal);
                }
            }
        }
        String base = server.baseUrl() + PREFIX + "subscribe?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);
        StringBuilder html = new StringBuilder("<html><body><h3>Journals</h3><ul>");
        JSONArray all = journals(server, key);
        for (int i = 0; i < all.length(); i++) {
            JSONObject j = all.getJSONObject(i);
            boolean f = j.getBoolean("followed");
            html.append("<li>").append(j.getString("name")).append(" <a href=\"").append(base)
                    .append("&journal=").append(j.getString("id")).append("&follow=").append(f ? 0 : 1)
                    .append("\">").append(f ? "Unfollow" : "Follow").append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}
