package com.cydalor.youid;

import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.auth.oauth.OAuthSigner;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * OAuth 1.0a signing of a form POST: the signature covers the form parameters as well as the
 * query, as the protocol asks for an application/x-www-form-urlencoded body.
 */
public class OAuthFormParameters {
    public String consumerKey;
    public OAuthSigner signer;
    public String token;

    public void intercept(HttpRequest request, Map<String, String> params) throws IOException {
        OAuthParameters oauth = new OAuthParameters();
        oauth.consumerKey = consumerKey;
        oauth.signer = signer;
        oauth.token = token;
        // A fresh nonce and timestamp on every call, so one instance can sign any number of
        // requests.
        oauth.computeNonce();
        oauth.computeTimestamp();
        // A copy: the form pairs join only the signed URL and never the request's own URL. A form
        // key equal to a query key replaces it in the signed copy.
        GenericUrl url = request.getUrl().clone();
        for (Map.Entry<String, String> e : params.entrySet())
            url.set(e.getKey(), e.getValue());
        try {
            oauth.computeSignature(request.getRequestMethod(), url);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // The body must carry the same pairs, or the signature will not match it.
        request.getHeaders().setAuthorization(oauth.getAuthorizationHeader());
    }
}
