package com.cydalor.youid;

import java.io.Serializable;
import java.text.MessageFormat;

/**
 * A WebID of the card: its URI, and whether the certificate names it through the certificate
 * service's proxy instead.
 */
public class WebID implements Serializable {
    public String uri;
    public String prx_uri;
    public boolean use_proxy;
    public boolean isReadonly;

    public WebID(String _uri, String _prx_uri, boolean _use_proxy, boolean _isReadonly) {
        uri = _uri;
        prx_uri = _prx_uri;
        use_proxy = _use_proxy;
        isReadonly = _isReadonly;
    }

    /** The URI that goes into the certificate. */
    public String getWebID() {
        // A set prx_uri overrides the computed proxy IRI. A URI that cannot be proxied is returned
        // unchanged, even with use_proxy on.
        if (use_proxy && canUseProxy(uri))
            return (prx_uri != null) ? prx_uri : getProxyIRI(uri);
        return uri;
    }

    /** Only an http(s) URI that is not already a proxy IRI can be proxied. */
    public static boolean canUseProxy(String uri) {
        if (uri == null)
            return false;
        String u = uri.toLowerCase();
        return (u.startsWith("http://") || u.startsWith("https://"))
                && !u.startsWith(MessageFormat.format("http://{0}/proxy", Helpers.SignIn.getProxyHost()));
    }

    public static String getProxyIRI(String uri) {
        // The URI goes encoded into the query string, and "#this" names the resource inside the
        // proxy's document.
        return MessageFormat.format("http://{0}/proxy?uri={1}#this", Helpers.SignIn.getProxyHost(), Helpers.Utils.encodeStr(uri));
    }
}
