/* Stand-in for OneDrive's (SkyDrive) v5.0 calls as IdP_Prov makes them (folder listing, create, delete, upload, shared_read_link) and for the read links it hands out. */
package com.cydalor.youid.stubs;

import com.cydalor.youid.stubs.StorageStub.Node;
import com.cydalor.youid.stubs.StorageStub.Store;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveStub {
    static final Store store = StorageStub.store("skydrive", "folder.", "file.", "folder.0");

    static void register() {
        StorageStub.route("apis.live.net", "/v5.0/me/skydrive", ex -> call(ex, store.root, ex.getRequestURI().getRawPath().substring("/v5.0/me/skydrive".length())));
        StorageStub.route("apis.live.net", "/v5.0/folder.", LiveStub::byId);
        StorageStub.route("apis.live.net", "/v5.0/file.", LiveStub::byId);
        // the read link, and the direct one IdP_Prov makes of it
        StorageStub.route("apis.live.net", "/redir.aspx", LiveStub::link);
        StorageStub.route("apis.live.net", "/download.aspx", LiveStub::link);
    }

    static JSONObject item(Node n) throws JSONException {
        return new JSONObject().put("id", n.id).put("name", n.name).put("type", n.dir ? "folder" : "file");
    }

    static void error(HttpExchange ex, int code, String err) throws Exception {
        StorageStub.json(ex, code, new JSONObject().put("error", new JSONObject().put("code", err).put("message", err.replace('_', ' '))));
    }

    // /v5.0/<id>[/files[/<name>] | /shared_read_link]
    static void byId(HttpExchange ex) throws Exception {
        String rest = ex.getRequestURI().getRawPath().substring("/v5.0/".length());
        int i = rest.indexOf('/');
        call(ex, store.get((i < 0) ? rest : rest.substring(0, i)), (i < 0) ? "" : rest.substring(i));
    }

    /** the call on item n; sub is what follows it in the path */
    static void call(HttpExchange ex, Node n, String sub) throws Exception {
        String m = ex.getRequestMethod();
        byte[] body = StubServer.body(ex);
        // Any token the sign-in stub handed out passes, whichever service issued it, unlike
        // OneDrive, which accepts only its own tokens.
        if (!StorageStub.signedIn(ex, null))
            return;
        if (n == null) {
            error(ex, 404, "resource_not_found");
        } else if (m.equals("GET") && n.dir && sub.equals("/files")) {
            JSONArray data = new JSONArray();
            for (Node c : n.children)
                data.put(item(c));
            StorageStub.json(ex, 200, new JSONObject().put("data", data));
        } else if (m.equals("POST") && n.dir && sub.isEmpty()) {
            String name = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("name");
            if (n.child(name) != null)
                error(ex, 409, "resource_already_exists");
            else
                StorageStub.json(ex, 201, item(store.add(n, name, true)));
        } else if (m.equals("PUT") && n.dir && sub.startsWith("/files/")) {
            String name = URLDecoder.decode(sub.substring(7), StandardCharsets.UTF_8);
            Node f = n.child(name);
            int code = 200;
            if (f == null || f.dir) {
                f = store.add(n, name, false);
                code = 201;
            }
            f.data = body;
            f.type = ex.getRequestHeaders().getFirst("Content-Type");
            StorageStub.json(ex, code, item(f));
        } else if (m.equals("DELETE") && n != store.root && sub.isEmpty()) {
            n.remove();
            StubServer.send(ex, 204, "application/json", "");
        } else if (m.equals("GET") && !n.dir && sub.equals("/shared_read_link")) {
            n.key = n.id;
            StorageStub.json(ex, 200, new JSONObject().put("link", "https://apis.live.net/redir.aspx?resid=" + n.id));
        } else {
            error(ex, 400, "request_url_invalid");
        }
    }

    // GET ?resid=<id> of a shared file
    static void link(HttpExchange ex) throws Exception {
        Node n = store.get(StubServer.query(ex).get("resid"));
        StorageStub.serve(ex, (n != null && n.key != null) ? n : null);
    }
}
