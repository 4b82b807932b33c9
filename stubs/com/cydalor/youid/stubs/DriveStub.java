/*
 * Stand-in for Google Drive's v2 calls as IdP_Prov makes them (children query, folder and file
 * insert, media upload, permissions, trash, delete, metadata with webViewLink) and for the folder
 * web links it hands out, which serve the files shared with anyone.
 */
package com.cydalor.youid.stubs;

import com.cydalor.youid.stubs.StorageStub.Node;
import com.cydalor.youid.stubs.StorageStub.Store;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DriveStub {
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final Store store = StorageStub.store("gdrive", "0B", "0B", "root");

    static void register() {
        StorageStub.route("www.googleapis.com", "/drive/v2/files", DriveStub::files);
        StorageStub.route("www.googleapis.com", "/upload/drive/v2/files/", DriveStub::upload);
        StorageStub.route("www.googleapis.com", "/host/", DriveStub::link);
    }

    static JSONObject meta(Node n) throws JSONException {
        JSONObject js = new JSONObject().put("kind", "drive#file").put("id", n.id).put("title", n.name).put("mimeType", n.type)
                .put("labels", new JSONObject().put("trashed", n.trashed)).put("shared", n.perms.equals("anyone"));
        if (n.dir)
            js.put("webViewLink", "https://www.googleapis.com/host/" + n.id + "/");
        return js;
    }

    static void notFound(HttpExchange ex) throws Exception {
        StorageStub.json(ex, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found")));
    }

    // /drive/v2/files[/<id>[/children | /trash | /permissions[/<permission id>]]]
    static void files(HttpExchange ex) throws Exception {
        String m = ex.getRequestMethod();
        String body = StubServer.text(ex);
        if (!StorageStub.signedIn(ex, null))
            return;
        String[] p = StorageStub.rest(ex, "/drive/v2/files", false).split("/");
        if (p.length < 2) {
            JSONObject req = new JSONObject(body);
            Node parent = store.get(req.getJSONArray("parents").getJSONObject(0).getString("id"));
            if (!m.equals("POST") || parent == null || !parent.dir) {
                notFound(ex);
                return;
            }
            Node n = store.add(parent, req.getString("title"), FOLDER.equals(req.optString("mimeType")));
            n.type = req.optString("mimeType", "application/octet-stream");
            n.perms = parent.perms; // a new item is shared as its folder is
            StorageStub.json(ex, 200, meta(n));
            return;
        }
        Node n = store.get(p[1]);
        String sub = (p.length > 2) ? p[2] : "";
        if (n == null) {
            notFound(ex);
        } else if (m.equals("GET") && sub.isEmpty()) {
            StorageStub.json(ex, 200, meta(n));
        } else if (m.equals("GET") && sub.equals("children")) {
            // q is e.g. title='x' and trashed=false and mimeType='application/vnd.google-apps.folder'
            Map<String, String> terms = new HashMap<String, String>();
            // Only field = value terms are read and every one of them must match, so or, not,
            // contains and 'in parents' in q are not applied as Drive would apply them.
            Matcher t = Pattern.compile("(\\w+)\\s*=\\s*(?:'([^']*)'|(\\w+))").matcher(StubServer.query(ex).get("q"));
            while (t.find())
                terms.put(t.group(1), (t.group(2) != null) ? t.group(2) : t.group(3));
            JSONArray items = new JSONArray();
            for (Node c : n.children)
                if (Objects.equals(terms.getOrDefault("title", c.name), c.name)
                        && Objects.equals(terms.getOrDefault("mimeType", c.type), c.type)
                        && Boolean.parseBoolean(terms.getOrDefault("trashed", "" + c.trashed)) == c.trashed)
                    items.put(new JSONObject().put("kind", "drive#childReference").put("id", c.id));
            StorageStub.json(ex, 200, new JSONObject().put("kind", "drive#childList").put("items", items));
        } else if (m.equals("POST") && sub.equals("trash")) {
            n.trashed = true;
            StorageStub.json(ex, 200, meta(n));
        } else if (m.equals("POST") && sub.equals("permissions")) {
            JSONObject req = new JSONObject(body);
            // A file holds a single permission here: inserting one replaces the last and keeps
            // only its type, whereas Drive adds the permission to the file's list together with
            // its value and role.
            n.perms = req.getString("type"); // the id of the permission for anyone is "anyone"
            StorageStub.json(ex, 200, new JSONObject().put("kind", "drive#permission").put("id", n.perms)
                    .put("role", req.getString("role")).put("type", n.perms).put("withLink", false));
        } else if (m.equals("DELETE") && sub.equals("permissions") && p.length > 3 && n.perms.equals(p[3])) {
            n.perms = "";
            StubServer.send(ex, 204, "application/json", "");
        } else if (m.equals("DELETE") && sub.isEmpty() && n != store.root) {
            n.remove();
            StubServer.send(ex, 204, "application/json", "");
        } else {
            notFound(ex);
        }
    }

    // PUT /upload/drive/v2/files/<id>?uploadType=media
    static void upload(HttpExchange ex) throws Exception {
        byte[] data = StubServer.body(ex);
        if (!StorageStub.signedIn(ex, null))
            return;
        Node n = store.get(StorageStub.rest(ex, "/upload/drive/v2/files/", true));
        if (!ex.getRequestMethod().equals("PUT") || n == null || n.dir) {
            notFound(ex);
            return;
        }
        n.data = data;
        if (ex.getRequestHeaders().getFirst("Content-Type") != null)
            n.type = ex.getRequestHeaders().getFirst("Content-Type");
        StorageStub.json(ex, 200, meta(n));
    }

    // GET /host/<folder id>/<title> of a file shared with anyone
    static void link(HttpExchange ex) throws Exception {
        String[] p = StorageStub.rest(ex, "/host/", false).split("/", 2);
        Node d = store.get(p[0]);
        for (Node a = d; a != null; a = a.parent)
            if (a.trashed)
                d = null;
        Node f = (d != null && p.length > 1) ? d.child(p[1]) : null;
        StorageStub.serve(ex, (f != null && f.perms.equals("anyone")) ? f : null);
    }
}
