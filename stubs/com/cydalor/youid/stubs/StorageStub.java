/*
 * Stand-in for the storage providers IdP_Prov writes to with a sign-in token (Dropbox, OneDrive,
 * Google Drive, Box: one class each), and the folder tree they all keep files in. The sign-in
 * stand-in has one made-up account per provider, so every valid token opens that provider's tree.
 */
package com.cydalor.youid.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StorageStub {
    interface Call {
        void run(HttpExchange ex) throws Exception;
    }

    /** a folder or file kept by a stand-in */
    static class Node {
        final String id, name;
        final boolean dir;
        final Node parent;
        final List<Node> children = new ArrayList<Node>();
        byte[] data = new byte[0];
        String rev, type, key, perms = "";
        boolean trashed, gone;

        Node(String id, String rev, Node parent, String name, boolean dir) {
            this.id = id;
            this.rev = rev;
            this.parent = parent;
            this.name = name;
            this.dir = dir;
            if (parent != null)
                parent.children.add(this);
        }

        /** the newest child of that name not in the trash */
        Node child(String name) {
            for (int i = children.size() - 1; i >= 0; i--)
                if (!children.get(i).trashed && children.get(i).name.equals(name))
                    return children.get(i);
            return null;
        }

        Node at(String path) {
            Node n = this;
            for (String s : path.split("/"))
                if (!s.isEmpty() && n != null)
                    n = n.child(s);
            return n;
        }

        String path() {
            return (parent == null) ? "" : parent.path() + "/" + name;
        }

        void remove() {
            if (parent != null)
                parent.children.remove(this);
            drop();
        }

        private void drop() {
            gone = true;
            for (Node c : children)
                c.drop();
        }
    }

    /** one account's tree, with the ids and revisions of its items */
    static class Store {
        final Map<String, Node> ids = new HashMap<String, Node>();
        final Node root;
        private final String dirPrefix, filePrefix;
        private long seq = 1000;

        Store(String dirPrefix, String filePrefix, String rootId) {
            this.dirPrefix = dirPrefix;
            this.filePrefix = filePrefix;
            root = new Node(rootId, "1", null, "", true);
            ids.put(rootId, root);
        }

        Node add(Node parent, String name, boolean dir) {
            Node n = new Node((dir ? dirPrefix : filePrefix) + (seq + 1), nextRev(), parent, name, dir);
            ids.put(n.id, n);
            return n;
        }

        String nextRev() {
            return Long.toHexString(++seq);
        }

        Node get(String id) {
            Node n = ids.get(id);
            return (n == null || n.gone) ? null : n;
        }

        /** the folder at path, made with its parents where missing */
        Node dirs(String path) {
            Node d = root;
            for (String s : path.split("/"))
                if (!s.isEmpty())
                    d = (d.child(s) != null) ? d.child(s) : add(d, s, true);
            return d;
        }
    }

    static final Map<String, Store> stores = new HashMap<String, Store>();

    static void register() {
        DropboxStub.register();
        LiveStub.register();
        DriveStub.register();
        BoxStub.register();
    }

    /** The bytes kept by provider ("dropbox", "skydrive", "gdrive", "box", as IdP_Prov.GetId names them) at path from its root, e.g. "YouID/IDcard_x/index.html"; null when there is no such file. */
    public static byte[] file(String provider, String path) {
        synchronized (StorageStub.class) {
            Node n = stores.get(provider).root.at(path);
            return (n == null || n.dir) ? null : n.data;
        }
    }

    static Store store(String provider, String dirPrefix, String filePrefix, String rootId) {
        Store s = new Store(dirPrefix, filePrefix, rootId);
        stores.put(provider, s);
        return s;
    }

    /** routes a call; the stand-ins' trees are changed by one call at a time */
    static void route(String host, String prefix, Call c) {
        StubServer.route(host, prefix, ex -> {
            synchronized (StorageStub.class) {
                try {
                    c.run(ex);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
    }

    /** true for a token the sign-in stand-in handed out (Bearer header, or access_token in the query or form); answers 401 otherwise */
    static boolean signedIn(HttpExchange ex, Map<String, String> form) throws IOException {
        String t = ex.getRequestHeaders().getFirst("Authorization");
        t = (t != null && t.startsWith("Bearer ")) ? t.substring(7) : StubServer.query(ex).get("access_token");
        if (t == null && form != null)
            t = form.get("access_token");
        // Any token handed out passes here, whichever service issued it. A real provider accepts
        // only the tokens it issued itself.
        if (t != null && StubServer.tokens.contains(t))
            return true;
        StubServer.send(ex, 401, "application/json", "{\"error\": \"invalid or expired access token\"}");
        return false;
    }

    /** the request path after prefix, decoded (a '+' too when the app form-encoded it) */
    static String rest(HttpExchange ex, String prefix, boolean form) {
        String raw = ex.getRequestURI().getRawPath().substring(prefix.length());
        return URLDecoder.decode(form ? raw : raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static void json(HttpExchange ex, int code, Object js) throws IOException {
        StubServer.send(ex, code, "application/json", js.toString());
    }

    static String key() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 15);
    }

    /** answers with a kept file's bytes, 404 when it is not there */
    static void serve(HttpExchange ex, Node n) throws IOException {
        if (n == null || n.gone || n.dir) {
            StubServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = (n.type != null) ? n.type : URLConnection.guessContentTypeFromName(n.name);
        StubServer.send(ex, 200, (type != null) ? type : "application/octet-stream", n.data);
    }
}
