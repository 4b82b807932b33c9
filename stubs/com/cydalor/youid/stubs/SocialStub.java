/*
 * Stand-in for the sign-in services that OAuth_Social calls (Twitter, Facebook, LinkedIn, Live,
 * Google, Amazon, Dropbox, Instagram, Box): every token call hands out a fresh token for any code,
 * the account calls answer for those tokens with one made-up account per service, and the post
 * calls accept posts made with them.
 */
package com.cydalor.youid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SocialStub {
    /** the consumer secret the Twitter client signs with */
    public static String consumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    /** the texts of the posts accepted */
    public static final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

    static final SecureRandom random = new SecureRandom();
    // access token -> service it was handed out by
    static final Map<String, String> owner = new ConcurrentHashMap<String, String>();
    // Twitter: request token -> secret, access token -> secret
    static final Map<String, String> requestSecrets = new ConcurrentHashMap<String, String>();
    static final Map<String, String> accessSecrets = new ConcurrentHashMap<String, String>();
    static final Map<String, String> tweets = new ConcurrentHashMap<String, String>();

    static void register() {
        StubServer.route("api.twitter.com", "/oauth/request_token", SocialStub::twRequestToken);
        StubServer.route("api.twitter.com", "/oauth/access_token", SocialStub::twAccessToken);
        StubServer.route("api.twitter.com", "/1.1/users/lookup.json", SocialStub::twLookup);
        StubServer.route("api.twitter.com", "/1.1/statuses/update.json", SocialStub::twUpdate);
        StubServer.route("api.twitter.com", "/1.1/favorites/create.json", SocialStub::twFavorite);

        StubServer.route("graph.facebook.com", "/oauth/access_token", ex -> {
            // Any non-empty code is accepted and a new token issued for it, unlike Facebook, which
            // checks the code against the one its login dialog gave out.
            if (code(ex, StubServer.query(ex)))
                StubServer.send(ex, 200, "text/plain", "access_token=" + issue("facebook") + "&expires=5183999");
        });
        StubServer.route("graph.facebook.com", "/me", SocialStub::facebook);

        StubServer.route("www.linkedin.com", "/uas/oauth2/accessToken", ex -> tokenJson(ex, "linkedin", StubServer.query(ex), ""));
        StubServer.route("api.linkedin.com", "/v1/people/", SocialStub::linkedIn);

        // Live hands its token out in the redirect of the authorize page
        StubServer.route("login.live.com", "/oauth20_authorize.srf", ex -> {
            Map<String, String> q = StubServer.query(ex);
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "#access_token=" + issue("live")
                    + "&token_type=bearer&expires_in=3600");
            StubServer.send(ex, 302, "text/plain", "");
        });
        StubServer.route("apis.live.net", "/v5.0/me", ex -> {
            if (!ex.getRequestURI().getRawPath().equals("/v5.0/me"))
                StubServer.send(ex, 404, "text/plain", "not found");
            else if (known(ex, "live", StubServer.query(ex).get("access_token")))
                StubServer.send(ex, 200, "application/json",
                        "{\"name\": \"Test User\", \"emails\": {\"preferred\": \"user@live.example\"}}");
        });

        StubServer.route("accounts.google.com", "/o/oauth2/token", ex -> tokenJson(ex, "google", StubServer.form(ex), ""));
        StubServer.route("www.googleapis.com", "/oauth2/v1/userinfo", ex -> {
            if (known(ex, "google", StubServer.query(ex).get("access_token")))
                StubServer.send(ex, 200, "application/json", "{\"name\": \"Test User\", \"email\": \"user@google.example\"}");
        });

        StubServer.route("api.amazon.com", "/auth/o2/token", ex -> tokenJson(ex, "amazon", StubServer.form(ex), ""));
        StubServer.route("www.amazon.com", "/ap/user/profile", ex -> {
            if (known(ex, "amazon", StubServer.query(ex).get("access_token")))
                StubServer.send(ex, 200, "application/json", "{\"name\": \"Test User\", \"email\": \"user@amazon.example\"}");
        });

        StubServer.route("api.dropbox.com", "/1/oauth2/token", ex -> tokenJson(ex, "dropbox", StubServer.form(ex), ""));
        StubServer.route("api.dropbox.com", "/1/account/info", ex -> {
            if (known(ex, "dropbox", StubServer.query(ex).get("access_token")))
                StubServer.send(ex, 200, "application/json",
                        "{\"email\": \"user@dropbox.example\", \"display_name\": \"Test User\"}");
        });

        StubServer.route("api.instagram.com", "/oauth/access_token", ex -> tokenJson(ex, "instagram", StubServer.form(ex),
                ", \"user\": {\"username\": \"testuser\", \"full_name\": \"Test User\"}"));

        StubServer.route("www.box.com", "/api/oauth2/token", ex -> tokenJson(ex, "box", StubServer.form(ex), ""));
        StubServer.route("api.box.com", "/2.0/users/me", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (known(ex, "box", (auth != null && auth.startsWith("Bearer ")) ? auth.substring(7) : null))
                StubServer.send(ex, 200, "application/json", "{\"name\": \"Test User\", \"login\": \"user@box.example\"}");
        });
    }

    static String newToken() {
        return new BigInteger(130, random).toString(32);
    }

    static String issue(String service) {
        String t = newToken();
        owner.put(t, service);
        StubServer.tokens.add(t);
        return t;
    }

    static boolean code(HttpExchange ex, Map<String, String> p) throws IOException {
        String c = p.get("code");
        if (c != null && !c.isEmpty())
            return true;
        StubServer.send(ex, 400, "application/json", "{\"error\": \"invalid_request\"}");
        return false;
    }

    static void tokenJson(HttpExchange ex, String service, Map<String, String> p, String more) throws IOException {
        if (code(ex, p))
            StubServer.send(ex, 200, "application/json", "{\"access_token\": \"" + issue(service)
                    + "\", \"token_type\": \"bearer\", \"expires_in\": 3600" + more + "}");
    }

    // true when token was handed out by service; answers 401 otherwise
    static boolean known(HttpExchange ex, String service, String token) throws IOException {
        // No expiry is checked here, so a token stays usable past the expires_in that the token
        // calls state, unlike the real services.
        if (token != null && service.equals(owner.get(token)) && StubServer.tokens.contains(token))
            return true;
        StubServer.send(ex, 401, "application/json", "{\"error\": \"invalid_token\"}");
        return false;
    }

    static void facebook(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/me")) {
            if (known(ex, "facebook", StubServer.query(ex).get("access_token")))
                StubServer.send(ex, 200, "application/json",
                        "{\"username\": \"testuser\", \"email\": \"user@facebook.example\", \"name\": \"Test User\"}");
        } else if (path.equals("/me/feed") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> p = StubServer.form(ex);
            if (known(ex, "facebook", p.get("access_token"))) {
                posts.add(p.get("message"));
                StubServer.send(ex, 200, "application/json", "{\"id\": \"" + posts.size() + "\"}");
            }
        } else
            StubServer.send(ex, 404, "text/plain", "not found");
    }

    static void linkedIn(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (!known(ex, "linkedin", StubServer.query(ex).get("oauth2_access_token")))
            return;
        // The field list after ~:( is ignored and the same fields always come back, unlike
        // LinkedIn, which returns the fields asked for.
        if (path.startsWith("/v1/people/~:(") && ex.getRequestMethod().equals("GET"))
            StubServer.send(ex, 200, "application/json", "{\"firstName\": \"Test\", \"lastName\": \"User\","
                    + " \"publicProfileUrl\": \"http://www.linkedin.com/in/testuser\"}");
        else if (path.equals("/v1/people/~/shares") && ex.getRequestMethod().equals("POST")) {
            try {
                posts.add(new JSONObject(StubServer.text(ex)).getString("comment"));
            } catch (JSONException e) {
                StubServer.send(ex, 400, "application/json", "{\"message\": \"no comment\"}");
                return;
            }
            StubServer.send(ex, 201, "application/json", "{\"updateKey\": \"UPDATE-" + posts.size() + "\"}");
        } else
            StubServer.send(ex, 404, "text/plain", "not found");
    }

    // ---- Twitter: OAuth 1.0a, every call signed with HMAC-SHA1

    static String enc(String s) {
        return StubServer.enc(s).replace("*", "%2A").replace("%7E", "~");
    }

    static String dec(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /**
     * The oauth_ parameters of the Authorization header when the request's signature is right (over
     * method, URL, query and form parameters, keyed with consumerSecret & the token's secret from
     * secrets), else null after answering 401.
     */
    static Map<String, String> signed(HttpExchange ex, Map<String, String> form, Map<String, String> secrets) throws IOException {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, String> oa = new HashMap<String, String>();
        if (h != null && h.startsWith("OAuth "))
            for (String part : h.substring(6).split(",")) {
                int i = part.indexOf('=');
                if (i < 0)
                    continue;
                String v = part.substring(i + 1).trim();
                if (v.length() >= 2 && v.startsWith("\""))
                    v = v.substring(1, v.length() - 1);
                oa.put(dec(part.substring(0, i).trim()), dec(v));
            }
        String token = oa.get("oauth_token");
        // secrets null: a call that needs no token (the request token); else the token must be in secrets
        String tokenSecret = (secrets == null) ? "" : (token == null) ? null : secrets.get(token);
        String sig = oa.remove("oauth_signature");
        oa.remove("realm");
        // Neither oauth_timestamp nor oauth_nonce is checked, nor is oauth_consumer_key matched,
        // so a repeated signed request passes, unlike Twitter, which rejects old timestamps,
        // reused nonces and unknown keys.
        if (sig == null || tokenSecret == null || !"HMAC-SHA1".equals(oa.get("oauth_signature_method"))) {
            StubServer.send(ex, 401, "application/json", "{\"errors\": [{\"code\": 32}]}");
            return null;
        }
        List<String[]> all = new ArrayList<String[]>();
        for (Map<String, String> m : List.of(oa, StubServer.query(ex), form))
            for (Map.Entry<String, String> e : m.entrySet())
                all.add(new String[] { enc(e.getKey()), enc(e.getValue()) });
        all.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder norm = new StringBuilder();
        for (String[] kv : all)
            norm.append(norm.length() == 0 ? "" : "&").append(kv[0]).append('=').append(kv[1]);
        String host = ex.getRequestHeaders().getFirst("Host").toLowerCase();
        if (host.indexOf(':') > 0)
            host = host.substring(0, host.indexOf(':'));
        String url = ((ex instanceof HttpsExchange) ? "https://" : "http://") + host + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod().toUpperCase() + "&" + enc(url) + "&" + enc(norm.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1", "SunJCE");
            mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] want = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
            if (MessageDigest.isEqual(want, Base64.getDecoder().decode(sig)))
                return oa;
        } catch (Exception e) {
        }
        StubServer.send(ex, 401, "application/json", "{\"errors\": [{\"code\": 32}]}");
        return null;
    }

    static Map<String, String> twForm(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            return StubServer.form(ex);
        return Map.of();
    }

    static void twRequestToken(HttpExchange ex) throws IOException {
        if (signed(ex, twForm(ex), null) == null)
            return;
        String t = newToken(), s = newToken();
        requestSecrets.put(t, s);
        StubServer.send(ex, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + t + "&oauth_token_secret=" + s + "&oauth_callback_confirmed=true");
    }

    static void twAccessToken(HttpExchange ex) throws IOException {
        Map<String, String> oa = signed(ex, twForm(ex), requestSecrets);
        if (oa == null)
            return;
        String v = oa.get("oauth_verifier");
        // Any non-empty verifier is accepted, unlike Twitter, which requires the verifier given
        // out when the user authorized that request token.
        if (v == null || v.isEmpty() || requestSecrets.remove(oa.get("oauth_token")) == null) {
            StubServer.send(ex, 401, "text/plain", "bad verifier");
            return;
        }
        String t = issue("twitter"), s = newToken();
        accessSecrets.put(t, s);
        StubServer.send(ex, 200, "application/x-www-form-urlencoded",
                "oauth_token=" + t + "&oauth_token_secret=" + s + "&user_id=1&screen_name=testuser");
    }

    static void twLookup(HttpExchange ex) throws IOException {
        if (signed(ex, Map.of(), accessSecrets) == null)
            return;
        if ("testuser".equals(StubServer.query(ex).get("screen_name")))
            StubServer.send(ex, 200, "application/json", "[{\"name\": \"Test User\"}]");
        else
            StubServer.send(ex, 404, "application/json", "{\"errors\": [{\"code\": 17}]}");
    }

    static void twUpdate(HttpExchange ex) throws IOException {
        Map<String, String> p = twForm(ex);
        if (signed(ex, p, accessSecrets) == null)
            return;
        String status = p.get("status");
        // A repeated status is accepted as a new post, unlike Twitter, which rejects a duplicate
        // status.
        if (status == null) {
            StubServer.send(ex, 400, "application/json", "{\"errors\": [{\"code\": 170}]}");
            return;
        }
        posts.add(status);
        String id = Integer.toString(posts.size());
        tweets.put(id, status);
        StubServer.send(ex, 200, "application/json", "{\"id_str\": \"" + id + "\"}");
    }

    static void twFavorite(HttpExchange ex) throws IOException {
        Map<String, String> p = twForm(ex);
        if (signed(ex, p, accessSecrets) == null)
            return;
        String id = p.get("id");
        // A tweet already favorited is favorited again with 200, unlike Twitter, which answers
        // with an error.
        if (id != null && tweets.containsKey(id))
            StubServer.send(ex, 200, "application/json", "{\"id_str\": \"" + id + "\", \"favorited\": true}");
        else
            StubServer.send(ex, 404, "application/json", "{\"errors\": [{\"code\": 144}]}");
    }
}
