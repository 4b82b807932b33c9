/*
 * Provisions a personal identity card on a chosen storage back end: a cloud drive reached with an
 * OAuth token (types 2–5), or WebDAV and briefcase endpoints on one fixed host reached with a user
 * name and password or a session id (types 6–8). Most low-level calls switch on idp_type to build
 * the service's URL, method and body, send it with a fresh HTTP client, and reduce the reply to a
 * small string map, or null on failure. The public flow first resolves or creates the top-level
 * folder and the card folder (CheckDirExist, CreateDir), caching app_dir_id and dir_id.
 * PrepareEmptyFiles then uploads assets and placeholders to learn their public URLs, the Set…Data
 * methods fill in content, and UpdateFilesData overwrites the placeholders.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.cydalor.youid.Helpers.HttpByteArrayEntity;
import com.cydalor.youid.Helpers.HttpMKCOL;
import com.cydalor.youid.Helpers.HttpPROPFIND;
import com.cydalor.youid.Helpers.HttpPROPPATCH;
import com.cydalor.youid.Helpers.HttpStringEntity;
import com.cydalor.youid.Helpers.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Carries both configuration (provider type, credentials, token holder) and the state learned
 * while provisioning (folder handles, file descriptors with their URLs and ids), so one instance
 * has to drive a card through the whole sequence of calls.
 */
public class IdP_Prov implements Serializable {

	/**
	 * Name of the top-level folder that card folders go under for types 3–8; Dropbox's _CreateDir
	 * ignores the parent, so its card folders sit at the sandbox root.
	 */
	final private String APP_DIR = "YouID";

	// 2 Dropbox, 3 SkyDrive, 4 Google Drive, 5 Box., 6 MyOpenLink WebDAV, 7 Briefcase, 8 Var, 9 LDP
	public int idp_type;
	/**
	 * Label embedded in dir_name; a null label becomes an empty string there.
	 */
	public String pdp_name;
	/**
	 * Construction-time stamp in yyMMdd_HHmmss form (13 characters); it ends dir_name and begins
	 * the profile, certificate and key file names, so all files of one instance share one stamp.
	 */
	private String ts_pref;

	// for OAuth only - social network manager (key,sec)
	public OAuth_Social social;

	/**
	 * Account name: HTTP basic user for WebDAV (type 6), hashed together with pwd for briefcase
	 * type 7, and part of the home path DAV/home/<uid>.
	 */
	public String uid;
	public String pwd;
	/**
	 * Session id that type 8 briefcase calls send in place of user name and password hash.
	 */
	public String sid;

	/**
	 * Card folder handle whose form depends on the provider: a service folder id for types 3–5,
	 * the href from PROPFIND or the returned path for type 6, and app_dir_id/dir for 7 and 8.
	 * Dropbox leaves it null and addresses the folder by dir_name.
	 */
	private String dir_id;
	/**
	 * Google Drive only: cached webViewLink of the card folder; file links are this string with
	 * the file name appended.
	 */
	private String dir_url;
	/**
	 * Top-level folder handle: a service folder id for 3–5, or the path
	 * DAV/home/<uid>/Public/<APP_DIR> for 6–8; set by CheckDirExist, or lazily by CreateFile and
	 * UpdateFilesData.
	 */
	private String app_dir_id;

	/**
	 * Card folder name, IDcard_<pdp_name>_<ts_pref> by default; CreateDir replaces it with the
	 * name it is given.
	 */
	public String dir_name;
	public String pdp_url;
	public String pdp_mail;

	/**
	 * File descriptors; PrepareEmptyFiles, PrepareEmptyCACertFile, SetCertData and SetP12Data
	 * create them, and CreateFile writes the resulting public url and service id back into each
	 * one.
	 */
	public IdP_File prof;
	public IdP_File cert;
	public IdP_File pkcs12;
	public IdP_File ca_cert;
	public IdP_File pubkey;
	public IdP_File jsonld;
	public IdP_File jsonld_cert;
	public IdP_File jsonld_pkey;
	public IdP_File pem_cert;
	public IdP_File rdfa;
	public IdP_File rdfa_cert;
	public IdP_File rdfa_pkey;
	public IdP_File card;
	public IdP_File qr_card;
	public IdP_File qr_rdfa;
	public IdP_File photo;
	public IdP_File style;
	public IdP_File fnt1; // eot
	public IdP_File fnt2; // ttf
	public IdP_File fnt3; // woff
	public IdP_File logo;
	public IdP_File addrbook;
	public IdP_File lock_png;
	public IdP_File vcard;

	/**
	 * Leaves idp_type at 0 and ts_pref, dir_name and social null, so names built later from
	 * ts_pref or dir_name carry the text null.
	 */
	public IdP_Prov() {
	}

	/**
	 * Builds the token holder for the four OAuth types from the app key and secret; types 6–9 and
	 * any other value get no social object. Example: pdp_name home gives dir_name
	 * IDcard_home_<stamp>, and a null name gives IDcard__<stamp> with a doubled underscore.
	 */
	public IdP_Prov(int _idp_type, String _pdp_name, String app_key, String app_secret) {
		// provider codes: 15 Dropbox, 12 SkyDrive, 13 Google Drive, 17 Box.
		if (_idp_type == 2) {
			social = new OAuth_Social(app_key, app_secret, 15);
		} else if (_idp_type == 3) {
			social = new OAuth_Social(app_key, app_secret, 12);
		} else if (_idp_type == 4) {
			social = new OAuth_Social(app_key, app_secret, 13);
		} else if (_idp_type == 5) {
			social = new OAuth_Social(app_key, app_secret, 17);
		} 

		idp_type = _idp_type;
		pdp_name = _pdp_name;
		Date dt = new Date();
		// One Date is formatted once, so the stamp stored in ts_pref and the one inside dir_name
		// always agree.
		ts_pref = new SimpleDateFormat("yyMMdd_HHmmss").format(dt);
		dir_name = MessageFormat.format("IDcard_{0}_{1}", ((_pdp_name == null) ? "" : _pdp_name), ts_pref);
	}

	/**
	 * Derives idp_type from an existing token holder's provider code, the reverse of the mapping
	 * in the other constructor. A null holder gives type 1, and an unrecognised provider code
	 * gives type 0 with social left null, which makes GetProfDir return null.
	 */
	public IdP_Prov(OAuth_Social sg_obj, String _pdp_name) {
		if (sg_obj != null) {
			switch (sg_obj.sg_provider) {
				case 12: // SkyDrive
					idp_type = 3;
					social = sg_obj;
					break;

				case 15: // Dropbox
					idp_type = 2;
					social = sg_obj;
					break;

				case 13: // Google Drive
					idp_type = 4;
					social = sg_obj;
					break;

				case 17: // Box.
					idp_type = 5;
					social = sg_obj;
					break;

				default:
					idp_type = 0;
					break;
			}
		} else {
			idp_type = 1;
		}

		pdp_name = _pdp_name;
		Date dt = new Date();
		ts_pref = new SimpleDateFormat("yyMMdd_HHmmss").format(dt);
		dir_name = MessageFormat.format("IDcard_{0}_{1}", ((_pdp_name == null) ? "" : _pdp_name), ts_pref);
	}

	/**
	 * Short key per type, the inverse of GetIdP for types 2–9; types 0, 1 and unknown values give
	 * an empty string.
	 */
	public String GetId() {
		String id = "";

		switch (idp_type) {
			case 2:
				id = "dropbox";
				break;

			case 3:
				id = "skydrive";
				break;

			case 4:
				id = "gdrive";
				break;

			case 5:
				id = "box";
				break;

			case 6:
				id = "myopenlink_w";
				break;

			case 7:
				id = "myopenlink_b";
				break;

			case 8:
				id = "myopenlink_v";
				break;

			case 9:
				id = "myopenlink_l";
				break;
		}

		return id;
	}

	/**
	 * Maps a key back to a type by exact, case-sensitive comparison; anything unrecognised falls
	 * back to 1, and for_id must not be null because equals is called on it. Example: gdrive gives
	 * 4, while GDrive gives 1.
	 */
	public static int GetIdP(String for_id) {
		int id_type = 1;

		if (for_id.equals("myopenlink_w")) {
			id_type = 6;
		} else if (for_id.equals("myopenlink_b")) {
			id_type = 7;
		} else if (for_id.equals("myopenlink_v")) {
			id_type = 8;
		} else if (for_id.equals("myopenlink_l")) {
			id_type = 9;
		} else if (for_id.equals("dropbox")) {
			id_type = 2;
		} else if (for_id.equals("skydrive")) {
			id_type = 3;
		} else if (for_id.equals("gdrive")) {
			id_type = 4;
		} else if (for_id.equals("box")) {
			id_type = 5;
		} 

		return id_type;
	}

	/**
	 * The default branch, though listed first, is taken only when no case matches, so it covers 0,
	 * 1 and unknown types and prefers the token holder's name when one is set.
	 */
	public String GetIdP_Name() {
		String name = "";

		switch (idp_type) {
			default:
				name = (social != null) ? social.name : "MyOpenLink";
				break;

			case 2:
				name = "Dropbox";
				break;

			case 3:
				name = "SkyDrive";
				break;

			case 4:
				name = "Google Drive";
				break;

			case 5:
				name = "Box.";
				break;

			case 6:
				name = "MyOpenLink (WebDAV)";
				break;

			case 7:
				name = "MyOpenLink (Briefcase)";
				break;

			case 8:
				name = "MyOpenLink (Var)";
				break;

			case 9:
				name = "MyOpenLink (LDP)";
				break;
		}

		return name;
	}

	/**
	 * Returns <key>/<dir_name>, for example dropbox/IDcard_home_<stamp>, or null for types 0 and
	 * 1; a type outside 0–9 gets an empty key and so a leading slash.
	 */
	public String GetProfDir() {
		String prof_dir = GetId();

		if ((idp_type == 1) || (idp_type == 0)) {
			prof_dir = null;
		} else {
			prof_dir += "/" + dir_name;
		}

		return prof_dir;
	}

	/**
	 * Looks up one entry and reports it as a map, or null when the request throws, the status is
	 * not 200, the entry is absent or deleted, or the type has no lookup (0, 1, 6, 9). The meaning
	 * of path varies: a sandbox path for Dropbox, a child name matched in the listing of parent_id
	 * for SkyDrive and Box, a file id for Google Drive, a collection path for types 7 and 8. Keys
	 * returned: path, is_dir, rev; id, type; id and optional webViewLink; path or err.
	 */
	private HashMap<String, String> _Metadata(String path, String parent_id) {
		HashMap ret = null;

		if (path == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url = null;

		String auth_header = null;
		switch (idp_type) {
			case 2:
				// Dropbox paths are absolute under the sandbox root, so a relative name gets a
				// leading slash before encoding; list=false requests the entry without its
				// contents.
				if (!path.startsWith("/")) {
					path = "/" + path;
				}

				// file or dir metadata
				get_url = MessageFormat.format("https://api.dropbox.com/1/metadata/sandbox{0}?"
							+ "access_token={1}&list={2}",
							Utils.encodePath(path), social.accessTokenKey, "false");
				break;

			case 3:
				// With no parent the root's files are listed; otherwise parent_id is pasted in as
				// the URL path, so callers pass <folder id>/files to list a folder's children.
				if (parent_id == null) {
					get_url = MessageFormat.format("https://apis.live.net/v5.0/me/skydrive/files?access_token={0}", social.accessTokenKey);
				} else { // subdir folder
					get_url = MessageFormat.format("https://apis.live.net/v5.0/{0}?access_token={1}", parent_id, social.accessTokenKey);
				}
				break;

			case 4:
				// Here path is a Drive file id, not a name; only id, kind and webViewLink are
				// requested.
				get_url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}?fields=id%2Ckind%2CwebViewLink", path);
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 5:
				if (parent_id == null) {
					// Box folder 0 is the root; the folder reply embeds its child entries, which
					// are searched by name below.
					get_url = "https://api.box.com/2.0/folders/0";
				} else {
					get_url = "https://api.box.com/2.0/folders/" + parent_id;
				}
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 7:
				// Type 7 authenticates each request with uid and a hash of uid+pwd computed by
				// Utils.sha1; type 8 sends sid instead.
				String s_hash = Utils.sha1(uid + pwd);
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.info?path={1}&user_name={2}&password_hash={3}",
					"id.myopenlink.net", Utils.encodeStr(path), uid, s_hash);
				break;

			case 8:
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.info?path={1}&sid={2}",
					"id.myopenlink.net", Utils.encodeStr(path), sid);
				break;

			default:
				return ret;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();
		try {
			HttpGet httpget = new HttpGet(get_url);
			if (auth_header != null) {
				httpget.addHeader("Authorization", auth_header);
			}

			HttpResponse response = httpclient.execute(httpget);
			int rc = response.getStatusLine().getStatusCode();

			HttpEntity resEntity = response.getEntity();

			// Anything other than 200 with a body leaves ret null; exceptions from the network or
			// from JSON and XML parsing are swallowed at the end, so every failure reaches the
			// caller only as null.
			if ((rc == HttpStatus.SC_OK) && (resEntity != null)) {

				ret_tag = Utils.toString(resEntity.getContent());

				if (ret_tag != null) {
					// For the briefcase types a reply without item#path counts as failure and its
					// message is returned under err, which callers treat the same as not found.
					if ((idp_type == 7) || (idp_type == 8)) {
						Map<String, String> resultMap = Utils.Xml2Map(ret_tag);
						if (resultMap.containsKey("item#path")) {
							ret = Utils.CreateMap("path", resultMap.get("item#path"));
						} else {
							ret = Utils.CreateMap("err", resultMap.get("failed.message"));
						}
					} else {
						JSONObject js = new JSONObject(ret_tag);
						boolean _is_dir, _is_deleted;
						String _path, _rev;
						String _id, _type, _name;

						if (idp_type == 2) {
							_path = js.getString("path");
							_is_dir = js.getBoolean("is_dir");
							_rev = js.getString("rev");
							_is_deleted = js.has("is_deleted") ? js.getBoolean("is_deleted") : false;

							// A deleted Dropbox entry still returns metadata, so it is reported as
							// absent rather than found.
							if (_is_deleted) {
								return null;
							}

							ret = Utils.CreateMap("path", _path, "is_dir", (_is_dir ? "1" : "0"), "rev", _rev);
						} else if (idp_type == 3) {
							JSONArray lst = js.getJSONArray("data");

							JSONObject item;
							for (int i = 0; i < lst.length(); i++) {
								item = lst.getJSONObject(i);
								_id = item.getString("id");
								_type = item.getString("type");
								_name = item.getString("name");

								// Only an exact, case-sensitive name match counts; the first match
								// wins and later entries with the same name are ignored.
								if (_name.compareTo(path) == 0) {
									ret = Utils.CreateMap("id", _id, "type", _type);
									break;
								}
							}
						} else if (idp_type == 5) {
							// A Box reply without item_collection leaves ret null, which reads as
							// not found.
							if (js.has("item_collection")) {
								JSONObject item_js = js.getJSONObject("item_collection");
								JSONArray lst = item_js.getJSONArray("entries");

								JSONObject item;
								for (int i = 0; i < lst.length(); i++) {
									item = lst.getJSONObject(i);
									_id = item.getString("id");
									_type = item.getString("type");
									_name = item.getString("name");

									if (_name.compareTo(path) == 0) {
										ret = Utils.CreateMap("id", _id, "type", _type);
										break;
									}
								}
							}
						} else if (idp_type == 4) {
							_id = js.getString("id");
							String _link = (js.has("webViewLink")) ? js.getString("webViewLink") : null;

							ret = Utils.CreateMap("id", _id);
							if (_link != null) {
								ret.put("webViewLink", _link);
							}
						} 
					}
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Creates folder dir inside parent_id, with the root, the Drive alias root, or Box folder 0
	 * used when it is null, and returns its handle: path and rev for Dropbox, id and type for
	 * SkyDrive and Box, id for Google Drive, and for types 6–8 an id built as app_dir_id/dir. Null
	 * means failure.
	 */
	private HashMap<String, String> _CreateDir(String dir, String parent_id) {
		HashMap ret = null;

		if (dir == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url = null;
		String post_msg = null;
		String content_type = "application/x-www-form-urlencoded";

		String auth_header = null;
		switch (idp_type) {
			case 2:
				if (!dir.startsWith("/")) {
					dir = "/" + dir;
				}

				get_url = "https://api.dropbox.com/1/fileops/create_folder";

				post_msg = MessageFormat.format("access_token={0}&root=sandbox&path={1}",
							social.accessTokenKey,
							Utils.encodeStr(dir));
				break;

			case 3:
				if (parent_id == null) {
					get_url = "https://apis.live.net/v5.0/me/skydrive";
				} else {
					get_url = "https://apis.live.net/v5.0/" + parent_id;
				}

				// JSONObject.quote escapes and quotes the name, so a folder name containing a
				// quote still yields valid JSON.
				post_msg = String.format("{ \"name\": %s }", JSONObject.quote(dir));

				content_type = "application/json";
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 4:
				get_url = "https://www.googleapis.com/drive/v2/files?fields=id%2Ckind%2Clabels%2CmimeType%2Cproperties%2Cshared%2CwebViewLink";
				// Drive folders are ordinary files with the folder MIME type; the parent defaults
				// to the alias root.
				post_msg = String.format("{ \"title\": %s,\n \"parents\": [{\"id\": \"%s\"}], \n \"mimeType\": \"application/vnd.google-apps.folder\" }", JSONObject.quote(dir), (parent_id == null) ? "root" : parent_id);

				content_type = "application/json";
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 5:
				get_url = "https://api.box.com/2.0/folders";
				post_msg = String.format("{ \"name\": %s,\n \"parent\": {\"id\": \"%s\"} }", JSONObject.quote(dir), (parent_id == null) ? "0" : parent_id);

				content_type = "application/json";
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 6:
				// For WebDAV parent_id is a path, not an id; the collection URL is <parent>/<dir>
				// on the fixed host.
				String new_path = dir;
				if (parent_id != null) {
					new_path = MessageFormat.format("{0}/{1}", parent_id, dir);
				}

				get_url = MessageFormat.format("https://{0}/{1}", "id.myopenlink.net", Utils.encodePath(new_path));
				break;

			case 7:
				String perms = "110100100RM"; // owner is full access, public is read only
				new_path = dir;
				if (parent_id != null) {
					new_path = parent_id + "/" + dir;
				}

				String s_hash = Utils.sha1(uid + pwd);

				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.create?path={1}&permissions={2}&parents=all&"
						+ "user_name={3}&password_hash={4}",
					"id.myopenlink.net", Utils.encodeStr(new_path), perms, uid, s_hash);
				break;

			case 8:
				perms = "110100100RM"; // owner is full access, public is read only
				new_path = dir;
				if (parent_id != null) {
					new_path = parent_id + "/" + dir;
				}

				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.create?path={1}&permissions={2}&parents=all&sid={3}",
					"id.myopenlink.net", Utils.encodeStr(new_path), perms, sid);
				break;

			default:
				return ret;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();
		try {
			HttpResponse response;
			HttpEntity resEntity;

			// The method follows from what the switch filled in: a body means POST (types 2–5),
			// type 6 uses MKCOL with basic credentials, and the briefcase types send a GET whose
			// query string carries every parameter.
			if (post_msg != null) { // POST method
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				// post parameters
				HttpStringEntity entity = new HttpStringEntity(content_type, post_msg);
				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
			} else if (idp_type == 6) { // MKCOL method
				HttpMKCOL httpmkcol = new HttpMKCOL(get_url);

				httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(uid, pwd));

				response = httpclient.execute(httpmkcol);
			} else {
				HttpGet httpget = new HttpGet(get_url);

				if (auth_header != null) {
					httpget.addHeader("Authorization", auth_header);
				}

				response = httpclient.execute(httpget);
			}

			int rc = response.getStatusLine().getStatusCode();

			if (idp_type == 2) {
				if (rc == HttpStatus.SC_FORBIDDEN) { // treated as an already existing folder
					ret = Utils.CreateMap("path", dir);
					return ret;
				}
			}

			resEntity = response.getEntity();

			// Success needs 200 or 201 and a response body; for type 6 the body is not read and
			// the returned id is simply the path built from app_dir_id.
			if (((rc == HttpStatus.SC_OK) || (rc == HttpStatus.SC_CREATED)) && (resEntity != null)) {

				if (idp_type == 6) {
					String new_dir = MessageFormat.format("{0}/{1}", app_dir_id, dir);
					ret = Utils.CreateMap("id", new_dir);
					return ret;
				} else if ((idp_type == 7) || (idp_type == 8)) {
					// The briefcase reports success through a result.code element; its value is
					// not examined.
					Map<String, String> resultMap = Utils.Xml2Map(Utils.toString(resEntity.getContent()));
					if (resultMap.containsKey("result.code")) {
						ret = Utils.CreateMap("id", app_dir_id + "/" + dir);
						return ret;
					}
				} else {

					ret_tag = Utils.toString(resEntity.getContent());

					if (ret_tag != null) {
						String _path, _rev, _id, _type;

						JSONObject js = new JSONObject(ret_tag);
						if (idp_type == 2) {
							boolean _is_dir;

							_is_dir = js.getBoolean("is_dir");
							_path = js.has("path") ? js.getString("path") : null;
							_rev = js.getString("rev");

							// The Dropbox reply is accepted only when it describes a folder that
							// has a path.
							if (_is_dir && (_path != null)) {
								ret = Utils.CreateMap("path", _path, "rev", _rev);
							}
						} else if ((idp_type == 3) || (idp_type == 5)) {
							_id = js.has("id") ? js.getString("id") : null;
							if (_id != null) {
								_type = js.getString("type");

								ret = Utils.CreateMap("id", _id, "type", _type);
							}
						} else if (idp_type == 4) {
							_id = js.has("id") ? js.getString("id") : null;
							if (_id != null) {
								ret = Utils.CreateMap("id", _id);
							}
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Deletes a folder, addressed by path for Dropbox and 6–8 and by id for SkyDrive, Drive and
	 * Box. Drive folders go to the trash through a POST, and Box folders are deleted with
	 * recursive=true, so a non-empty card folder goes too. Returns null on failure, path and rev
	 * for Dropbox, or an empty map that only signals success.
	 */
	private HashMap<String, String> _Remove(String dir) {
		HashMap ret = null;

		if (dir == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url = null;
		String post_msg = null;

		String auth_header = null;
		switch (idp_type) {
			case 2:
				if (!dir.startsWith("/")) {
					dir = "/" + dir;
				}

				get_url = "https://api.dropbox.com/1/fileops/delete";
				post_msg = MessageFormat.format("access_token={0}&root=sandbox&path={1}",
							social.accessTokenKey,
							Utils.encodeStr(dir));
				break;

			case 3:
				get_url = MessageFormat.format("https://apis.live.net/v5.0/{0}?access_token={1}", dir, social.accessTokenKey);
				break;

			case 4:
				get_url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/trash", dir);
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 5:
				get_url = MessageFormat.format("https://api.box.com/2.0/folders/{0}?recursive=true", dir);
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 6:
				if (!dir.startsWith("/")) {
					dir = "/" + dir;
				}

				get_url = "https://" + "id.myopenlink.net" + Utils.encodePath(dir);
				break;

			case 7:
				String s_hash = Utils.sha1(uid + pwd);
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.delete?path={1}&user_name={2}&password_hash={3}",
					"id.myopenlink.net", Utils.encodeStr(dir), uid, s_hash);
				break;

			case 8:
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.collection.delete?path={1}&sid={2}",
					"id.myopenlink.net", Utils.encodeStr(dir), sid);
				break;

			default:
				return ret;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();
		try {
			HttpResponse response;
			HttpEntity resEntity;

			// Drive's trash call is a POST with no body, hence the separate type test next to
			// post_msg.
			if ((post_msg != null) || (idp_type == 4)) { // POST method
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				if (post_msg != null) {
					HttpStringEntity entity = new HttpStringEntity("application/x-www-form-urlencoded", post_msg);
					httppost.setEntity(entity);
				}

				response = httpclient.execute(httppost);
			} else if ((idp_type == 7) || (idp_type == 8)) {
				HttpGet httpget = new HttpGet(get_url);

				response = httpclient.execute(httpget);
			} else {
				HttpDelete httpdelete = new HttpDelete(get_url);

				if (auth_header != null) {
					httpdelete.addHeader("Authorization", auth_header);
				}

				if (idp_type == 6) {
					httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(uid, pwd));
				}

				response = httpclient.execute(httpdelete);
			}

			int rc = response.getStatusLine().getStatusCode();

			// Dropbox and the briefcase types accept only 200; the other types also accept 204 No
			// Content.
			if (rc != HttpStatus.SC_OK) {
				if ((idp_type == 2)
					|| (idp_type == 7)
					|| (idp_type == 8)
					) {
					return ret;
				}
			}

			if ((rc == HttpStatus.SC_OK) || (rc == HttpStatus.SC_NO_CONTENT)) {
				resEntity = response.getEntity();

				if (idp_type == 2) {
					ret_tag = Utils.toString(resEntity.getContent());

					if (ret_tag != null) {
						JSONObject js = new JSONObject(ret_tag);
						String _path = js.has("path") ? js.getString("path") : null;
						String _rev = js.getString("rev");
						boolean _is_deleted = js.has("is_deleted") ? js.getBoolean("is_deleted") : false;

						// Dropbox confirms deletion through is_deleted in the returned metadata;
						// without it the call counts as failed.
						if ((_path != null) && _is_deleted) {
							ret = Utils.CreateMap("path", _path, "rev", _rev);
						}
					}
				} else if ((idp_type == 7) || (idp_type == 8)) {
					Map<String, String> resultMap = Utils.Xml2Map(Utils.toString(resEntity.getContent()));
					if (resultMap.containsKey("result.code")) {
						ret = new HashMap<String, String>();
					}
				} else {
					ret = new HashMap<String, String>();
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * File counterpart of _Remove: fpath addresses Dropbox, WebDAV and briefcase files and fid the
	 * SkyDrive, Drive and Box ones, yet fpath must be non-null for every type because it guards
	 * entry. Drive files are deleted outright with DELETE rather than trashed. Return values
	 * follow _Remove.
	 */
	private HashMap<String, String> _RemoveFile(String fpath, String fid) {
		HashMap ret = null;

		if (fpath == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url = null;
		String post_msg = null;

		String auth_header = null;
		switch (idp_type) {
			case 2:
				if (!fpath.startsWith("/")) {
					fpath = "/" + fpath;
				}

				get_url = "https://api.dropbox.com/1/fileops/delete";
				post_msg = MessageFormat.format("access_token={0}&root=sandbox&path={1}",
							social.accessTokenKey,
							Utils.encodeStr(fpath));
				break;

			case 3:
				get_url = MessageFormat.format("https://apis.live.net/v5.0/{0}?access_token={1}", fid, social.accessTokenKey);
				break;

			case 4:
				get_url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}", fid);
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 5:
				get_url = MessageFormat.format("https://api.box.com/2.0/files/{0}", fid);
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 6:
				// Names from CreateFullFName carry no leading slash, so one is inserted between
				// the host and the path.
				get_url = "https://" + "id.myopenlink.net" + "/" + Utils.encodePath(fpath);
				break;

			case 7:
				String s_hash = Utils.sha1(uid + pwd);
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.resource.delete?path={1}&user_name={2}&password_hash={3}",
					"id.myopenlink.net", Utils.encodeStr(fpath), uid, s_hash);
				break;

			case 8:
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.resource.delete?path={1}&sid={2}",
					"id.myopenlink.net", Utils.encodeStr(fpath), sid);
				break;

			default:
				return ret;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();
		try {
			HttpResponse response;
			HttpEntity resEntity;

			if (post_msg != null) {// POST method
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				HttpStringEntity entity = new HttpStringEntity("application/x-www-form-urlencoded", post_msg);
				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
			} else if ((idp_type == 7) || (idp_type == 8)) {
				HttpGet httpget = new HttpGet(get_url);

				response = httpclient.execute(httpget);
			} else {
				HttpDelete httpdelete = new HttpDelete(get_url);

				if (auth_header != null) {
					httpdelete.addHeader("Authorization", auth_header);
				}

				if (idp_type == 6) {
					httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(uid, pwd));
				}

				response = httpclient.execute(httpdelete);
			}

			int rc = response.getStatusLine().getStatusCode();

			if (rc != HttpStatus.SC_OK) {
				if ((idp_type == 2)
					|| (idp_type == 7)
					|| (idp_type == 8)
					) {
					return ret;
				}
			}

			if ((rc == HttpStatus.SC_OK) || (rc == HttpStatus.SC_NO_CONTENT)) {
				resEntity = response.getEntity();

				if (idp_type == 2) {
					ret_tag = Utils.toString(resEntity.getContent());

					if (ret_tag != null) {
						JSONObject js = new JSONObject(ret_tag);
						String _path = js.has("path") ? js.getString("path") : null;
						String _rev = js.getString("rev");
						boolean _is_deleted = js.has("is_deleted") ? js.getBoolean("is_deleted") : false;

						if ((_path != null) && _is_deleted) {
							ret = Utils.CreateMap("path", _path, "rev", _rev);
						}
					}
				} else if ((idp_type == 7) || (idp_type == 8)) {
					Map<String, String> resultMap = Utils.Xml2Map(Utils.toString(resEntity.getContent()));
					if (resultMap.containsKey("result.code")) {
						ret = new HashMap<String, String>();
					}
				} else {
					ret = new HashMap<String, String>();
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	/**
	 * Uploads fdata as fname, or into fid where the service needs it, and returns path and rev for
	 * Dropbox, id for SkyDrive, Drive and Box, or url for types 6–8; null on any failure,
	 * exceptions included. share only selects the permission string sent by the briefcase types.
	 */
	private HashMap<String, String> PutFile(String fname, byte[] fdata, 
		String fid, Map<String, String> add, String content_type,
		boolean share) {

		HashMap ret = null;

		if (fname == null) {
			return ret;
		}

		String s_add = null;
		String ret_tag = null;
		String get_url = null;

		String perms;
		if (share) {
			perms = "110100100RM";	// read/share
		} else {
			perms = "110100000RM";	// read/group
		}

		String auth_header = null;
		switch (idp_type) {
			case 2:
				// When the caller passes a known revision, Dropbox gets parent_rev naming the
				// revision being replaced; without one the suffix is empty.
				if (add != null) {
					s_add = add.get("rev");
				}

				s_add = (s_add == null) ? "" : ("&parent_rev=" + s_add);
				get_url = MessageFormat.format("https://api-content.dropbox.com/1/files_put/sandbox/{0}?access_token={1}{2}",
							Utils.encodePath(fname), social.accessTokenKey, s_add);
				break;

			case 3:
				get_url = MessageFormat.format("https://apis.live.net/v5.0/{0}/files/{1}?access_token={2}",
							dir_id, Utils.encodeStr(fname), social.accessTokenKey);
				// Clearing content_type makes the PUT below send SkyDrive a plain ByteArrayEntity
				// without a Content-Type header.
				content_type = null;
				break;

			case 4:
				// Drive's media upload writes content into an existing file, so fid must already
				// come from _G_File_Insert.
				get_url = MessageFormat.format("https://www.googleapis.com/upload/drive/v2/files/{0}?uploadType=media&fields=id%2Ckind%2CmimeType%2Ctitle",
							Utils.encodeStr(fid));

				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 5:
				// Without fid Box creates a new file; with fid it uploads a new version of that
				// file.
				if (fid == null) {
					get_url = "https://upload.box.com/api/2.0/files/content";
				} else {
					get_url = MessageFormat.format("https://upload.box.com/api/2.0/files/{0}/content", fid);
				}
				auth_header = "Bearer " + social.accessTokenKey;
				break;

			case 6:
				get_url = "https://" + "id.myopenlink.net" + "/" + Utils.encodePath(fname);
				break;

			case 7:
				String s_hash = Utils.sha1(uid + pwd);
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.resource.store?path={1}&permissions={2}&type={3}&user_name={4}&password_hash={5}",
					"id.myopenlink.net", Utils.encodeStr(fname), perms, Utils.encodeStr(content_type), uid, s_hash);
				break;

			case 8:
				get_url = MessageFormat.format("https://{0}/ods/api/briefcase.resource.store?path={1}&permissions={2}&type={3}&sid={4}",
					"id.myopenlink.net", Utils.encodeStr(fname), perms, Utils.encodeStr(content_type), sid);
				break;

			default:
				return ret;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();

		try {
			HttpResponse response;
			HttpEntity resEntity;

			// PUT for SkyDrive, Drive and WebDAV; multipart POST for Box; a raw POST for Dropbox
			// and the briefcase types.
			if ((idp_type == 3) || (idp_type == 4) || (idp_type == 6)) { // PUT with binary data
				HttpPut httpput = new HttpPut(get_url);

				if (auth_header != null) {
					httpput.addHeader("Authorization", auth_header);
				}

				if (content_type != null) {
					httpput.addHeader("Content-Type", content_type);
				}

				if (idp_type == 6) {
					httpclient.getCredentialsProvider().setCredentials(
						new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
						new UsernamePasswordCredentials(uid, pwd));
				}

				// post parameters
				if (content_type != null) {
					HttpByteArrayEntity entity = new HttpByteArrayEntity(content_type, fdata);
					httpput.setEntity(entity);
				} else {
					ByteArrayEntity entity = new ByteArrayEntity(fdata);
					httpput.setEntity(entity);
				}

				response = httpclient.execute(httpput);
			} else if (idp_type == 5) { // upload
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				// Box reads the target folder from the parent_id part, so dir_id must be resolved
				// before any Box upload.
				reqEntity.addPart("parent_id", new StringBody(dir_id));
				reqEntity.addPart(fname, new ByteArrayBody(fdata, content_type, fname));

				httppost.setEntity(reqEntity);

				response = httpclient.execute(httppost);
			} else { // POST with binary data
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				// post parameters
				HttpByteArrayEntity entity = new HttpByteArrayEntity(content_type, fdata);
				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
			}

			int rc = response.getStatusLine().getStatusCode();

			if ((rc == HttpStatus.SC_OK) || (rc == HttpStatus.SC_CREATED)) {
				// WebDAV returns no usable body, so the request URL itself is reported as the
				// file's location.
				if (idp_type == 6) {
					ret = new HashMap<String, String>();
					ret.put("url", get_url);
				} else {
					String str_data = null;

					resEntity = response.getEntity();

					if (resEntity != null) {
						str_data = Utils.toString(resEntity.getContent());
					}

					ret_tag = str_data;

					if (ret_tag != null) {
						boolean _is_dir;
						String _path, _rev, _id;

						if ((idp_type == 7) || (idp_type == 8)) {
							Map<String, String> resultMap = Utils.Xml2Map(ret_tag);
							if (resultMap.containsKey("result.code")) {
								// The briefcase reply carries no location, so the link is rebuilt
								// as plain http from the host and fname.
								ret = Utils.CreateMap("url", "http://" + "id.myopenlink.net" + "/" + fname);
							}
						} else {
							JSONObject js = new JSONObject(ret_tag);

							if (idp_type == 2) {
								_is_dir = js.getBoolean("is_dir");
								_path = js.has("path") ? js.getString("path") : null;
								_rev = js.getString("rev");

								// Dropbox must report a file, not a folder, for the upload to
								// count.
								if (!_is_dir && (_path != null)) {
									ret = Utils.CreateMap("path", _path, "rev", _rev);
								}

							} else if ((idp_type == 3) || (idp_type == 4)) {
								_id = js.has("id") ? js.getString("id") : null;
								if (_id != null) {
									ret = Utils.CreateMap("id", _id);
								}

							} else if (idp_type == 5) {
								// Box wraps the uploaded file in an entries array; the id of its
								// first element is taken.
								if (js.has("entries")) {
									JSONArray lst = js.getJSONArray("entries");
									if (lst.length() > 0) {
										JSONObject item = lst.getJSONObject(0);
										_id = item.getString("id");
										ret = Utils.CreateMap("id", _id);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return ret;
	}

	/**
	 * Makes a stored file shareable and returns a string whose meaning varies: Dropbox's share
	 * URL, SkyDrive's read link, Box's download_url, but for Google Drive the id of the new
	 * anyone-can-read permission rather than a URL. Types other than 2–5 return null without a
	 * request.
	 */
	private String SharePath(String path) {
		String share_url = null;

		if (path == null) {
			return share_url;
		}

		String ret_tag = null;
		String get_url = null;
		String post_msg = null;
		String content_type = "application/x-www-form-urlencoded";

		String auth_header = null;
		switch (idp_type) {
			case 2:
				// short_url=false requests the full link rather than a shortened one; the token
				// travels in the form body.
				get_url = "https://api.dropbox.com/1/shares/sandbox/" + Utils.encodeStr(path);
				post_msg = MessageFormat.format("access_token={0}&short_url=false", social.accessTokenKey);
				break;

			case 3:
				get_url = MessageFormat.format("https://apis.live.net/v5.0/{0}/shared_read_link?access_token={1}", path, social.accessTokenKey);
				break;

			case 4:
				get_url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/permissions?fields=id%2Cname%2CselfLink%2CwithLink", path);
				post_msg = "{ \"role\": \"reader\",\n \"type\": \"anyone\", \n \"value\": \"\" }";

				auth_header = "Bearer " + social.accessTokenKey;
				content_type = "application/json";
				break;

			case 5:
				get_url = "https://api.box.com/2.0/files/" + path;
				post_msg = "{ \"shared_link\": { \"access\" : \"open\", \"permissions\":{\"can_download\":true}}}";

				auth_header = "Bearer " + social.accessTokenKey;
				content_type = "application/json";
				break;

			default:
				return share_url;
		}

		DefaultHttpClient httpclient = Utils.CreateHttpClient();
		try {
			HttpResponse response;
			HttpEntity resEntity;

			// Box sets the link by PUT on the file, Dropbox and Drive create it by POST, and
			// SkyDrive reads it by GET.
			if (idp_type == 5) { // PUT with JSON body
				HttpPut httpput = new HttpPut(get_url);

				if (auth_header != null) {
					httpput.addHeader("Authorization", auth_header);
				}

				// post parameters
				HttpStringEntity entity = new HttpStringEntity(content_type, post_msg);
				httpput.setEntity(entity);

				response = httpclient.execute(httpput);
			} else if ((idp_type != 2) && (idp_type != 4)) { // GET method
				HttpGet httpget = new HttpGet(get_url);

				if (auth_header != null) {
					httpget.addHeader("Authorization", auth_header);
				}

				response = httpclient.execute(httpget);
			} else { // POST method
				HttpPost httppost = new HttpPost(get_url);

				if (auth_header != null) {
					httppost.addHeader("Authorization", auth_header);
				}

				// post parameters
				HttpStringEntity entity = new HttpStringEntity(content_type, post_msg);
				httppost.setEntity(entity);

				response = httpclient.execute(httppost);
			}

			int rc = response.getStatusLine().getStatusCode();

			// Only 200 counts; any other status, or a reply lacking the expected field, gives
			// null.
			if (rc == HttpStatus.SC_OK) {
				resEntity = response.getEntity();

				ret_tag = Utils.toString(resEntity.getContent());

				if (ret_tag != null) {
					JSONObject js = new JSONObject(ret_tag);
					if (js != null) {
						if (idp_type == 2) {
							if (js.has("url")) {
								share_url = js.getString("url");
							}
						} else if (idp_type == 3) {
							if (js.has("link")) {
								share_url = js.getString("link");
							}
						} else if (idp_type == 4) {
							if (js.has("id")) {
								share_url = js.getString("id");
							}
						} else if (idp_type == 5) {
							if (js.has("shared_link")) {
								JSONObject link_js = js.getJSONObject("shared_link");
								if (link_js.has("download_url")) {
									share_url = link_js.getString("download_url");
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return share_url;
	}

	/**
	 * Queries a WebDAV resource on host; only type 6 sends a request. Returns an err map for 401,
	 * null for 404, other statuses or exceptions, and an href map when the 207 multistatus reply
	 * reports a status containing 200 OK.
	 */
	private HashMap<String, String> WebDAV_PROPFIND(String path, String host, int depth) {
		HashMap ret = null;

		if (path == null) {
			return ret;
		}

		String ret_tag = null;
		String post_msg;

		String depthHeader;
		// Depth maps as 0 or less to 0, 1 to 1, and anything larger to infinity, so a depth of 2
		// already asks for the whole subtree.
		if (depth <= 0) {
			depthHeader = "0";
		} else if (depth == 1) {
			depthHeader = "1";
		} else {
			depthHeader = "infinity";
		}

		String content_type = "text/xml";
		post_msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propfind xmlns:D=\"DAV:\"><D:allprop/></D:propfind>";

		switch (idp_type) {
			case 6:
				String get_url = "https://" + host + "/" + Utils.encodePath(path);

				DefaultHttpClient httpclient = Utils.CreateHttpClient();
				try {
					HttpPROPFIND httpfind = new HttpPROPFIND(get_url);

					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
							new UsernamePasswordCredentials(uid, pwd));

					httpfind.addHeader("Depth", depthHeader);

					HttpStringEntity entity = new HttpStringEntity(content_type, post_msg);
					httpfind.setEntity(entity);

					HttpResponse response = httpclient.execute(httpfind);

					int rc = response.getStatusLine().getStatusCode();

					// Keeping 401 apart from 404 lets callers tell bad credentials from a missing
					// path; CheckCredentials treats both as failure, CheckDirExist sees only the
					// null from 404.
					if (rc == HttpStatus.SC_UNAUTHORIZED) {
						ret = Utils.CreateMap("err", "Unauthorized");
						return ret;
					} else if (rc == HttpStatus.SC_NOT_FOUND) {
						return ret;
					}

					if (rc == HttpStatus.SC_MULTI_STATUS) {
						HttpEntity resEntity = response.getEntity();

						ret_tag = Utils.toString(resEntity.getContent());

						if (ret_tag != null) {
							String _path;
							String _status;

							Map<String, String> resultMap = Utils.Xml2Map(ret_tag);
							if (resultMap.containsKey("multistatus.response.href")) {
								_path = resultMap.get("multistatus.response.href");
								_status = resultMap.get("multistatus.response.propstat.status");
								if ((_status != null) && _status.contains("200 OK")) {
									ret = Utils.CreateMap("href", _path);
								}
							}
						}
					}
				} catch (Exception e) {
				}
				break;
		}

		return ret;
	}

	/**
	 * Sets the virtpermissions property of a WebDAV resource to the same permission string the
	 * briefcase types send for shared items; success is a 207 reply whose status contains 200 OK
	 * and is signalled by an empty map, anything else by null.
	 */
	private HashMap<String, String> WebDAV_PROPPATCH(String path, String host) {
		HashMap ret = null;

		if (path == null) {
			return ret;
		}

		String ret_tag = null;

		String content_type = "text/xml";
		String post_msg = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><D:propertyupdate xmlns:D=\"DAV:\"><D:set><D:prop><virtpermissions xmlns=\"http://www.cydalor.com/virtuoso/webdav/1.0/\">110100100RM</virtpermissions></D:prop></D:set></D:propertyupdate>";

		switch (idp_type) {
			case 6:
				String get_url = "https://" + host + "/" + Utils.encodePath(path);

				DefaultHttpClient httpclient = Utils.CreateHttpClient();
				try {
					HttpPROPPATCH httppatch = new HttpPROPPATCH(get_url);

					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
							new UsernamePasswordCredentials(uid, pwd));

					HttpStringEntity entity = new HttpStringEntity(content_type, post_msg);
					httppatch.setEntity(entity);

					HttpResponse response = httpclient.execute(httppatch);

					int rc = response.getStatusLine().getStatusCode();

					if (rc == HttpStatus.SC_NOT_FOUND) {
						return ret;
					}

					if (rc == HttpStatus.SC_MULTI_STATUS) {
						HttpEntity resEntity = response.getEntity();

						ret_tag = Utils.toString(resEntity.getContent());

						if (ret_tag != null) {
							String _path;
							String _status;

							Map<String, String> resultMap = Utils.Xml2Map(ret_tag);
							if (resultMap.containsKey("multistatus.response.propstat.status")) {
								_path = resultMap.get("multistatus.response.href");
								_status = resultMap.get("multistatus.response.propstat.status");
								if (_status.contains("200 OK")) {
									ret = new HashMap<String, String>();
								}
							}
						}
					}
				} catch (Exception e) {
				}
				break;
		}

		return ret;
	}

	/**
	 * Creates a WebDAV collection: 0 on 201, -2 on 401, and -1 for any other status, an exception,
	 * a null path or a type other than 6.
	 */
	private int WebDAV_MKCOL(String path, String host) {
		int rez = -1;

		if (path == null) {
			return rez;
		}

		switch (idp_type) {
			case 6:
				String get_url = "https://" + host + "/" + Utils.encodePath(path);

				DefaultHttpClient httpclient = Utils.CreateHttpClient();
				try {
					HttpMKCOL httpmkcol = new HttpMKCOL(get_url);

					httpclient.getCredentialsProvider().setCredentials(
							new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
							new UsernamePasswordCredentials(uid, pwd));

					HttpResponse response = httpclient.execute(httpmkcol);

					int rc = response.getStatusLine().getStatusCode();
					if (rc == HttpStatus.SC_UNAUTHORIZED) {
						return -2;
					}

					if (rc == HttpStatus.SC_CREATED) {
						rez = 0;
					}
				} catch (Exception e) {
				}
				break;
		}

		return rez;
	}

	/**
	 * Finds a folder named dir directly under parent_id, the Drive root when null, that is not
	 * trashed, and returns the id of the first listed match; an empty result, a non-200 status or
	 * an exception gives null.
	 */
	private HashMap<String, String> _G_Children(String dir, String parent_id) {
		HashMap ret = null;

		if (dir == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url;

		// Doubled percent signs survive String.format as single ones, so %%3D reaches the server
		// as %3D, the encoded equals sign of the query.
		get_url = String.format("https://www.googleapis.com/drive/v2/files/%s/children?maxResults=1000&q=title%%3D'%s'+and+trashed%%3Dfalse+and+mimeType%%3D'application%%2Fvnd.google-apps.folder'+&fields=items%%2Ckind%%2CnextLink", (parent_id == null) ? "root" : parent_id, Utils.encodeStr(dir));

		String auth_header = "Bearer " + social.accessTokenKey;

		DefaultHttpClient httpclient = Utils.CreateHttpClient();

		try {
			HttpResponse response;
			HttpEntity resEntity;

			HttpGet httpget = new HttpGet(get_url);

			if (auth_header != null) {
				httpget.addHeader("Authorization", auth_header);
			}

			response = httpclient.execute(httpget);

			int rc = response.getStatusLine().getStatusCode();

			if (rc == HttpStatus.SC_OK) {
				resEntity = response.getEntity();

				ret_tag = Utils.toString(resEntity.getContent());

				if (ret_tag != null) {
					String _id;
					JSONObject js = new JSONObject(ret_tag);

					JSONArray lst = js.getJSONArray("items");

					JSONObject item;
					for (int i = 0; i < lst.length(); i++) {
						item = lst.getJSONObject(i);
						if (item.has("id")) {
							_id = item.getString("id");
							ret = Utils.CreateMap("id", _id);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return ret;
	}

	/**
	 * Creates an empty Drive file entry with title, MIME type and parent, root when null, and
	 * returns its id for PutFile to fill through a media upload; only 200 counts as success.
	 */
	private HashMap<String, String> _G_File_Insert(String fname, String parent_id, String content_type) {
		HashMap ret = null;

		if (fname == null) {
			return ret;
		}

		String ret_tag = null;
		String get_url;
		String post_msg;
		String json_type = "application/json";

		get_url = "https://www.googleapis.com/drive/v2/files?fields=id%2Ckind%2CmimeType%2Ctitle";
		post_msg = String.format("{ \"title\": \"%s\",\n \"mimeType\": \"%s\",\n \"parents\": [{\"id\": \"%s\"}] }", fname, content_type, (parent_id == null) ? "root" : parent_id);
		String auth_header = "Bearer " + social.accessTokenKey;

		DefaultHttpClient httpclient = Utils.CreateHttpClient();

		try {
			HttpResponse response;
			HttpEntity resEntity;

			HttpPost httppost = new HttpPost(get_url);

			if (auth_header != null) {
				httppost.addHeader("Authorization", auth_header);
			}

			// post parameters
			HttpStringEntity entity = new HttpStringEntity(json_type, post_msg);
			httppost.setEntity(entity);

			response = httpclient.execute(httppost);

			int rc = response.getStatusLine().getStatusCode();

			if (rc == HttpStatus.SC_OK) {
				resEntity = response.getEntity();

				ret_tag = Utils.toString(resEntity.getContent());

				if (ret_tag != null) {
					String _id;
					JSONObject js = new JSONObject(ret_tag);

					if (js.has("id")) {
						_id = js.getString("id");
						ret = Utils.CreateMap("id", _id);
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return ret;
	}

	/**
	 * Removes one permission from a Drive file: 0 on 200 or 204, -1 otherwise; fname is only
	 * checked for null and does not enter the request.
	 */
	private int _G_Del_File_Perm(String fname, String fid, String permId) {
		int rez = -1;

		if ((fname == null) || (fid == null) || (permId == null)) {
			return rez;
		}

		String get_url = MessageFormat.format("https://www.googleapis.com/drive/v2/files/{0}/permissions/{1}", fid, permId);
		String auth_header = "Bearer " + social.accessTokenKey;

		DefaultHttpClient httpclient = Utils.CreateHttpClient();

		try {
			HttpResponse response;

			HttpDelete httpdelete = new HttpDelete(get_url);

			if (auth_header != null) {
				httpdelete.addHeader("Authorization", auth_header);
			}

			response = httpclient.execute(httpdelete);

			int rc = response.getStatusLine().getStatusCode();

			if ((rc == HttpStatus.SC_OK) || (rc == HttpStatus.SC_NO_CONTENT)) {
				rez = 0;
			}
		} catch (Exception e) {
		}

		return rez;
	}

	/**
	 * Tries CreateFile up to three times with no delay, stopping at the first non-null result;
	 * null means every attempt failed.
	 */
	private HashMap<String, String> CreateFileR(IdP_File f, String fdata) {
		HashMap ret = null;

		for (int i = 0; i < 3; i++) {
			ret = CreateFile(f, fdata);
			if (ret != null) {
				break;
			}
		}

		return ret;
	}

	private HashMap<String, String> CreateFileR(IdP_File f, byte[] fdata) {
		HashMap ret = null;

		for (int i = 0; i < 3; i++) {
			ret = CreateFile(f, fdata);
			if (ret != null) {
				break;
			}
		}

		return ret;
	}

	/**
	 * A null string makes getBytes throw, which is swallowed, so data stays null and the
	 * three-argument overload falls back to f.data.
	 */
	private HashMap<String, String> CreateFile(IdP_File f, String fdata) {
		byte[] data = null;
		try {
			data = fdata.getBytes("UTF-8");
		} catch (Exception e) {
		}

		return CreateFile(f, data, true);
	}

	private HashMap<String, String> CreateFile(IdP_File f, byte[] fdata) {
		return CreateFile(f, fdata, true);
	}

	/**
	 * Uploads a new file and, when share is set, obtains its public link. Content comes from
	 * fdata, else from f.data as UTF-8; with neither it returns null. SkyDrive, Box and Drive
	 * folder ids are resolved on first use and cached. On success f.url receives the link, null
	 * when not shared, and f.fid the service id, null for Dropbox and types 6–8.
	 */
	private HashMap<String, String> CreateFile(IdP_File f, byte[] fdata, boolean share) {
		HashMap ret = null;
		String _link = null;

		String path = f.fname;

		if (fdata == null) {
			try {
				if (f.data != null) {
					fdata = f.data.getBytes("UTF-8");
				}
			} catch (Exception e) {
			}
		}

		if (fdata == null) {
			return ret;
		}

		// SkyDrive and Box files are placed by folder id, so both ids must be known; if either
		// lookup fails nothing is uploaded.
		if ((idp_type == 3) || (idp_type == 5)) {
			if (app_dir_id == null) { // look up app main folder
				HashMap rc = _Metadata(APP_DIR, null);
				if (rc != null) {
					app_dir_id = (String) rc.get("id");
				}
			}

			if (dir_id == null) { // look up user folder
				String dir_path = app_dir_id;
				if (idp_type == 3) {
					dir_path += "/files"; // SkyDrive lists folder content under /files
				}

				HashMap rc = _Metadata(dir_name, dir_path);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			}

			if ((app_dir_id == null) || (dir_id == null)) {
				return ret;
			}
		} else if (idp_type == 4) {
			if (app_dir_id == null) { // look up app main folder
				HashMap rc = _G_Children(APP_DIR, null);
				if (rc != null) {
					app_dir_id = (String) rc.get("id");
				}
			}

			if (dir_id == null) { // look up user folder
				String dir_path = app_dir_id;

				HashMap rc = _G_Children(dir_name, dir_path);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			}

			if ((app_dir_id == null) || (dir_id == null)) {
				return ret;
			}
		}

		String path2 = null;
		String _id = null;

		// Drive's media upload needs an existing file, so the entry is created first and its id
		// stored in f.fid for PutFile to write into.
		if (idp_type == 4) { // preallocate object for GDrive
			HashMap rc = _G_File_Insert(f.fname, dir_id, f.content_type);
			if (rc == null) {
				return ret;
			}

			_id = (String) rc.get("id");
			f.fid = _id;
		}

		HashMap rc = PutFile(f.fname, fdata, f.fid, null, f.content_type, share);
		if (rc != null) {
			if ((idp_type == 7) || (idp_type == 8)) {
				_link = (String) rc.get("url");
				_link = _link.replaceAll("DAV/home", "public_home");
				ret = Utils.CreateMap("path", path, "link", _link);
			} else if (idp_type == 6) {
				_link = (String) rc.get("url");
				_link = _link.replaceAll("DAV/home", "public_home");

				ret = Utils.CreateMap("path", path, "link", _link);

				// If PROPPATCH fails the whole call reports failure, although the uploaded file
				// stays on the server.
				if (share) { // make PROPPATCH request to change permissions
					rc = WebDAV_PROPPATCH(f.fname, "id.myopenlink.net");
					if (rc == null) {
						ret = null;
					}
				}
			} else if (idp_type == 2) {
				path2 = (String) rc.get("path");
				// The Dropbox link is requested for the path the server returned, not for f.fname;
				// a null link fails the call.
				if (share) {
					_link = SharePath(path2);
					if (_link != null) {
						_link = _link.replaceAll("www.dropbox.com", "dl.dropboxusercontent.com"); // direct download link
						ret = Utils.CreateMap("path", path2, "link", _link);
					}
				} else {
					ret = Utils.CreateMap("path", path2);
				}
			} else if (idp_type == 4) {
				_id = (String) rc.get("id");
				if (share) {
					// Drive links are not fetched per file: the card folder's webViewLink is read
					// once, cached in dir_url, and the file name appended. If that lookup fails
					// the link stays null but the call still succeeds.
					if (dir_url == null) {
						rc = _Metadata(dir_id, null);
						if (rc != null) {
							dir_url = (String) rc.get("webViewLink");
							_link = dir_url + f.fname;
						}
					} else {
						_link = dir_url + f.fname;
					}
					ret = Utils.CreateMap("path", path, "link", _link, "id", _id);
				} else {
					ret = Utils.CreateMap("path", path, "id", _id);
				}
			} else {
				_id = (String) rc.get("id");
				if (share) {
					_link = SharePath(_id);
					if (_link != null) {
						// SkyDrive's read link is rewritten from /redir to /download; for SkyDrive
						// or Box a null share result fails the whole call.
						if (idp_type == 3) {
							_link = _link.replaceAll("/redir", "/download"); // particular for SkyDrive
							ret = Utils.CreateMap("path", path, "link", _link, "id", _id);
						} else if (idp_type == 5) {
							ret = Utils.CreateMap("path", path, "link", _link, "id", _id);
						}
					}
				} else {
					ret = Utils.CreateMap("path", path, "id", _id);
				}
			}
		}

		// f.fid is overwritten even when the result has no id, leaving it null for Dropbox and
		// types 6–8; for Drive f.fname is rewritten from the path key, which holds the name it had
		// on entry.
		if (ret != null) {
			f.url = (String) ret.get("link");
			f.fid = (String) ret.get("id");
			if (idp_type == 4) {
				f.fname = (String) ret.get("path");
			}
		}

		return ret;
	}

	private HashMap<String, String> CreateEmptyFile(IdP_File f) {
		return CreateEmptyFile(f, true);
	}

	/**
	 * Uploads a single space as placeholder content so the file exists and has its link before its
	 * real content is known; UpdateFile later replaces it in place.
	 */
	private HashMap<String, String> CreateEmptyFile(IdP_File f, boolean share) {
		HashMap ret = null;
		try {
			ret = CreateFile(f, " ".getBytes("UTF-8"), share);
		} catch (Exception e) {
		}

		return ret;
	}

	private HashMap<String, String> UpdateFile(IdP_File f, byte[] fdata) {
		return UpdateFile(f, fdata, true);
	}

	/**
	 * Overwrites an existing file with fdata or, when null, with f.data as UTF-8; no content gives
	 * null. Types 3–8 upload directly with f.fid (Drive writes into it, Box adds a version), and
	 * WebDAV then re-applies the public permission. Any other type, Dropbox included, first reads
	 * the current rev and uploads with it as parent_rev, failing if that lookup fails.
	 */
	private HashMap<String, String> UpdateFile(IdP_File f, byte[] fdata, boolean share) {
		HashMap ret = null;

		try {
			if ((fdata == null) && (f.data != null)) {
				fdata = f.data.getBytes("UTF-8");
			}

			if (fdata == null) {
				return ret;
			}

			if ((idp_type == 3) || (idp_type == 5)
				|| (idp_type == 4) || (idp_type == 6)
				|| (idp_type == 7) || (idp_type == 8)
				) {
				ret = PutFile(f.fname, fdata, f.fid, null, f.content_type, share);
				if ((ret != null) && (idp_type == 6)) {
					HashMap rc = WebDAV_PROPPATCH(f.fname, "id.myopenlink.net");
					if (rc == null) {
						return null;
					}
				}
			} else {
				HashMap rc = _Metadata(f.fname, null);
				if (rc != null) {
					String _rev = (String) rc.get("rev");
					if (_rev != null) {
						Map<String, String> add = Utils.CreateMap("rev", _rev);
						ret = PutFile(f.fname, fdata, f.fid, add, f.content_type, share);
					}
				}
			}
		} catch (Exception e) {
		}

		return ret;
	}

	private HashMap<String, String> UpdateFile(IdP_File f) {
		return UpdateFile(f, null);
	}

	/**
	 * Up to three UpdateFile attempts using the descriptor's own data; null means every attempt
	 * failed.
	 */
	private HashMap<String, String> UpdateFileR(IdP_File f) {
		HashMap ret = null;

		for (int i = 0; i < 3; i++) {
			ret = UpdateFile(f, null);
			if (ret != null) {
				break;
			}
		}

		return ret;
	}

	/**
	 * Reports whether card folder dir exists and, as a side effect, sets app_dir_id and, when
	 * found, dir_id, which CreateDir, CreateFullFName and uploads read later. A missing top-level
	 * folder is created on the way: types 6–8 then return false at once without checking dir,
	 * while SkyDrive, Box and Drive go on to look dir up. Dropbox and any other type look dir up
	 * from the root.
	 */
	public boolean CheckDirExist(String dir) {
		HashMap rc;

		if (idp_type == 6) {
			// Example: uid u gives DAV/home/u/Public/<APP_DIR>; depth 0 asks about the collection
			// itself only.
			app_dir_id = MessageFormat.format("DAV/home/{0}/Public/{1}", uid, APP_DIR);

			rc = WebDAV_PROPFIND(app_dir_id, "id.myopenlink.net", 0);
			if (rc == null) { // no dir yet
				_CreateDir(app_dir_id, null);
				// The new top-level collection is made public right away; the results of both
				// calls are ignored.
				WebDAV_PROPPATCH(app_dir_id, "id.myopenlink.net");
				return false;
			}

			String dir_path = app_dir_id;

			dir_path = MessageFormat.format("{0}/{1}", dir_path, dir);
			rc = WebDAV_PROPFIND(dir_path, "id.myopenlink.net", 0);
			if (rc != null) {
				// dir_id keeps the href string exactly as the server reported it.
				dir_id = (String) rc.get("href");
			}
		} else if ((idp_type == 7) || (idp_type == 8)) {
			app_dir_id = MessageFormat.format("DAV/home/{0}/Public/{1}", uid, APP_DIR);

			String dir_path = app_dir_id;
			rc = _Metadata(dir_path, null);
			// An err entry from the briefcase means the collection is missing, the same as null.
			if ((rc == null) || ((rc != null) && (rc.containsKey("err")))) { // no dir yet
				_CreateDir(app_dir_id, null);
				return false;
			}

			// dir_id is set to the expected path before the check, so it holds that path even when
			// the folder turns out to be missing.
			dir_id = MessageFormat.format("{0}/{1}", app_dir_id, dir);
			rc = _Metadata(dir_id, null);
			if ((rc != null) && (rc.containsKey("err"))) { // no dir yet
				rc = null;
			}
		} else {
			if ((idp_type == 3) || (idp_type == 5)) {
				rc = _Metadata(APP_DIR, null);
				// If creating the top-level folder also fails, app_dir_id stays null before the
				// lookup of dir.
				if (rc == null) { // probably no such dir yet
					rc = _CreateDir(APP_DIR, null);
					if (rc != null) {
						app_dir_id = (String) rc.get("id");
					}
				} else {
					app_dir_id = (String) rc.get("id");
				}

				String dir_path = app_dir_id;
				if (idp_type == 3) {
					dir_path += "/files"; // SkyDrive lists folder content under /files
				}

				rc = _Metadata(dir, dir_path);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			} else if (idp_type == 4) {
				rc = _G_Children(APP_DIR, null);
				if (rc == null) { // probably no such dir yet
					rc = _CreateDir(APP_DIR, null);
					if (rc != null) {
						app_dir_id = (String) rc.get("id");
					}
				} else {
					app_dir_id = (String) rc.get("id");
				}

				rc = _G_Children(dir, app_dir_id);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			} else {
				rc = _Metadata(dir, null);
			}
		}

		return (rc != null);
	}

	/**
	 * Creates card folder dir under app_dir_id, first deleting the old one when recreate is set
	 * (by name for Dropbox, by dir_id elsewhere), with the removal's result ignored. On success
	 * dir_name becomes dir and dir_id the returned id, null for Dropbox whose result carries a
	 * path. Drive folders are then shared to anyone and WebDAV ones made public; a failure there
	 * returns -1 though the folder exists.
	 */
	public int CreateDir(String dir, boolean recreate) {
		if (recreate) {
			if (idp_type == 2) {
				_Remove(dir);
			} else {
				_Remove(dir_id);
			}
		}

		HashMap rc = _CreateDir(dir, app_dir_id);
		if (rc != null) {
			dir_name = dir;
			dir_id = (String) rc.get("id");

			if (idp_type == 4) {
				String _perm_id = SharePath(dir_id);
				if (_perm_id == null) {
					return -1;
				}
			} else if (idp_type == 6) { // make PROPPATCH request to change permissions
				rc = WebDAV_PROPPATCH(dir_id, "id.myopenlink.net");
				if (rc == null) {
					return -1;
				}
			}

			return 0;
		}

		return -1;
	}

	/**
	 * Deletes the card folder by dir_name for Dropbox and by dir_id otherwise; only dir_name is
	 * checked, so a null dir_id makes _Remove return null without a request.
	 */
	public void RemoveDir() {
		if (dir_name != null) {
			if (idp_type == 2) {
				_Remove(dir_name);
			} else {
				_Remove(dir_id);
			}
		}
	}

	/**
	 * Builds the stored name. With dir_name IDcard_h_S, types 6–8 give
	 * DAV/home/u/Public/<APP_DIR>/IDcard_h_S/index.html, Dropbox and other types
	 * IDcard_h_S/index.html, while SkyDrive, Drive and Box keep index.html because the folder is
	 * addressed by dir_id. For 6–8 app_dir_id must be set first, or the text null starts the name.
	 */
	private String CreateFullFName(String fname) {
		if ((idp_type == 6) || (idp_type == 7) 
			|| (idp_type == 8)
			) {
			fname = app_dir_id + "/" + dir_name + "/" + fname;
		} else if (idp_type == 2) {
			fname = dir_name + "/" + fname;
		} else if ((idp_type == 3) || (idp_type == 4) 
			|| (idp_type == 5)) {
			// bare file name, the folder is addressed by its id
		} else {
			fname = dir_name + "/" + fname;
		}

		return fname;
	}

	/**
	 * Creates every file descriptor, uploads the static assets and a placeholder for each
	 * generated file, and returns 0, or -1 at the first failed upload, leaving earlier uploads on
	 * the server. Order matters: fonts precede the style sheet, whose template receives their
	 * URLs, and the empty card and RDFa pages precede the QR codes that encode their links. The
	 * card folder must already be resolved.
	 */
	public int PrepareEmptyFiles(Context ctx) {
		// WebDAV stores the three Turtle documents as .txt with text/plain; every other type uses
		// .ttl and text/turtle.
		if (idp_type == 6) {
			prof = new IdP_File(CreateFullFName(ts_pref + "_profile.txt"), "text/plain");
			cert = new IdP_File(CreateFullFName(ts_pref + "_certificate.txt"), "text/plain");
			pubkey = new IdP_File(CreateFullFName(ts_pref + "_public_key.txt"), "text/plain");
		} else {
			prof = new IdP_File(CreateFullFName(ts_pref + "_profile.ttl"), "text/turtle");
			cert = new IdP_File(CreateFullFName(ts_pref + "_certificate.ttl"), "text/turtle");
			pubkey = new IdP_File(CreateFullFName(ts_pref + "_public_key.ttl"), "text/turtle");
		}

		jsonld = new IdP_File(CreateFullFName(ts_pref + "_profile.jsonld"), "application/ld+json");
		jsonld_cert = new IdP_File(CreateFullFName(ts_pref + "_certificate.jsonld"), "application/ld+json");
		jsonld_pkey = new IdP_File(CreateFullFName(ts_pref + "_public_key.jsonld"), "application/ld+json");

		rdfa = new IdP_File(CreateFullFName(ts_pref + "_profile_rdfa.html"), "text/html");
		rdfa_cert = new IdP_File(CreateFullFName(ts_pref + "_certificate_rdfa.html"), "text/html");
		rdfa_pkey = new IdP_File(CreateFullFName(ts_pref + "_public_key_rdfa.html"), "text/html");

		card = new IdP_File(CreateFullFName("index.html"), "text/html");
		photo = new IdP_File(CreateFullFName("photo_130x145.jpg"), "image/jpeg");
		qr_card = new IdP_File(CreateFullFName("qrcode.png"), "image/png");
		qr_rdfa = new IdP_File(CreateFullFName("qrcode_rdfa.png"), "image/png");

		style = new IdP_File(CreateFullFName("style.css"), "text/css");
		fnt1 = new IdP_File(CreateFullFName("museo-500-webfont.eot"), "application/vnd.ms-fontobject");
		fnt2 = new IdP_File(CreateFullFName("museo-500-webfont.ttf"), "application/x-font-ttf");
		fnt3 = new IdP_File(CreateFullFName("museo-500-webfont.woff"), "application/octet-stream");
		logo = new IdP_File(CreateFullFName("youid_logo-35px.png"), "image/png");
		addrbook = new IdP_File(CreateFullFName("addrbook.png"), "image/png");
		lock_png = new IdP_File(CreateFullFName("lock.png"), "image/png");
		vcard = new IdP_File(CreateFullFName("vcard.vcf"), "text/vcard");

		// create and upload user photo
		String photo_str = "";
		byte[] photo_data = Utils.DataForResourceTpl(ctx, "photo_130x145.jpg");
		try {
			// Base64.DEFAULT wraps output at 76 characters; the loop re-joins the lines, prefixing
			// each after the first with a space and ending every one with a newline, so
			// AAAA\nBBBB\n becomes AAAA\n BBBB\n. That text goes into photo.data, while the upload
			// below sends the raw JPEG bytes.
			BufferedReader br = new BufferedReader(new StringReader(Base64.encodeToString(photo_data, Base64.DEFAULT)));
			StringBuilder sb = new StringBuilder( 1024 );

			boolean first = true;
			String s;
			while ((s = br.readLine()) != null) {
				if (first) {
					first = false;
				} else {
					sb.append(' ');
				}
				sb.append(s);
				sb.append('\n');
			}

			photo_str = sb.toString();
			photo.data = photo_str;
		} catch (Exception e) {
		}

		// Passing the raw bytes keeps CreateFile from falling back to the Base64 text in
		// photo.data.
		HashMap rc = CreateFileR(photo, photo_data);
		if (rc == null) {
			return -1;
		}

		// upload fonts
		rc = CreateFileR(fnt1, Utils.DataForResourceTpl(ctx, "museo-500-webfont.eot"));
		if (rc == null) {
			return -1;
		}

		rc = CreateFileR(fnt2, Utils.DataForResourceTpl(ctx, "museo-500-webfont.ttf"));
		if (rc == null) {
			return -1;
		}

		rc = CreateFileR(fnt3, Utils.DataForResourceTpl(ctx, "museo-500-webfont.woff"));
		if (rc == null) {
			return -1;
		}

		rc = CreateFileR(logo, Utils.DataForResourceTpl(ctx, "youid_logo-35px.png"));
		if (rc == null) {
			return -1;
		}

		rc = CreateFileR(addrbook, Utils.DataForResourceTpl(ctx, "addrbook.png"));
		if (rc == null) {
			return -1;
		}

		rc = CreateFileR(lock_png, Utils.DataForResourceTpl(ctx, "lock.png"));
		if (rc == null) {
			return -1;
		}

		// create style sheet
		HashMap<String, String> vals = new HashMap<String, String>();
		// Font URLs exist only after the uploads above, which is why the style sheet is built at
		// this point.
		vals.put("fn_eot_url", fnt1.url);
		vals.put("fn_ttf_url", fnt2.url);
		vals.put("fn_woff_url", fnt3.url);
		style.data = Utils.templFileSubstVals(ctx, "style.css.tpl", vals);
		rc = CreateFileR(style, style.data);
		if (rc == null) {
			return -1;
		}

		// The two HTML placeholders are uploaded before the QR codes because those images encode
		// the links stored here in card.url and rdfa.url.
		rc = CreateEmptyFile(card);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(rdfa);
		if (rc == null) {
			return -1;
		}

		// generate QR codes for the card links
		int qrcodeImageDimension = 85;

		// Each QR image is 85 by 85 pixels.
		ByteArrayOutputStream out = QREncoder.encode(card.url, qrcodeImageDimension, qrcodeImageDimension);
		rc = CreateFileR(qr_card, out.toByteArray());
		if (rc == null) {
			return -1;
		}

		out = QREncoder.encode(rdfa.url, qrcodeImageDimension, qrcodeImageDimension);
		rc = CreateFileR(qr_rdfa, out.toByteArray());
		if (rc == null) {
			return -1;
		}

		// The remaining placeholders exist so UpdateFilesData can later overwrite them in place at
		// their already known links.
		rc = CreateEmptyFile(prof);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(cert);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(pubkey);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(jsonld);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(jsonld_cert);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(jsonld_pkey);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(rdfa_cert);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(rdfa_pkey);
		if (rc == null) {
			return -1;
		}

		rc = CreateEmptyFile(vcard);
		if (rc == null) {
			return -1;
		}

		return 0;
	}

	/**
	 * Creates and uploads a shared placeholder for the CA certificate under ca_fname in the card
	 * folder; it must run before SetCertData is given CA text, since that writes into ca_cert, and
	 * UpdateFilesData acts on ca_cert only when it exists.
	 */
	public int PrepareEmptyCACertFile(String ca_fname) {
		ca_cert = new IdP_File(CreateFullFName(ca_fname), "application/pkix-cert");

		HashMap rc = CreateEmptyFile(ca_cert);
		if (rc == null) {
			return -1;
		}

		return 0;
	}

	/**
	 * Only stores content, and the same holds for the other Set…Data methods; nothing is sent
	 * until UpdateFilesData, and the descriptors must already exist from PrepareEmptyFiles.
	 */
	public void SetFilesData(String prof_str, String cert_str, String pubkey_str) {
		prof.data = prof_str;
		cert.data = cert_str;
		pubkey.data = pubkey_str;
	}

	public void SetCardData(String card_str, String vcard_str) {
		card.data = card_str;
		vcard.data = vcard_str;
	}

	/**
	 * Keeps the certificate as single-line Base64 in pem_cert.data, while the upload sends the raw
	 * DER bytes once, without retry, and returns -1 if it fails. A null ca_cert_str leaves the CA
	 * data untouched; if that data is null, UpdateFilesData deletes the CA file instead of writing
	 * it.
	 */
	public int SetCertData(String fname, byte[] der_data, String ca_cert_str) {
		if (ca_cert_str != null) {
			ca_cert.data = ca_cert_str;
		}

		pem_cert = new IdP_File(CreateFullFName(fname + ".crt"), "application/pkix-cert");
		pem_cert.data = Base64.encodeToString(der_data, Base64.NO_WRAP);

		if (idp_type > 1) { // only storage providers get the certificate file
			try {
				HashMap rc = CreateFile(pem_cert, der_data);
				if (rc == null) {
					return -1;
				}
			} catch (Exception e) {
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Records the PKCS#12 bundle only when store_cert is 1 or 2 and both name and data are given;
	 * otherwise pkcs12 keeps its previous value. The bytes are held as single-line Base64 and
	 * decoded again when UpdateFilesData uploads them.
	 */
	public void SetP12Data(int store_cert, String fname, byte[] pkcs12_data) {
		if (((store_cert == 1) || (store_cert == 2))
			&& (pkcs12_data != null) && (fname != null)
			) {
			pkcs12 = new IdP_File(CreateFullFName(fname + ".p12"), "application/x-pkcs12");
			pkcs12.data = Base64.encodeToString(pkcs12_data, Base64.NO_WRAP);
		}
	}

	public void SetJSONData(String jsonld_str, String jsonld_cert_str, String jsonld_pkey_str) {
		jsonld.data = jsonld_str;
		jsonld_cert.data = jsonld_cert_str;
		jsonld_pkey.data = jsonld_pkey_str;
	}

	public void SetRDFAData(String rdfa_str, String rdfa_cert_str, String rdfa_pkey_str) {
		rdfa.data = rdfa_str;
		rdfa_cert.data = rdfa_cert_str;
		rdfa_pkey.data = rdfa_pkey_str;
	}

	/**
	 * Writes the contents set by the Set…Data methods over the placeholders in a fixed order, each
	 * with up to three attempts, and returns -1 at the first failure, so a partial update is
	 * possible. It then uploads the PKCS#12 bundle as a new unshared file and finally writes or
	 * deletes the CA certificate. SkyDrive and Box folder ids are resolved first; Box always
	 * re-reads the top-level id.
	 */
	public int UpdateFilesData() {
		if (idp_type == 3) {
			if (app_dir_id == null) { // look up app main folder
				HashMap rc = _Metadata(APP_DIR, null);
				if (rc != null) {
					app_dir_id = (String) rc.get("id");
				}
			}

			if (dir_id == null) { // look up user folder
				String dir_path = app_dir_id + "/files"; // SkyDrive lists folder content under /files

				HashMap rc = _Metadata(dir_name, dir_path);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			}

			if ((app_dir_id == null) || (dir_id == null)) {
				return -1;
			}
		} else if (idp_type == 5) {
			HashMap rc = _Metadata(APP_DIR, null);
			if (rc != null) {
				app_dir_id = (String) rc.get("id");
			}

			if (dir_id == null) { // look up user folder
				String dir_path = app_dir_id;

				rc = _Metadata(dir_name, dir_path);
				if (rc != null) {
					dir_id = (String) rc.get("id");
				}
			}

			if ((app_dir_id == null) || (dir_id == null)) {
				return -1;
			}
		}

		HashMap rc = UpdateFileR(prof);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(cert);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(pubkey);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(jsonld);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(jsonld_cert);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(jsonld_pkey);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(rdfa);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(rdfa_cert);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(rdfa_pkey);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(card);
		if (rc == null) {
			return -1;
		}

		rc = UpdateFileR(vcard);
		if (rc == null) {
			return -1;
		}

		if (pkcs12 != null) {
			try {
				// With share false no link is requested and the briefcase types get the non-shared
				// permission string; this upload is not retried.
				rc = CreateFile(pkcs12, Base64.decode(pkcs12.data, Base64.NO_WRAP), false);
				if (rc == null) {
					return -1;
				}
			} catch (Exception e) {
				return -1;
			}

			// On Drive the permission with id anyone is then deleted from the uploaded file, and a
			// failure there fails the whole update.
			if (idp_type == 4) {
				int rez = _G_Del_File_Perm(pkcs12.fname, pkcs12.fid, "anyone");
				if (rez != 0) {
					return -1;
				}
			}
		}

		// CA text present means updating the placeholder in place; absent means deleting the file
		// from the server.
		if (ca_cert != null) {
			if (ca_cert.data != null) {
				rc = UpdateFileR(ca_cert);
			} else {
				rc = _RemoveFile(ca_cert.fname, ca_cert.fid);
			}

			if (rc == null) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * For Box only, tests whether the profile's shared link serves content directly: it writes
	 * ping_data into the profile as a new version, fetches prof.url without authorization and
	 * compares the body. 0 means the text came back unchanged, -3 any other status or body, -1 an
	 * upload or network error. The profile keeps the test text until UpdateFilesData rewrites it;
	 * other types return 0 at once.
	 */
	public int CheckDirectAccess(Activity act) {
		int rez = 0;

		if (idp_type == 5) {
			String test_str = "ping_data";

			try {
				HashMap rc = PutFile(prof.fname, test_str.getBytes("UTF-8"), prof.fid, null, "text/plain", true);
				if (rc == null) {
					return -1;
				}
			} catch (Exception e) {
				return -1;
			}

			DefaultHttpClient httpclient = Utils.CreateHttpClient();
			try {
				HttpGet httpget = new HttpGet(prof.url);
				HttpResponse response = httpclient.execute(httpget);

				int rc = response.getStatusLine().getStatusCode();
				if (rc == HttpStatus.SC_OK) {
					HttpEntity resEntity = response.getEntity();

					String str_data = Utils.toString(resEntity.getContent());
					if ((str_data != null) && (str_data.compareTo(test_str) == 0)) {
						return 0;
					}
				}

				return -3; // ViewDetails tells the account doesn't support direct links
			} catch (Exception e) {
				return -1;
			}
		}

		return rez;
	}

	/**
	 * Checks that the token still works by looking up a known folder: the card folder for Dropbox,
	 * the top-level folder for SkyDrive, Box and Drive. -1 means the lookup failed for any reason,
	 * including a missing folder; other types return 0 without a request.
	 */
	public int Ping() {
		HashMap rc;
		switch (idp_type) {
			case 2:
				rc = _Metadata(dir_name, null);
				if (rc == null) {
					return -1;
				} 
				break;

			case 3:
			case 5:
				rc = _Metadata(APP_DIR, null);
				if (rc == null) {
					return -1;
				} 
				break;

			case 4:
				rc = _G_Children(APP_DIR, null);
				if (rc == null) {
					return -1;
				} 
				break;
		}

		return 0;
	}

	/**
	 * Validates user name and password by querying the home path DAV/home/<uid>, through PROPFIND
	 * for WebDAV and the briefcase info call for type 7. Any failure, not only a 401, counts as
	 * bad credentials, and every other type, including session-based type 8, reports true without
	 * a request.
	 */
	public boolean CheckCredentials() {
		HashMap rc;
		boolean credentials_ok = true;

		if (idp_type == 6) {
			String dir_path = "DAV/home/" + uid;

			rc = WebDAV_PROPFIND(dir_path, "id.myopenlink.net", 0);
			if ((rc == null) || ((rc != null) && (rc.containsKey("err")))) { // Unauthorized
				credentials_ok = false;
			}
		} else if (idp_type == 7) {
			String dir_path = "DAV/home/" + uid;

			rc = _Metadata(dir_path, null);
			if ((rc == null) || ((rc != null) && (rc.containsKey("err")))) { // Unauthorized
				credentials_ok = false;
			}
		}

		return credentials_ok;
	}
}
