/*
 * Runs an OAuth sign-in against one of several web services, chosen by the integer code in
 * sg_provider, using the app's client key and secret. The expected call order is: RequestToken
 * (Twitter only, see IsNeedRequestToken), then Authorize, which opens a SignInBrowser activity on
 * the provider's authorization URL, then CheckAuthorizeRetString on the returned redirect string,
 * then AccessToken. After that, AccountDetails and sendMessage can run. Each step leaves its
 * result in instance fields that the next step reads: the request token pair, authState,
 * authRetString, the access token pair and accessRetString. The class is Serializable so the
 * instance itself can travel as an Intent extra.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.content.Intent;

import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.apache.ApacheHttpTransport;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OAuth_Social implements Serializable {
	/**
	 * Client id or consumer key issued by the provider; it is sent in every authorization and
	 * token request.
	 */
	public String key;
	/**
	 * Client or consumer secret; for Twitter it is the client half of the HMAC signing key.
	 */
	public String secret;
	/**
	 * Provider code that every switch dispatches on. Codes 9 through 17 have flows; 18 only has a
	 * full name.
	 */
	public int sg_provider;
	/**
	 * Short display name fixed at construction; it is not updated if sg_provider is changed later.
	 */
	public String name;
	
	/**
	 * Maps the provider code to a short name, for example 12 gives "Live". Any code outside 9–17,
	 * including 18, falls to "MyAccount".
	 */
	public OAuth_Social(String _key, String _secret, int prov) {
		key=_key;
		secret = _secret;
		sg_provider=prov;
		switch (sg_provider) {
		case 10:
			name = "Facebook";
			break;
		case 13:
			name = "Google";
			break;
		case 11:
			name = "LinkedIn";
			break;
		case 9:
			name = "Twitter";
			break;
		case 12:
			name = "Live";
			break;
		case 14:
			name = "Amazon";
			break;
		case 15:
			name = "Dropbox";
			break;
		case 16:
			name="Instagram";
			break;
		case 17:
			name="Box.";
			break;
		default : 
			name = "MyAccount";
		}
	}
	
	/**
	 * Gives a longer service description for codes 9–18 and an empty string for any other code.
	 * Unlike the constructor, this switch also covers 18.
	 */
	public String getSrvFullName() {
		String ret = "";
		switch (sg_provider) {
		case 10:
			ret = "Facebook Social Network";
			break;
		case 13:
			ret = "Google Social Network";
			break;
		case 11:
			ret = "LinkedIn Social Network";
			break;
		case 9:
			ret = "Twitter Social Network";
			break;
		case 12:
			ret = "Microsoft Social Network";
			break;
		case 14:
			ret = "Amazon.com eCommerce Network";
			break;
		case 15:
			ret = "Dropbox Service";
			break;
		case 16:
			ret = "Instagram Social Network";
			break;
		case 17:
			ret="Box Service";
			break;
		case 18:
			ret = "Mozilla Persona Network";
			break;
		}
		return ret;
	}

	/**
	 * Only Twitter (code 9) uses the three-legged OAuth 1.0a flow, which needs a temporary token
	 * before Authorize can build its URL.
	 */
	public boolean IsNeedRequestToken() {
		boolean ret=false;
	    switch (sg_provider) {
        case 9: // Twitter
        	ret = true;
        	break;
	    }
	    return ret;
	}
	
	/**
	 * Request token key and secret are set by RequestToken. The key goes into the Twitter
	 * authorize URL, and the secret becomes the token half of the signing key in AccessToken.
	 */
	protected String requestTokenKey = null;
	protected String requestTokenSec = null;
	/**
	 * Set by AccessToken. The secret is only filled for Twitter, where AccountDetails and
	 * sendMessage sign with it; the other providers use only the key as a bearer or query token.
	 */
	protected String accessTokenKey = null;
	protected String accessTokenSec = null;
	/**
	 * Returns 0 after storing the request token pair, or -1 on an IOException or for any provider
	 * other than 9. A failed call leaves the previous token fields as they were.
	 */
	public int RequestToken() {
		int ret=0;
		OAuthGetTemporaryToken temporaryToken;
		OAuthCredentialsResponse requestToken;
		// No token exists yet, so only clientSharedSecret is set and the HMAC key consists of the
		// consumer secret alone.
		OAuthHmacSigner signer = new OAuthHmacSigner();
		switch (sg_provider) {
		case 9: // Twitter
			String tw_request_url = "https://api.twitter.com/oauth/request_token";
			// Built the same way as in Authorize, so the callback registered with the request
			// token matches the one handed to the browser activity.
			String callBack = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
		    signer.clientSharedSecret = secret;
			temporaryToken = new OAuthGetTemporaryToken(tw_request_url);
			temporaryToken.transport = new ApacheHttpTransport();
			temporaryToken.signer = signer;
			temporaryToken.consumerKey = key;
			temporaryToken.callback = callBack;
        	try {
        		// Sends the signed request; an exception breaks out of the switch with ret at -1
        		// before the token fields are touched.
        		requestToken = temporaryToken.execute();
        	} catch (IOException e) {
        		ret=-1;
        		break;
        	}
		    requestTokenKey=requestToken.token;
		    requestTokenSec=requestToken.tokenSecret;
        	break;
        default:
        	ret=-1;
        	break;
        }
	    return ret;
    }
	
    /**
     * True for exactly the providers sendMessage handles (9, 10, 11); for any other code
     * sendMessage returns 0 without sending.
     */
    public boolean CanSendMessage() {
    	boolean ret=false;
        switch (sg_provider) {
        case 9:  // Twitter
        case 11: // LinkedIn
        case 10: // Facebook
        	ret = true;
        	break;
        }
        return ret;
    }
    
    /**
     * Random anti-forgery value, generated only in the LinkedIn branch of Authorize and checked by
     * stateMatches. It stays null for every other provider.
     */
    protected String authState = null;

    /**
     * Draws 130 random bits as a non-negative BigInteger and renders it in base 32, so the result
     * is at most 26 characters (130 / 5).
     */
    private static String newAuthState() {
    	return new BigInteger(130, new SecureRandom()).toString(32);
    }

    /**
     * Compares the "state" parameter of the returned URL with the stored value. The result is
     * false whenever no state was generated, so the null check must come first.
     */
    private boolean stateMatches(String ret) {
    	String st = Helpers.Utils.extractParamFromUrl(ret, "state");
    	return authState != null && authState.equals(st);
    }

    /**
     * Form-encodes the string as UTF-8, so spaces become '+'. It returns null when encoding
     * throws, for example on a null input.
     */
    String encodeStr(String str) {
    	String ret=null;
    	try {
    		ret = URLEncoder.encode(str, "utf-8");
    	}
    	catch (Exception e) {}
    	return ret;
    }
    
	/**
	 * Builds the provider's authorization URL and the matching callback, then starts SignInBrowser
	 * for a result under requestCode. It returns 0 once the activity is started, or -1 for an
	 * unsupported code without starting anything. For Twitter, RequestToken must have succeeded
	 * first so that requestTokenKey is set.
	 */
	public int Authorize(Activity act, boolean getAccDetails, int requestCode) {
	    String auth_url;
	    String callback = "";
			switch (sg_provider) {
			case 9: // Twitter
			    callback = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
			    String tw_auth_url = "https://api.twitter.com/oauth/authorize";
			    // The library appends the temporary token as the oauth_token query parameter of
			    // the authorize URL.
			    OAuthAuthorizeTemporaryTokenUrl authorizeUrl = new OAuthAuthorizeTemporaryTokenUrl(tw_auth_url); 
			    authorizeUrl.temporaryToken = requestTokenKey;
				auth_url = authorizeUrl.build();
				break;
			case 10: // Facebook
			    callback = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
				// Only the callback is URL-encoded; the key and the fixed scope list go in as they
				// stand.
				auth_url = MessageFormat.format("https://www.facebook.com/dialog/oauth?client_id={0}&redirect_uri={1}&scope=publish_stream,read_stream,offline_access,user_about_me,email",
						key, encodeStr(callback));		
				break;
			case 11: // LinkedIn
			    callback = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
				// A fresh state is made on each call and replaces the old one, so only the
				// redirect from the latest authorization passes stateMatches.
				authState = newAuthState();
				// MessageFormat substitutes by index, not position, so {2} (state) correctly
				// appears before {1} (redirect) in the text.
				auth_url = MessageFormat.format("https://www.linkedin.com/uas/oauth2/authorization?response_type=code&client_id={0}&scope=r_basicprofile%20r_emailaddress%20rw_nus&state={2}&redirect_uri={1}", key, encodeStr(callback), authState);
				break;
			case 12: // Microsoft Live
				// Live uses the implicit flow (response_type=token) with the desktop redirect
				// page. The token therefore arrives in the redirect itself, and AccessToken for
				// code 12 makes no network call.
				callback = "https://login.live.com/oauth20_desktop.srf";
				auth_url = MessageFormat.format("https://login.live.com/oauth20_authorize.srf?client_id={0}&scope=wl.basic%20wl.skydrive_update%20wl.emails&response_type=token&redirect_uri={1}&display=touch", 
						key, encodeStr(callback));
				break;
			case 13: // Google
			    callback = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
			    // The scope list is space-separated; encodeStr turns the spaces into '+' and
			    // escapes the colons and slashes.
			    String scope="openid profile email https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/plus.me";
				auth_url = MessageFormat.format("https://accounts.google.com/o/oauth2/auth?client_id={0}&redirect_uri={1}&response_type=code&scope={2}",
						key, encodeStr(callback), encodeStr(scope));	
				break;
          	case 14: // Amazon
			    // Amazon, Dropbox, Instagram and Box use an https callback while the others use
			    // http. AccessToken rebuilds the same string for the code exchange, so the two
			    // must stay identical.
			    callback = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
				auth_url = MessageFormat.format("https://www.amazon.com/ap/oa?client_id={0}&scope={1}&response_type=code&redirect_uri={2}",
						key, "profile", encodeStr(callback));
				break;
          	case 15: // Dropbox
			    callback = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
				auth_url = MessageFormat.format("https://www.dropbox.com/1/oauth2/authorize?client_id={0}&redirect_uri={1}&response_type=code",
						key, encodeStr(callback));
				break;
			case 16: // Instagram
			    callback = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
				auth_url = MessageFormat.format("https://api.instagram.com/oauth/authorize/?client_id={0}&redirect_uri={1}&response_type=code",
						key, encodeStr(callback));
				break;
            case 17: // Box
			    callback = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
				auth_url = MessageFormat.format("https://www.box.com/api/oauth2/authorize?response_type=code&client_id={0}&redirect_uri={1}",
						key, encodeStr(callback));
				break;
			default: return -1;
			}
	    // The extras carry the URL to load, the callback to watch for, whether account details are
	    // wanted, and this object under "social_srv".
	    Intent intent = new Intent(act, SignInBrowser.class);
	    intent.putExtra("auth_url", auth_url);
	    intent.putExtra("callback_url", callback);
	    intent.putExtra("getAccDetails", getAccDetails);
	    intent.putExtra("social_srv", this);
	    // The result comes back to the activity's onActivityResult under the same requestCode.
	    act.startActivityForResult(intent, requestCode);
	    return 0;
	}

    /**
     * Redirect string accepted by CheckAuthorizeRetString; AccessToken extracts the code or token
     * from it.
     */
    public String authRetString;
    
	/**
	 * Accepts the redirect string only if it holds the marker for this provider. For example, with
	 * code 10, "...OAuthCallback?code=abc" passes because it contains "code=". LinkedIn must also
	 * match authState, and Live only looks for "access_token". ret must be non-null for codes
	 * 9–17, since indexOf is called on it.
	 */
	public boolean CheckAuthorizeRetString(String ret) {
		boolean OK=false;
		if ((sg_provider == 9) && (ret.indexOf("oauth_token=") != -1)) OK=true;
		else
		if ((sg_provider == 11) && (ret.indexOf("code=") != -1) && stateMatches(ret)) OK=true;
		else
		if ((sg_provider == 10) && (ret.indexOf("code=") != -1)) OK=true;
		else
		if ((sg_provider == 13) && (ret.indexOf("code=") != -1)) OK=true;
		else
		if ((sg_provider == 12) && (ret.indexOf("access_token") != -1)) OK=true;
		else
		if ((sg_provider == 14) && (ret.indexOf("code=") != -1)) OK=true;
		else
		if ((sg_provider == 15) && (ret.indexOf("code=") != -1)) OK=true;
		else
		if ((sg_provider == 16) && (ret.indexOf("code=") != -1)) OK=true;
		else
		if ((sg_provider == 17) && (ret.indexOf("code=") != -1)) OK=true;

		// Only an accepted string is stored; a rejected one leaves the previous authRetString in
		// place.
		if (OK) authRetString = ret;
		return OK;
	}
	
    /**
     * Raw body of the token response, set by the Twitter, Facebook and form-POST branches.
     * AccountDetails later reads Twitter's screen_name and Instagram's user object from it.
     */
    public String accessRetString;
	
	/**
	 * Exchanges the stored redirect for an access token and returns 0 once accessTokenKey is set,
	 * otherwise -1. Twitter uses a signed OAuth 1.0a GET, Facebook and LinkedIn a plain GET with
	 * query parameters, Live has no request at all, and the rest a form POST. Any exception during
	 * a request leaves ret at -1.
	 */
	public int AccessToken() {
		int ret=-1;
		String url=null; 
		String oauth_code=null;
		String oauth_verifier=null;
		String oauth_token=null;
		String callBack;
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		switch (sg_provider) {
		case 9: // Twitter
			// For Twitter the redirect carries the approved token and the verifier that proves the
			// user's approval.
			oauth_token = Helpers.Utils.extractParamFromUrl(authRetString, "oauth_token");
			oauth_verifier = Helpers.Utils.extractParamFromUrl(authRetString, "oauth_verifier"); 
			url = "https://api.twitter.com/oauth/access_token";
			break;
		case 10: // Facebook
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
			// Facebook takes the client secret and code as query parameters of a GET.
			url = MessageFormat.format("https://graph.facebook.com/oauth/access_token?client_id={0}&redirect_uri={1}&client_secret={2}&code={3}",
					key, encodeStr(callBack), secret, oauth_code);
			break;
		case 11: // LinkedIn
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
			url = MessageFormat.format("https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code&code={0}&redirect_uri={1}&client_id={2}&client_secret={3}",
					oauth_code, encodeStr(callBack), key, secret);
			break;
		case 12: // Microsoft Live
			// The implicit-flow token is read from the stored redirect; success depends only on
			// whether it was found.
			accessTokenKey = Helpers.Utils.extractParamFromUrlRef(authRetString, "access_token");
			return accessTokenKey!=null ? 0 : -1;
	    case 13: // Google
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("http://{0}/OAuthCallback", "id.example");
            // Without a code there is nothing to exchange, so this path returns -1 before any
            // network call. The same check guards the other form-POST providers.
            if (oauth_code==null) return -1;
			url = "https://accounts.google.com/o/oauth2/token";
			// These five fields form the url-encoded POST body sent below; redirect_uri must equal
			// the one sent in Authorize.
			postParams.add(new BasicNameValuePair("code", oauth_code));
			postParams.add(new BasicNameValuePair("client_id", key));
			postParams.add(new BasicNameValuePair("client_secret", secret));
			postParams.add(new BasicNameValuePair("redirect_uri", callBack));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
	    	break;
	    case 14: // Amazon
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
            if (oauth_code==null) return -1;
			url = "https://api.amazon.com/auth/o2/token";
			postParams.add(new BasicNameValuePair("code", oauth_code));
			postParams.add(new BasicNameValuePair("client_id", key));
			postParams.add(new BasicNameValuePair("client_secret", secret));
			postParams.add(new BasicNameValuePair("redirect_uri", callBack));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
	    	break;
	    case 15: // Dropbox
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
            if (oauth_code==null) return -1;
			url = "https://api.dropbox.com/1/oauth2/token";
			postParams.add(new BasicNameValuePair("code", oauth_code));
			postParams.add(new BasicNameValuePair("client_id", key));
			postParams.add(new BasicNameValuePair("client_secret", secret));
			postParams.add(new BasicNameValuePair("redirect_uri", callBack));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
	    	break;
	    case 16: // Instagram
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
			callBack = MessageFormat.format("https://{0}/OAuthCallback", "id.example");
            if (oauth_code==null) return -1;
			url = "https://api.instagram.com/oauth/access_token";
			postParams.add(new BasicNameValuePair("code", oauth_code));
			postParams.add(new BasicNameValuePair("client_id", key));
			postParams.add(new BasicNameValuePair("client_secret", secret));
			postParams.add(new BasicNameValuePair("redirect_uri", callBack));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
	    	break;
	    case 17: // Box
			oauth_code = Helpers.Utils.extractParamFromUrl(authRetString, "code");
            if (oauth_code==null) return -1;
			url = "https://www.box.com/api/oauth2/token";
			postParams.add(new BasicNameValuePair("code", oauth_code));
			postParams.add(new BasicNameValuePair("client_id", key));
			postParams.add(new BasicNameValuePair("client_secret", secret));
			postParams.add(new BasicNameValuePair("grant_type", "authorization_code"));
	    	break;
	    default :
    		return -1;
    	}
		
		// The signing key combines the consumer secret and the request token secret, and the token
		// and verifier go into the signed OAuth parameters.
		if (sg_provider == 9) { // Twitter: signed OAuth 1.0a request
			OAuthParameters authorizer;
			OAuthHmacSigner signer = new OAuthHmacSigner();
			signer.tokenSharedSecret = requestTokenSec;
		    signer.clientSharedSecret = secret;
			authorizer = new OAuthParameters();
			authorizer.consumerKey = key;
			authorizer.signer = signer;
			authorizer.token = oauth_token;
			authorizer.verifier = oauth_verifier;
		    HttpTransport transport = new ApacheHttpTransport();
		    HttpRequestFactory requestFactory = transport.createRequestFactory();
		    HttpRequest request;
		    HttpResponse response;
		    GenericUrl call_url = new GenericUrl(url);
		    try {
		    	request = requestFactory.buildGetRequest(call_url);
		    	// intercept computes the HMAC signature and adds the OAuth Authorization header to
		    	// the request before it runs.
		    	authorizer.intercept(request);
		    	response = request.execute();
		    	// A limit of 0 keeps the response body, which holds token secrets, out of the
		    	// library's content logging.
		    	response.setContentLoggingLimit(0);
		    	// The body is form-encoded rather than JSON, which is why the parameters are
		    	// pulled out with extractParamFromUrl.
		    	accessRetString=Helpers.Utils.toString(response.getContent());
		    	if (accessRetString==null) return -1;
		    	accessTokenKey = Helpers.Utils.extractParamFromUrl(accessRetString, "oauth_token");
			    accessTokenSec = Helpers.Utils.extractParamFromUrl(accessRetString, "oauth_token_secret"); 
			    if (accessTokenKey!=null) ret=0;
		    }
		    catch (Exception e) {
		    }
		} else {
			// Facebook's body is read as form-encoded parameters, LinkedIn's as JSON; both arrive
			// through the GET built above.
			if (sg_provider == 10 ||
				   sg_provider == 11) { // Facebook and LinkedIn take the code via GET
				HttpClient client = Helpers.Utils.CreateHttpClient();
				HttpGet request = new HttpGet(url);
		    	try {
		    		org.apache.http.HttpResponse response = client.execute(request);
					int rc = response.getStatusLine().getStatusCode();
					HttpEntity httpEntity = response.getEntity();
					// Any status other than 200, or a missing body, fails at once without changing
					// the token fields.
					if ((rc != HttpStatus.SC_OK) || (httpEntity==null)) return -1;
			    	String data = Helpers.Utils.toString(httpEntity.getContent());
			    	if (data!=null)
			    		if (sg_provider == 10) {
			    			accessRetString = data;
			    			accessTokenKey = Helpers.Utils.extractParamFromUrl(data, "access_token");
						    if (accessTokenKey!=null) ret=0;
			    		}
			    		else {
			    			JSONObject js = new JSONObject(data);
			    			// getString throws when "access_token" is absent; the catch then
			    			// leaves ret at -1.
			    			accessTokenKey = js.getString("access_token");
						    if (accessTokenKey!=null) ret=0;
			    		}
		    	}
		    	catch (Exception e) {
		    	}; 
			}
			else {
				HttpClient client = Helpers.Utils.CreateHttpClient();
				HttpPost request = new HttpPost(url);
		    	try {
		    		request.setEntity(new UrlEncodedFormEntity(postParams));
		    		org.apache.http.HttpResponse response = client.execute(request);
					int rc = response.getStatusLine().getStatusCode();
					HttpEntity httpEntity = response.getEntity();
					if ((rc != HttpStatus.SC_OK) || (httpEntity==null)) return -1;
			    	String data = Helpers.Utils.toString(httpEntity.getContent());
			    	if (data!=null) {
			    		accessRetString = data;
						// The whole JSON body is kept so that AccountDetails can read Instagram's
						// embedded user object without another request.
						JSONObject js = new JSONObject(accessRetString);
						accessTokenKey = js.getString("access_token");
					    if (accessTokenKey!=null) ret=0;
			    	}
		    	}
		    	catch (Exception e) {
		    	}; 
			}
		}
		return ret;
	}
	
	/**
	 * Fetches the signed-in user's profile and returns a map with some of the keys name, nick,
	 * email, acc_email and webid, depending on the provider. It returns null for an unknown code,
	 * an HTTP error or a parse failure. It needs the token fields set by AccessToken. Where a
	 * provider yields no profile URL, the webid comes from Helpers.SignIn.registerEmail, and a
	 * failure there shows an alert on act and returns null.
	 */
	public HashMap<String, String> AccountDetails(Activity act) {
		HashMap<String, String> ret = new HashMap<String, String>();
		String url=null;
		String acc_email=null;
		HttpGet request;
		HttpClient client;
		HttpRequestFactory requestFactory;
		HttpRequest httpRequest;
		String screen_name = null;
		String auth_header = null;
		switch (sg_provider) {
    	   case 9: // Twitter
    			// The Twitter token response also names the account, so the lookup below can query
    			// it by screen_name.
    			screen_name = Helpers.Utils.extractParamFromUrl(accessRetString, "screen_name"); 
    			url = "https://api.twitter.com/1.1/users/lookup.json";
    			break;
		   case 10: // Facebook
	   			url = MessageFormat.format("https://graph.facebook.com/me?access_token={0}", accessTokenKey);
	   			break;
		   case 11: // LinkedIn
	   			url = MessageFormat.format("https://api.linkedin.com/v1/people/~:(id,first-name,last-name,industry,public-profile-url,date-of-birth)?oauth2_access_token={0}", accessTokenKey);
	   			break;
		   case 12: // Microsoft Live
	   			url = MessageFormat.format("https://apis.live.net/v5.0/me?access_token={0}", accessTokenKey);
	   			break;
		   case 13: // Google
	   			url = MessageFormat.format("https://www.googleapis.com/oauth2/v1/userinfo?access_token={0}", accessTokenKey);
	   			break;
		   case 14: // Amazon
	   			url = MessageFormat.format("https://www.amazon.com/ap/user/profile?access_token={0}", encodeStr(accessTokenKey));
	   			break;
		   case 15: // Dropbox
	   			url = MessageFormat.format("https://api.dropbox.com/1/account/info?access_token={0}", encodeStr(accessTokenKey));
	   			break;
		   // No request is made here; the branch below reads the user from accessRetString.
		   case 16: // Instagram: user info comes with the access token response
			   break;
		   case 17: // Box
			   url = "https://api.box.com/2.0/users/me";
			   // Box gets the token as a Bearer Authorization header rather than as a query
			   // parameter.
			   auth_header = MessageFormat.format("Bearer {0}", accessTokenKey);
			   break;
	    	default: return null;
		   
		}

		// Signs with the consumer secret and the access token secret.
		if (sg_provider == 9) {
			OAuthParameters authorizer;
			OAuthHmacSigner signer = new OAuthHmacSigner();
		    signer.clientSharedSecret = secret;
		    signer.tokenSharedSecret = accessTokenSec;
			authorizer = new OAuthParameters();
			authorizer.consumerKey = key;
			authorizer.signer = signer;
			authorizer.token = accessTokenKey;
		    HttpTransport transport = new ApacheHttpTransport();
		    requestFactory = transport.createRequestFactory();
		    HttpResponse response;
		    GenericUrl call_url = new GenericUrl(url); //twitter
		    // screen_name is set on the URL before intercept runs, so the query parameter is
		    // covered by the signature.
		    call_url.set("screen_name", screen_name);
		    try {
		    	httpRequest = requestFactory.buildRequest("GET", call_url, null);
		    	authorizer.intercept(httpRequest);
		    	response = httpRequest.execute();
		    	response.setContentLoggingLimit(0);
		    	String data = Helpers.Utils.toString(response.getContent());
		    	if (data!=null) {
			    	JSONArray array = new JSONArray(data);
			    	// The lookup returns an array; an empty one throws here and leads to a null
			    	// result through the catch.
			    	JSONObject jsonObject = array.getJSONObject(0);
			    	ret.put("name", jsonObject.getString("name"));
			    	ret.put("nick", screen_name);
			    	// The webid is the profile URL for the screen name with "#this" appended.
			    	ret.put("webid", MessageFormat.format("http://twitter.com/{0}#this", screen_name));
		    	}
		    }
		    catch (Exception e) {
		    	ret = null;
		    };
		}
		else
		if (sg_provider == 16) {
			try {
				JSONObject js = new JSONObject(accessRetString);
				JSONObject userInfo = js.getJSONObject("user");
				// With org.json a missing "user" key throws JSONException, which also ends in a
				// null result.
				if (userInfo==null) {
					ret = null;
				}
				else {
					String username = userInfo.getString("username");
					ret.put("name", userInfo.getString("full_name"));
					ret.put("webid", MessageFormat.format("http://instagram.com/{0}#this", username));
				}
				
			} catch (JSONException e) {
				ret = null;
			}
		} else
		if (sg_provider == 10 ||
			sg_provider == 11 ||
			sg_provider == 12 ||
			sg_provider == 13 ||
			sg_provider == 14 ||
			sg_provider == 17 ||
			sg_provider == 15) {
			client = Helpers.Utils.CreateHttpClient();
	    	try {
	    		request = new HttpGet(url);
	    		if (auth_header!=null) request.addHeader("Authorization", auth_header);
	    		// The header asks LinkedIn to reply in JSON so the body can be parsed as a
	    		// JSONObject below.
	    		if (sg_provider==11)
	    			request.addHeader("x-li-format", "json");
	    		org.apache.http.HttpResponse response = client.execute(request);
				int rc = response.getStatusLine().getStatusCode();
				HttpEntity httpEntity = response.getEntity();
				// A non-200 status returns null, but an unreadable body on the next line returns
				// the still-empty map.
				if ((rc != HttpStatus.SC_OK) || (httpEntity==null)) return null;
		    	String data = Helpers.Utils.toString(httpEntity.getContent());
		    	if (data==null) return ret;
		    	JSONObject js = new JSONObject(data);
				
		    	if (sg_provider==10) {
					// All three fields are required; getString throws when any is missing, and the
					// catch turns that into null.
					String username = js.getString("username");
					ret.put("email", js.getString("email"));
					ret.put("name", js.getString("name"));
					ret.put("nick", username);
			    	ret.put("webid", MessageFormat.format("http://graph.facebook.com/{0}#this", username));
		    	}
		    	else if (sg_provider==11) {
					String fname = js.getString("firstName");
					String lname = js.getString("lastName");
					String profURL = js.getString("publicProfileUrl");
					// The name is first and last joined by a space, for example "Ann Lee"; the
					// webid is the public profile URL plus "#this".
					ret.put("name", MessageFormat.format("{0} {1}", fname, lname));
			    	ret.put("webid", MessageFormat.format("{0}#this", profURL));
		    	}
		    	else if (sg_provider==12) {
		    		// The email sits under emails.preferred and is registered to obtain a webid,
		    		// since no profile URL is requested.
		    		acc_email = js.getJSONObject("emails").getString("preferred"); 
					String webid = Helpers.SignIn.registerEmail(acc_email);
					if (webid==null) {
						Helpers.Utils.showAlertThr(act, "Error", "Could not register email address."); 
						return null;
					} 
					ret.put("acc_email", acc_email);
					ret.put("email", acc_email);
					ret.put("name", js.getString("name"));
					ret.put("webid", webid);
		    	} 
		    	else if (sg_provider==14) {
		    		String email = null;
		    		// Top-level email and name are optional. When there is no top-level email,
		    		// both are taken from the nested "Profile" object instead. If PrimaryEmail is
		    		// found but Name is missing, the email is still set and the top-level name,
		    		// possibly null, is kept.
		    		if (js.has("email")) {
		    			email = js.getString("email");
		    		}
		    		String user_name = null;
		    		if (js.has("name")) {
		    			user_name = js.getString("name");
		    		}
		    		JSONObject profile = null;
		    		if (js.has("Profile")) {
		    			profile = js.getJSONObject("Profile");
		    		}
		    		// fall back to the nested "Profile" object when no top-level email is given
		    		if (profile!=null && email==null) {
		    			try {
		    				email = profile.getString("PrimaryEmail");
		    				user_name = profile.getString("Name");
		    			} catch (Exception e) {}
		    		}
		    		// Without any email the method returns null, and unlike the registration
		    		// failures no alert is shown.
		    		if (email==null) return null;
			    	String webid = Helpers.SignIn.registerEmail(email);
					if (webid==null) {
						Helpers.Utils.showAlertThr(act, "Error", "Could not register email address."); 
						return null;
					} 
					ret.put("acc_email", email);
					ret.put("email", email);
					ret.put("name", user_name);
					ret.put("webid", webid);
		    	}
		    	else if (sg_provider==15) {
					// The email is required, but display_name is optional, so "name" may map to
					// null; HashMap accepts null values.
					String email = null;
		    		if (js.has("email")) {
		    			email = js.getString("email");
		    		}
		    		String display_name = null;
		    		if (js.has("display_name")) {
		    			display_name = js.getString("display_name");
		    		}
		    		if (email==null) return null;
			    	String webid = Helpers.SignIn.registerEmail(email);
					if (webid==null) {
						Helpers.Utils.showAlertThr(act, "Error", "Could not register email address."); 
						return null;
					} 
					ret.put("acc_email", email);
					ret.put("email", email);
					ret.put("name", display_name);
					ret.put("webid", webid);
		    	}
		    	else if (sg_provider==13) {
		    		// The name is required. The webid comes from "link" plus "#this" when present,
		    		// and otherwise from registering the email, which may itself be null and is
		    		// stored as such.
		    		String email = null;
		    		if (js.has("email")) {
		    			email = js.getString("email");
		    		}
		    		ret.put("name", js.getString("name"));
		    		if (js.has("link")) {
				    	ret.put("webid", js.getString("link") + "#this");
		    		} else {
			    		String webid = Helpers.SignIn.registerEmail(email);
						if (webid==null) {
							Helpers.Utils.showAlertThr(act, "Error", "Could not register email address."); 
							return null;
						} 
			    		
						ret.put("webid", webid);
		    		}
					ret.put("acc_email", email);
					ret.put("email", email);
		    	}
		    	else if (sg_provider==17) {
		    		// Box's login is used as the email address, both for registration and in the
		    		// map; the name is required.
		    		String login = null;
		    		if (js.has("login")) login = js.getString("login");
		    		ret.put("name", js.getString("name"));
			    	String webid = Helpers.SignIn.registerEmail(login);
					if (webid==null) {
						Helpers.Utils.showAlertThr(act, "Error", "Could not register email address."); 
						return null;
					} 
					ret.put("acc_email", login);
		    		ret.put("email", login);
					ret.put("webid", webid);
		    	}
	    	}
	    	catch (Exception e) {
	    		ret = null;
	    	};
		}
		return ret;
	}
	
	/**
	 * Posts msg with the stored access token and returns -1 on a request failure or a rejected
	 * status. It returns 0 on success and also for any provider other than 9, 10 and 11, where
	 * nothing is sent.
	 */
	public int sendMessage(String msg) {
		HttpClient client;
		String url=null; 
		List<NameValuePair> postParams=new ArrayList<NameValuePair>();
		String post_string=null;
		
		switch (sg_provider) {
		case 9: // Twitter
			url = "https://api.twitter.com/1.1/statuses/update.json";
			break;
		case 10: // Facebook
			url = "https://graph.facebook.com/me/feed";
			postParams.add(new BasicNameValuePair("access_token", accessTokenKey));
			postParams.add(new BasicNameValuePair("message", msg));
			break;
		case 11: // LinkedIn
			url = MessageFormat.format("https://api.linkedin.com/v1/people/~/shares?oauth2_access_token={0}", accessTokenKey);
			// JSONObject.quote turns msg into a JSON string literal with its quotes escaped, so He
			// said "hi" becomes "He said \"hi\"". This keeps the hand-built share body valid JSON.
			post_string = String.format("{   \"visibility\": {  \"code\": \"anyone\" },  \"comment\": %s}", JSONObject.quote(msg));
			break;
		default: return 0;
		}
		
		if (sg_provider == 9) {
			// The form parameters map that fills the body is also handed to intercept together
			// with the request.
			OAuthFormParameters authorizer;
			OAuthHmacSigner signer = new OAuthHmacSigner();
		    signer.clientSharedSecret = secret;
		    signer.tokenSharedSecret = accessTokenSec;
			authorizer = new OAuthFormParameters();
			authorizer.consumerKey = key;
			authorizer.signer = signer;
			authorizer.token = accessTokenKey;
		    HttpTransport transport = new ApacheHttpTransport();
		    HttpRequestFactory requestFactory = transport.createRequestFactory();
		    HttpRequest request;
		    HttpResponse response;
		    GenericUrl call_url = new GenericUrl(url);
		    try {
		    	HttpContent content;
		    	Map<String, String> paramsMap = new HashMap<String, String>();
		    	paramsMap.put("status", msg);
		    	content = new UrlEncodedContent(paramsMap);
		    	request = requestFactory.buildPostRequest(call_url, content);
		    	authorizer.intercept(request, paramsMap);
		    	response = request.execute();
		    	response.setContentLoggingLimit(0);
		    	String data = Helpers.Utils.toString(response.getContent());
		    	// The new tweet's id_str is read from the JSON reply and then favorited with the
		    	// same signer. An exception at this later stage still returns -1, even though the
		    	// tweet was already posted.
		    	if (data !=null) {
		    		// mark the new tweet as a favorite
		    		JSONObject jsonObject = new JSONObject(data);
		    		String id_val=jsonObject.getString("id_str");
		    		GenericUrl favorite_url = new GenericUrl("https://api.twitter.com/1.1/favorites/create.json"); //twitter
		    	    paramsMap = new HashMap<String, String>();
		    	    paramsMap.put("id", id_val);
		    	    content = new UrlEncodedContent(paramsMap);
		    	    request = requestFactory.buildPostRequest(favorite_url, content);
		    	    authorizer.intercept(request, paramsMap);
			    	response = request.execute();
			    	response.setContentLoggingLimit(0);
		    	}
		    }
		    catch (Exception e) {
		    	return -1;
		    };
		} else if (sg_provider == 10) {
			client = Helpers.Utils.CreateHttpClient();
			HttpPost request = new HttpPost(url);
			try {
	    		request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));
			    //Execute and get the response.
			    org.apache.http.HttpResponse response = client.execute(request);
			    int rc = response.getStatusLine().getStatusCode();
			    // Only statuses up to 200 count as success; anything higher, such as a redirect,
			    // returns -1.
			    if (rc > HttpStatus.SC_OK) return -1;
			} catch (Exception e) {
				return -1;
			}
		} else if (sg_provider == 11) {
			client = Helpers.Utils.CreateHttpClient();
			HttpPost request = new HttpPost(url);
			try {
	    		request.setEntity(new Helpers.HttpStringEntity("application/json", post_string));
			    org.apache.http.HttpResponse response = client.execute(request);
			    int rc = response.getStatusLine().getStatusCode();
			    // LinkedIn may answer a created share with 201, so both 200 and 201 are accepted.
			    if (rc != HttpStatus.SC_OK && rc != HttpStatus.SC_CREATED) {
			    	return -1;
			    }
			} catch (Exception e) {
				return -1;
			}
		}
	    // Reached on success, and also for Twitter when the status response had no readable body.
	    return 0;
	}
}
