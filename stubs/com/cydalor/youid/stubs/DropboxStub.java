/* Stand-in for Dropbox's v1 file calls as IdP_Prov makes them (metadata, create_folder, delete, files_put, shares) and for its share links. */
package com.cydalor.youid.stubs;

import com.cydalor.youid.stubs.StorageStub.Node;
import com.cydalor.youid.stubs.StorageStub.Store;
import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class DropboxStub {
    static final Store store = StorageStub.store("dropbox", "", "", "/");
    // share link key -> file
    static final Map<String, Node> shares = new HashMap<String, Node>();

    static void register() {
        StorageStub.route("api.dropbox.com", "/1/metadata/sandbox", DropboxStub::metadata);
        StorageStub.route("api.dropbox.com", "/1/fileops/", DropboxStub::fileops);
        StorageStub.route("api.dropbox.com", "/1/shares/sandbox/", DropboxStub::share);
        StorageStub.route("api-content.dropbox.com", "/1/files_put/sandbox/", DropboxStub::put);
        StorageStub.route("www.dropbox.com", "/s/", DropboxStub::link);
        StorageStub.route("dl.dropboxusercontent.com", "/s/", DropboxStub::link);
    }

    static JSONObject meta(Node n) throws JSONException {
        return new JSONObject().put("path", n.path()).put("is_dir", n.dir).put("rev", n.rev).put("bytes", n.data.length);
    }

    static void notFound(HttpExchange ex, String path) throws Exception {
        StorageStub.json(ex, 404, new JSONObject().put("error", "Path '" + path + "' not found"));
    }

    static void metadata(HttpExchange ex) throws Exception {
        // Any token the sign-in stub handed out passes, whichever service issued it, unlike
        // Dropbox, which accepts only its own tokens.
        if (!StorageStub.signedIn(ex, null))
            return;
        String path = StorageStub.rest(ex, "/1/metadata/sandbox", false);
        // Folder metadata comes without a contents list, unlike Dropbox, which lists a folder's
        // children unless list=false is given.
        Node n = store.root.at(path);
        if (n == null)
            notFound(ex, path);
        else
            StorageStub.json(ex, 200, meta(n));
    }

    static void fileops(HttpExchange ex) throws Exception {
        Map<String, String> form = StubServer.form(ex);
        if (!StorageStub.signedIn(ex, form))
            return;
        String op = StorageStub.rest(ex, "/1/fileops/", false);
        String path = form.get("path");
        Node n = store.root.at(path);
        if (op.equals("create_folder")) {
            if (n != null)
                StorageStub.json(ex, 403, new JSONObject().put("error", "'" + path + "' already exists"));
            else
                StorageStub.json(ex, 200, meta(store.dirs(path)));
        } else if (op.equals("delete") && n != null && n != store.root) {
            n.remove();
            StorageStub.json(ex, 200, meta(n).put("is_deleted", true));
        } else {
            notFound(ex, path);
        }
    }

    static void put(HttpExchange ex) throws Exception {
        byte[] data = StubServer.body(ex);
        if (!StorageStub.signedIn(ex, null))
            return;
        String path = "/" + StorageStub.rest(ex, "/1/files_put/sandbox/", false);
        Node d = store.dirs(path.substring(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        Node f = d.child(name);
        // The overwrite query parameter is ignored, so without parent_rev an existing file is
        // always replaced, unlike Dropbox, which keeps both under a new name when overwrite is
        // false.
        String parentRev = StubServer.query(ex).get("parent_rev");
        if (f != null && parentRev != null && !parentRev.equals(f.rev)) {
            // an edit of an older revision is kept beside the file as a conflicted copy
            int dot = (name.lastIndexOf('.') > 0) ? name.lastIndexOf('.') : name.length();
            String base = name.substring(0, dot), ext = name.substring(dot);
            for (int i = 1; d.child(name) != null; i++)
                name = base + " (" + i + ")" + ext;
            f = null;
        }
        if (f == null)
            f = store.add(d, name, false);
        else
            f.rev = store.nextRev();
        f.data = data;
        f.type = ex.getRequestHeaders().getFirst("Content-Type");
        StorageStub.json(ex, 200, meta(f));
    }

    static void share(HttpExchange ex) throws Exception {
        Map<String, String> form = StubServer.form(ex);
        if (!StorageStub.signedIn(ex, form))
            return;
        String path = StorageStub.rest(ex, "/1/shares/sandbox/", true);
        Node n = store.root.at(path);
        if (n == null) {
            notFound(ex, path);
            return;
        }
        if (n.key == null) {
            n.key = StorageStub.key();
            shares.put(n.key, n);
        }
        StorageStub.json(ex, 200, new JSONObject().put("url", "https://www.dropbox.com/s/" + n.key + "/" + StubServer.enc(n.name))
                .put("expires", "Tue, 01 Jan 2030 00:00:00 +0000"));
    }

    // GET /s/<key>/<name>
    static void link(HttpExchange ex) throws Exception {
        String key = StorageStub.rest(ex, "/s/", false);
        StorageStub.serve(ex, shares.get(key.substring(0, Math.max(key.indexOf('/'), 0))));
    }
}
