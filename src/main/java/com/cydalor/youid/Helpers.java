/*
 * Static helpers for the rest of the app. Small entity and WebDAV request classes plug into Apache
 * HttpClient. SignIn talks to the app's certificate service over plain form-encoded text, which
 * Utils.params parses. Utils holds the dialogs, preference, asset-template, encoding,
 * query-string, XML and stream helpers. Every SignIn request goes through call, which makes a
 * fresh client per request, reads the whole body and shuts the client down. Each network or parse
 * failure becomes null, or an empty map for XML, instead of an exception.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import com.google.api.client.util.IOUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class Helpers {

    /**
     * StringEntity's constructor sets its own text/plain type with the UTF-8 charset.
     * setContentType then replaces it completely, so a caller that wants a charset in the header
     * must put it in contentType itself.
     */
    public static class HttpStringEntity extends StringEntity {
        public HttpStringEntity(String contentType, String text) {
            super(text, "UTF-8");
            setContentType(contentType);
        }
    }

    public static class HttpByteArrayEntity extends ByteArrayEntity {
        public HttpByteArrayEntity(String contentType, byte[] data) {
            super(data);
            setContentType(contentType);
        }
    }

    /**
     * MKCOL carries no body, so it extends the plain request base. PROPFIND and PROPPATCH below
     * send XML bodies and need the entity-enclosing base. URI.create throws an unchecked
     * IllegalArgumentException on a malformed URL.
     */
    public static class HttpMKCOL extends HttpRequestBase {
        public HttpMKCOL(String url) {
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "MKCOL";
        }
    }

    public static class HttpPROPFIND extends HttpEntityEnclosingRequestBase {
        public HttpPROPFIND(String url) {
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "PROPFIND";
        }
    }

    public static class HttpPROPPATCH extends HttpEntityEnclosingRequestBase {
        public HttpPROPPATCH(String url) {
            setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "PROPPATCH";
        }
    }

    /** Client of the app's own certificate service. */
    public static class SignIn {
        static final String SERVICE_URL = "https://id.example/certgen/";

        public static String getProxyHost() {
            return "id.example";
        }

        /** certgen_key and ian, values left encoded; null when the service can't be reached. */
        public static Map<String, String> get_certgen_key() {
            // The body is trimmed before parsing so that a trailing newline does not end up inside
            // the last value.
            String body = call(new HttpGet(SERVICE_URL + "get_key"));
            return body == null ? null : Utils.params(body.trim());
        }

        /** data and ca_data (PEM, left encoded); null when the service can't be reached. */
        public static Map<String, String> sendCSR(Activity act, int cid, String csr, String receipt, String cipher) {
            // The PEM request holds newlines and '+', '/' and '=' characters, so it must be
            // URL-encoded to survive as a form value. A cid of -1, CertQueueItem's default, is
            // sent as is.
            String form = "cid=" + cid + "&csr=" + Utils.encodeStr(csr) + "&cipher=" + Utils.encodeStr(cipher);
            if (receipt != null)
                form += "&receipt=" + Utils.encodeStr(receipt);
            HttpPost post = new HttpPost(SERVICE_URL + "sign");
            post.setEntity(new HttpStringEntity("application/x-www-form-urlencoded", form));
            String body = call(post);
            return body == null ? null : Utils.params(body.trim());
        }

        /** The WebID the service gives this address, null on failure. */
        public static String registerEmail(String email) {
            HttpPost post = new HttpPost(SERVICE_URL + "register");
            post.setEntity(new HttpStringEntity("application/x-www-form-urlencoded", "email=" + Utils.encodeStr(email)));
            String body = call(post);
            return body == null ? null : body.trim();
        }

        /**
         * Any status other than 200, a missing entity or any exception gives null, so callers
         * cannot tell a network error from a refusal. The body is read inside the try, before the
         * finally block shuts down the connection manager; shutting it down earlier would cut off
         * the stream.
         */
        static String call(HttpUriRequest req) {
            DefaultHttpClient client = Utils.CreateHttpClient();
            try {
                HttpResponse response = client.execute(req);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null)
                    return null;
                return Utils.toString(response.getEntity().getContent());
            } catch (Exception e) {
                return null;
            } finally {
                client.getConnectionManager().shutdown();
            }
        }
    }

    public static class Utils {

        //---- dialogs (called on the UI thread)
        public static void showAlert(Activity act, String title, String message) {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            // a lone text (message null) is shown as the message
            if (message == null)
                b.setMessage(title);
            else
                b.setTitle(title).setMessage(message);
            b.setPositiveButton(R.string.ok, null).show();
        }

        /**
         * Lets worker threads, such as the request-token thread in MainActivity.call_SignIn, raise
         * an alert, because dialogs may only be built on the UI thread.
         */
        public static void showAlertThr(final Activity act, final String title, final String message) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    showAlert(act, title, message);
                }
            });
        }

        /**
         * Both buttons share one listener; which is BUTTON_POSITIVE for Yes and BUTTON_NEGATIVE
         * for No.
         */
        public static void showAlertYesNo(Activity act, String title, String message, DialogInterface.OnClickListener listener) {
            new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                    .setPositiveButton("Yes", listener).setNegativeButton("No", listener).show();
        }

        /**
         * The inflated view is not returned, so the listener must find R.id.editText in the
         * dialog's window to read the text, as MainActivity.ask_renew_pwd does.
         */
        public static void showPrompt(Activity act, String title, String text, DialogInterface.OnClickListener listener) {
            View v = act.getLayoutInflater().inflate(R.layout.dialog_prompt, null);
            ((EditText) v.findViewById(R.id.editText)).setText(text);
            showView(act, title, v, listener);
        }

        public static void showPromptPwd(Activity act, String title, DialogInterface.OnClickListener listener) {
            View v = act.getLayoutInflater().inflate(R.layout.dialog_prompt, null);
            ((EditText) v.findViewById(R.id.editText)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            showView(act, title, v, listener);
        }

        public static void showLogin(Activity act, String title, String uid, DialogInterface.OnClickListener listener) {
            View v = act.getLayoutInflater().inflate(R.layout.dialog_login, null);
            ((EditText) v.findViewById(R.id.edUID)).setText(uid);
            showView(act, title, v, listener);
        }

        /**
         * OK and Cancel report to the same listener, which must check which before acting.
         */
        static void showView(Activity act, String title, View v, DialogInterface.OnClickListener listener) {
            new AlertDialog.Builder(act).setTitle(title).setView(v)
                    .setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).show();
        }

        /** Rows give which = position, the button BUTTON_POSITIVE. */
        public static void showPopupList(Activity act, String title, String buttonText, ListAdapter adapter, DialogInterface.OnClickListener listener) {
            // Choosing a row dismisses the dialog and calls the listener with which = 0..n-1. The
            // button calls it with BUTTON_POSITIVE (-1), so a check like which < 0 separates the
            // two.
            new AlertDialog.Builder(act).setTitle(title).setAdapter(adapter, listener)
                    .setPositiveButton(buttonText, listener).show();
        }

        public static ProgressDialog showSpinner(Activity act, String title, String message) {
            // The spinner is indeterminate and has no button; the caller keeps the returned dialog
            // and must dismiss it.
            return ProgressDialog.show(act, title, message, true);
        }

        public static void showFinalMsg(Activity act, String title, String message, DialogInterface.OnClickListener listener) {
            new AlertDialog.Builder(act).setTitle(title).setMessage(message)
                    .setPositiveButton(R.string.ok, listener).show();
        }

        public static void showInfo(Activity act, String title, String message) {
            showFinalMsg(act, title, message, null);
        }

        /**
         * Fixes the screen at its current orientation so the activity is not recreated mid-task.
         * Any orientation other than landscape is pinned as portrait. unlockOrientation undoes
         * this.
         */
        public static void lockOrientation(Activity act) {
            act.setRequestedOrientation(act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        public static void unlockOrientation(Activity act) {
            act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        //---- preferences
        /** An int kept as a string; def when missing or not a number. */
        public static int getPrefInt(SharedPreferences pref, String key, int def) {
            // Values stored as strings are parsed here. Integer.parseInt(null) on a missing key
            // throws NumberFormatException, and getString throws ClassCastException on a
            // non-string value; both fall back to def. Example: "5" gives 5, "abc" gives def.
            try {
                return Integer.parseInt(pref.getString(key, null));
            } catch (Exception e) {
                return def;
            }
        }

        //---- templates in assets
        static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([A-Za-z0-9_-]+)\\}\\}");

        public static String templFileSubstVals(Context ctx, String name, Map<String, String> vals) {
            byte[] data = DataForResourceTpl(ctx, name);
            if (data == null)
                return null;
            // The template is decoded as UTF-8. StringBuffer is used because
            // Matcher.appendReplacement requires it on older Java versions.
            Matcher m = PLACEHOLDER.matcher(new String(data, StandardCharsets.UTF_8));
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = vals.get(m.group(1));
                // quoteReplacement keeps '$' and '\' in values literal instead of treated as group
                // references. A key missing from vals becomes empty text: "Hi {{name}}" gives "Hi
                // Ann" with name=Ann and "Hi " without it.
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
            }
            m.appendTail(sb);
            return sb.toString();
        }

        public static String templOutFileSubstVals(Context ctx, String name, Map<String, String> vals) {
            return templFileSubstVals(ctx, name, vals);
        }

        /**
         * An asset that cannot be opened or read yields null, which templFileSubstVals passes on
         * as null.
         */
        public static byte[] DataForResourceTpl(Context ctx, String name) {
            try {
                return readBytes(ctx.getAssets().open(name));
            } catch (Exception e) {
                return null;
            }
        }

        //---- strings
        /** Hex of the bytes, lower-case, sep between bytes ('\0': none). */
        public static String ToHexString(byte[] data, char sep) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                if (i > 0 && sep != '\0')
                    sb.append(sep);
                // Masking with 0xff keeps negative bytes from printing as sign-extended hex.
                // Example: {0x0a, (byte)0xff} with ':' gives "0a:ff", and with '\0' gives "0aff".
                sb.append(String.format("%02x", data[i] & 0xff));
            }
            return sb.toString();
        }

        public static String sha1(String text) {
            try {
                // The text is hashed as UTF-8; the result is 40 lower-case hex characters, or null
                // if SHA-1 is unavailable.
                return ToHexString(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)), '\0');
            } catch (Exception e) {
                return null;
            }
        }

        public static String encodeStr(String s) {
            try {
                // This is form encoding: a space becomes '+', which encodePath turns into %20.
                return URLEncoder.encode(s, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }

        /** Each '/'-separated segment encoded, spaces as %20. */
        public static String encodePath(String path) {
            StringBuilder sb = new StringBuilder();
            // The -1 limit keeps empty segments, so leading and trailing slashes survive. Example:
            // "a b/c/" gives "a%20b/c/". A literal '+' was already encoded as %2B, so the replace
            // only changes encoded spaces.
            String[] segs = path.split("/", -1);
            for (int i = 0; i < segs.length; i++) {
                if (i > 0)
                    sb.append('/');
                sb.append(encodeStr(segs[i]).replace("+", "%20"));
            }
            return sb.toString();
        }

        public static String decodeStr(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (Exception e) {
                return null;
            }
        }

        /** The decoded parameter from the URL's query, or from a bare "a=b&c=d" string. */
        public static String extractParamFromUrl(String url, String name) {
            int i = url.indexOf('#');
            if (i >= 0)
                url = url.substring(0, i);
            i = url.indexOf('?');
            if (i >= 0)
                url = url.substring(i + 1);
            else if (url.contains("://"))
                return null;
            // When name is absent the map gives null; URLDecoder then throws on null, and
            // decodeStr catches that and returns null.
            return decodeStr(params(url).get(name));
        }

        /** The decoded parameter from the URL's #fragment. */
        public static String extractParamFromUrlRef(String url, String name) {
            int i = url.indexOf('#');
            // Used for tokens returned in the fragment. Example:
            // "...#access_token=x%2By&expires=60" with "access_token" gives "x+y".
            return i < 0 ? null : decodeStr(params(url.substring(i + 1)).get(name));
        }

        /** The pairs of a form-encoded string, values left encoded. */
        static Map<String, String> params(String s) {
            Map<String, String> map = new HashMap<String, String>();
            // Only the first '=' splits a pair, so values may contain '='. The first occurrence of
            // a key wins, and a bare key maps to "". Example: "a=1&a=2&b" gives a=1, b="".
            for (String p : s.split("&")) {
                int i = p.indexOf('=');
                String key = i < 0 ? p : p.substring(0, i);
                if (!map.containsKey(key))
                    map.put(key, i < 0 ? "" : p.substring(i + 1));
            }
            return map;
        }

        public static HashMap<String, String> CreateMap(String... kv) {
            HashMap<String, String> map = new HashMap<String, String>();
            // Arguments are read as key, value pairs; an odd last key is ignored, and a repeated
            // key keeps its later value.
            for (int i = 0; i + 1 < kv.length; i += 2)
                map.put(kv[i], kv[i + 1]);
            return map;
        }

        //---- XML
        /**
         * Flattens XML: key = dotted local names from the root, value = trimmed text; attributes
         * as path#name; the first occurrence of a path is kept. Empty when the XML can't be read.
         */
        public static Map<String, String> Xml2Map(String xml) {
            Map<String, String> map = new HashMap<String, String>();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                // Namespace awareness is needed for getLocalName, which returns null on elements
                // from a parser without it.
                f.setNamespaceAware(true);
                DocumentBuilder db = f.newDocumentBuilder();
                // DefaultHandler ignores warnings and recoverable errors but throws on fatal ones.
                // The parse then fails, and since flattening only starts after a full parse, the
                // map stays empty.
                db.setErrorHandler(new DefaultHandler());
                flatten(db.parse(new InputSource(new StringReader(xml))).getDocumentElement(), "", map);
            } catch (Exception e) {
            }
            return map;
        }

        /**
         * Attributes are stored before children, and xmlns declarations are skipped. Text is the
         * element's own text and CDATA, not its children's. Example: <r
         * x="1"><n>a</n><n>b</n>t</r> gives r#x=1, r.n=a (the second n is dropped) and r=t.
         */
        static void flatten(Element el, String prefix, Map<String, String> map) {
            String path = prefix + el.getLocalName();
            NamedNodeMap attrs = el.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node a = attrs.item(i);
                if (!"http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI())
                        && !map.containsKey(path + "#" + a.getLocalName()))
                    map.put(path + "#" + a.getLocalName(), a.getNodeValue());
            }
            StringBuilder text = new StringBuilder();
            for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() == Node.ELEMENT_NODE)
                    flatten((Element) n, path + ".", map);
                else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    text.append(n.getNodeValue());
            }
            if (!map.containsKey(path))
                map.put(path, text.toString().trim());
        }

        //---- HTTP
        /** The stream's bytes, null on error; the stream is closed either way. */
        static byte[] readBytes(InputStream in) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // IOUtils.copy here is the Google HTTP client's, which closes the input stream
                // once copied.
                IOUtils.copy(in, out);
                return out.toByteArray();
            } catch (Exception e) {
                return null;
            }
        }

        /** The stream's text (UTF-8), null on error. */
        public static String toString(InputStream in) {
            byte[] data = readBytes(in);
            return (data == null) ? null : new String(data, StandardCharsets.UTF_8);
        }

        /**
         * Each call builds a new client with its own connection manager, which the caller must
         * shut down, as SignIn.call does in its finally block.
         */
        public static DefaultHttpClient CreateHttpClient() {
            return new DefaultHttpClient();
        }
    }
}
