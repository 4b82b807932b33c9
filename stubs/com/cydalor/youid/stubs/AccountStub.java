/*
 * Stand-in for the account host id.myopenlink.net as IdP_Prov calls it for provider types 6 and 7:
 * WebDAV under /DAV/home/<user>/ (HTTP Basic auth), the Briefcase calls /ods/api/briefcase.*
 * (user_name and password_hash), both on the same homes and over HTTPS only, and the public links
 * /public_home/<user>/... that serve what they store with public read permission.
 */
package com.cydalor.youid.stubs;

import com.cydalor.youid.stubs.StorageStub.Node;
import com.cydalor.youid.stubs.StorageStub.Store;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AccountStub {
    static final Store store = new Store("", "", "/");
    static final Map<String, String> passwords = new HashMap<String, String>();

    static void register() {
        StorageStub.route("id.myopenlink.net", "/DAV/", ex -> tls(ex, AccountStub::dav));
        StorageStub.route("id.myopenlink.net", "/ods/api/briefcase.", ex -> tls(ex, AccountStub::briefcase));
        StorageStub.route("id.myopenlink.net", "/public_home/", ex -> {
            Node n = store.root.at("/DAV/home/" + ex.getRequestURI().getPath().substring("/public_home/".length()));
            StorageStub.serve(ex, (n != null && n.perms.length() > 6 && n.perms.charAt(6) == '1') ? n : null);
        });
    }

    /** Adds an account whose home DAV/home/<user> holds a Public folder. */
    public static void addAccount(String user, String password) {
        synchronized (StorageStub.class) {
            passwords.put(user, password);
            store.dirs("/DAV/home/" + user + "/Public");
        }
    }

    /** The bytes kept at path, as IdP_Prov names it ("DAV/home/<user>/Public/YouID/..."); null when there is no such file. */
    public static byte[] file(String path) {
        synchronized (StorageStub.class) {
            Node n = store.root.at(path);
            return (n == null || n.dir) ? null : n.data;
        }
    }

    /** refuses a call that carries credentials over plain HTTP */
    static void tls(HttpExchange ex, StorageStub.Call c) throws Exception {
        if (ex instanceof HttpsExchange)
            c.run(ex);
        else
            StubServer.send(ex, 403, "text/plain", "Forbidden: HTTPS only");
    }

    static boolean inHome(String path, String user) {
        return ("/" + path + "/").replace("//", "/").startsWith("/DAV/home/" + user + "/");
    }

    static void dav(HttpExchange ex) throws Exception {
        byte[] body = StubServer.body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization"), user = null;
        if (auth != null && auth.startsWith("Basic ")) {
            String[] up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            if (up.length == 2 && up[1].equals(passwords.get(up[0])))
                user = up[0];
        }
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"id.myopenlink.net\"");
            StubServer.send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        if (!inHome(path, user)) {
            StubServer.send(ex, 403, "text/plain", "Forbidden");
            return;
        }
        Node n = store.root.at(path);
        Node parent = store.root.at(path.substring(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        String m = ex.getRequestMethod();
        if ((m.equals("PROPFIND") || m.equals("PROPPATCH") || m.equals("DELETE")) && n == null) {
            StubServer.send(ex, 404, "text/plain", "Not Found");
        } else if (m.equals("PROPFIND")) {
            // PROPFIND here ignores the Depth header and the properties asked for, and answers
            // only for the resource itself with its type and length, whereas a WebDAV server also
            // lists a collection's members when Depth is 1.
            multistatus(ex, n, n.dir ? "<resourcetype><collection/></resourcetype>"
                    : "<resourcetype/><getcontentlength>" + n.data.length + "</getcontentlength>");
        } else if (m.equals("PROPPATCH")) {
            // Only a virtpermissions value is applied, and the answer is the same when none is
            // found; other properties in the request are ignored and left out of the answer,
            // whereas a WebDAV server reports a status for each property a PROPPATCH names.
            Matcher p = Pattern.compile("<virtpermissions[^>]*>([^<]*)<").matcher(new String(body, StandardCharsets.UTF_8));
            if (p.find())
                n.perms = p.group(1);
            multistatus(ex, n, "<virtpermissions xmlns=\"http://www.cydalor.com/virtuoso/webdav/1.0/\"/>");
        } else if (m.equals("DELETE")) {
            n.remove();
            StubServer.send(ex, 204, "text/plain", "");
        } else if ((m.equals("MKCOL") || m.equals("PUT")) && (parent == null || !parent.dir)) {
            StubServer.send(ex, 409, "text/plain", "Conflict: no parent collection");
        } else if (m.equals("MKCOL")) {
            if (n != null) {
                StubServer.send(ex, 405, "text/plain", "Method Not Allowed: already exists");
            } else {
                store.add(parent, name, true).perms = "110100000RM";
                StubServer.send(ex, 201, "text/plain", "Created");
            }
        } else if (m.equals("PUT") && (n == null || !n.dir)) {
            int code = (n == null) ? 201 : 200;
            if (n == null)
                (n = store.add(parent, name, false)).perms = "110100000RM";
            n.data = body;
            n.type = ex.getRequestHeaders().getFirst("Content-Type");
            StubServer.send(ex, code, "text/plain", (code == 201) ? "Created" : "");
        } else {
            StubServer.send(ex, 405, "text/plain", "Method Not Allowed");
        }
    }

    static void multistatus(HttpExchange ex, Node n, String props) throws Exception {
        StubServer.send(ex, 207, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + "<multistatus xmlns=\"DAV:\"><response><href>" + n.path() + (n.dir ? "/" : "") + "</href>"
                + "<propstat><prop>" + props + "</prop><status>HTTP/1.1 200 OK</status></propstat></response></multistatus>");
    }

    // GET /ods/api/briefcase.<call>?path=...&user_name=...&password_hash=<sha1 hex of user name + password>, resource.store POSTs the bytes
    static void briefcase(HttpExchange ex) throws Exception {
        byte[] body = StubServer.body(ex);
        Map<String, String> q = StubServer.query(ex);
        String user = q.get("user_name"), path = q.get("path");
        if (!passwords.containsKey(user) || !sha1(user + passwords.get(user)).equalsIgnoreCase(q.get("password_hash"))) {
            result(ex, "failed", "Authentication failed");
            return;
        }
        if (path == null || !inHome(path, user)) {
            result(ex, "failed", "Access denied");
            return;
        }
        path = ("/" + path).replaceAll("/+", "/").replaceAll("/$", "");
        Node n = store.root.at(path);
        Node parent = store.root.at(path.substring(0, path.lastIndexOf('/')));
        String call = StorageStub.rest(ex, "/ods/api/briefcase.", false);
        switch (call) {
            case "collection.info":
                if (n == null)
                    result(ex, "failed", "Collection not found");
                else
                    StubServer.send(ex, 200, "text/xml", "<item path=\"" + n.path() + (n.dir ? "/" : "") + "\" type=\""
                            + (n.dir ? "collection" : "resource") + "\" permissions=\"" + n.perms + "\"/>");
                break;
            case "collection.create": // parents=all
                if (n != null) {
                    result(ex, "failed", "Collection already exists");
                } else {
                    store.dirs(path).perms = q.get("permissions");
                    result(ex, "result", "1");
                }
                break;
            case "resource.store":
                if (parent == null || !parent.dir || (n != null && n.dir)) {
                    result(ex, "failed", "Cannot store the resource");
                } else {
                    if (n == null)
                        n = store.add(parent, path.substring(path.lastIndexOf('/') + 1), false);
                    n.data = body;
                    n.type = q.get("type");
                    n.perms = q.get("permissions");
                    result(ex, "result", "1");
                }
                break;
            case "collection.delete":
            case "resource.delete":
                if (n == null || n == store.root || n.dir != call.startsWith("collection")) {
                    result(ex, "failed", "Not found");
                } else {
                    n.remove();
                    result(ex, "result", "1");
                }
                break;
            default:
                StubServer.send(ex, 404, "text/plain", "not found");
        }
    }

    /** answers <result><code>..</code></result> on success, <failed><message>..</message></failed> otherwise */
    static void result(HttpExchange ex, String root, String text) throws Exception {
        StubServer.send(ex, 200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<" + root + ">"
                + (root.equals("result") ? "<code>" + text + "</code>" : "<code>-1</code><message>" + text + "</message>") + "</" + root + ">");
    }

    static String sha1(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, d));
    }
}
