/* Stand-in for Box's 2.0 calls as IdP_Prov makes them (folder listing, create, delete, multipart upload, shared_link) and for the download links it hands out. */
package com.cydalor.youid.stubs;

import com.cydalor.youid.stubs.StorageStub.Node;
import com.cydalor.youid.stubs.StorageStub.Store;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BoxStub {
    static final Store store = StorageStub.store("box", "", "", "0");
    // download link name -> file
    static final Map<String, Node> shares = new HashMap<String, Node>();

    static void register() {
        StorageStub.route("api.box.com", "/2.0/folders", BoxStub::folders);
        StorageStub.route("api.box.com", "/2.0/files/", BoxStub::share);
        StorageStub.route("upload.box.com", "/api/2.0/files/", BoxStub::upload);
        StorageStub.route("www.box.com", "/shared/static/", ex -> StorageStub.serve(ex, shares.get(StorageStub.rest(ex, "/shared/static/", false))));
    }

    static JSONObject item(Node n) throws JSONException {
        return new JSONObject().put("type", n.dir ? "folder" : "file").put("id", n.id).put("name", n.name);
    }

    static void error(HttpExchange ex, int status, String code) throws Exception {
        StorageStub.json(ex, status, new JSONObject().put("type", "error").put("status", status).put("code", code));
    }

    // /2.0/folders[/<id>]
    static void folders(HttpExchange ex) throws Exception {
        String m = ex.getRequestMethod();
        String body = StubServer.text(ex);
        if (!StorageStub.signedIn(ex, null))
            return;
        String id = StorageStub.rest(ex, "/2.0/folders", false).replace("/", "");
        if (id.isEmpty() && m.equals("POST")) {
            JSONObject req = new JSONObject(body);
            Node parent = store.get(req.getJSONObject("parent").getString("id"));
            String name = req.getString("name");
            if (parent == null || !parent.dir)
                error(ex, 404, "not_found");
            else if (parent.child(name) != null)
                error(ex, 409, "item_name_in_use");
            else
                StorageStub.json(ex, 201, item(store.add(parent, name, true)));
            return;
        }
        Node n = store.get(id);
        if (n == null || !n.dir) {
            error(ex, 404, "not_found");
        } else if (m.equals("GET")) {
            JSONArray entries = new JSONArray();
            for (Node c : n.children)
                entries.put(item(c));
            // All children come back in one page holding only total_count and entries; limit and
            // offset parameters are ignored, whereas Box pages the item_collection and reports its
            // offset and limit.
            StorageStub.json(ex, 200, item(n).put("item_collection", new JSONObject().put("total_count", entries.length()).put("entries", entries)));
        } else if (m.equals("DELETE") && n != store.root) {
            // The folder is deleted even when it still holds items, whereas Box refuses that with
            // folder_not_empty unless recursive=true is given.
            n.remove();
            StubServer.send(ex, 204, "application/json", "");
        } else {
            error(ex, 405, "method_not_allowed");
        }
    }

    // PUT /2.0/files/<id> with {"shared_link": {"access": "open", ...}}; DELETE /2.0/files/<id>
    static void share(HttpExchange ex) throws Exception {
        String body = StubServer.text(ex);
        if (!StorageStub.signedIn(ex, null))
            return;
        Node n = store.get(StorageStub.rest(ex, "/2.0/files/", false));
        if (ex.getRequestMethod().equals("DELETE") && n != null && !n.dir) {
            n.remove();
            StubServer.send(ex, 204, "application/json", "");
            return;
        }
        if (!ex.getRequestMethod().equals("PUT") || n == null || n.dir) {
            error(ex, 404, "not_found");
            return;
        }
        String access = new JSONObject(body).getJSONObject("shared_link").getString("access");
        if (n.key == null && access.equals("open")) {
            int dot = n.name.lastIndexOf('.');
            n.key = StorageStub.key() + ((dot > 0) ? n.name.substring(dot) : "");
            shares.put(n.key, n);
        }
        StorageStub.json(ex, 200, item(n).put("shared_link", new JSONObject().put("access", access)
                .put("download_url", "https://www.box.com/shared/static/" + n.key)));
    }

    // POST /api/2.0/files/content (new file) or /api/2.0/files/<id>/content (new version), multipart: parent_id and the file
    static void upload(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        String body = new String(StubServer.body(ex), StandardCharsets.ISO_8859_1);
        if (!StorageStub.signedIn(ex, null))
            return;
        Map<String, String> fields = new HashMap<String, String>();
        String fname = null, ftype = null, fdata = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0)
                continue;
            String head = part.substring(0, i), data = part.substring(i + 4, part.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            if (file.find()) {
                fname = file.group(1);
                ftype = ct.find() ? ct.group(1) : null;
                fdata = data;
            } else if (name.find()) {
                fields.put(name.group(1), data);
            }
        }
        String sub = StorageStub.rest(ex, "/api/2.0/files/", false);
        Node f;
        int code = 201;
        if (sub.equals("content")) {
            Node d = store.get(fields.get("parent_id"));
            if (d == null || !d.dir || fname == null) {
                error(ex, 404, "not_found");
                return;
            }
            if (d.child(fname) != null) {
                error(ex, 409, "item_name_in_use");
                return;
            }
            f = store.add(d, fname, false);
        } else {
            f = store.get(sub.replace("/content", ""));
            if (f == null || f.dir || fname == null) {
                error(ex, 404, "not_found");
                return;
            }
            code = 200;
        }
        f.data = fdata.getBytes(StandardCharsets.ISO_8859_1);
        f.type = ftype;
        StorageStub.json(ex, code, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(item(f))));
    }
}
