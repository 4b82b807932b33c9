/*
 * Lists the certificate files (.p12, .pem, .crt) found in a YouID folder on external storage and
 * offers actions on each one. Tapping a row opens a popup of menu entries, each tagged with a
 * numeric id, and the click handler dispatches on that id to delete, rename, email, install into
 * KeyChain or view the file. Viewing loads an X509Certificate, asking for a password first for
 * .p12, and passes it to show_text, which opens one of three viewer activities. The list is
 * rebuilt in onStart and after each delete or rename, and dir_path, assigned only in
 * reload_file_list, is the base for every file path the actions build.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.security.KeyChain;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.google.api.client.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.StringWriter;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.spongycastle.openssl.PEMWriter;

public class FileViewer extends Activity {
	/**
	 * Default preferences, set in onCreate and read in show_menu to decide which optional .p12
	 * view formats appear.
	 */
	SharedPreferences sPref = null;

	ListView lvSrv;
	/**
	 * Backing data of the file list adapter; each map holds one file name under the "text" key,
	 * and reload_file_list clears and refills it.
	 */
	ArrayList<Map<String, String>> lvdata = new ArrayList<Map<String, String>>();
	final String ATTR_NAME_TEXT = "text";
	final String ATTR_NAME_ID = "id";

	ArrayList<String> items;

	/**
	 * Stays null until reload_file_list first finds the YouID directory.
	 */
	String dir_path = null;

	//------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		switch (item.getItemId()) {
		// Home is the up arrow enabled in onCreate; it closes this screen, while other items go to
		// the superclass.
		case android.R.id.home: {
			finish();
			break;
		}

		default:
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	//------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.file_viewer);

		// Exceptions are swallowed here, for instance when there is no action bar and getActionBar
		// returns null, so the screen still opens without the up arrow.
		try {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		catch (Exception e)
		{
		}

		sPref = PreferenceManager.getDefaultSharedPreferences(this);
		String[] from = { ATTR_NAME_TEXT };
		int[] to = { R.id.tvText };

		SimpleAdapter sAdapter;
		sAdapter = new SimpleAdapter(this, lvdata, R.layout.file_list_item, from,
				to);

		lvSrv = (ListView) findViewById(R.id.listView);
		lvSrv.setAdapter(sAdapter);

		lvSrv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// The adapter is backed by lvdata, so the clicked position indexes it directly.
				String fname = lvdata.get(position).get(ATTR_NAME_TEXT);
				show_menu(fname);
			}
		});
	}

	void show_menu(final String fname) {

		// Entry ids do not match positions, since entries depend on the extension and preferences;
		// for a .p12 with only use_out_pem on, Rename..PEM take positions 0-5 and Delete (id 1) is
		// at 6.
		final ArrayList<Map<String, Object>> list_data = new ArrayList<Map<String, Object>>();

		list_data.add(createMenuItem("Rename", 2));
		list_data.add(createMenuItem("Send by Email", 3));

		list_data.add(createMenuItem("Install to KeyChain", 4));
		list_data.add(createMenuItem("View in Text format", 5));

		if (fname.toLowerCase().endsWith(".p12")) {
			list_data.add(createMenuItem("View in DigestURI format", 6));

			if (sPref.getBoolean("use_out_pem", false))
				list_data.add(createMenuItem("View in PEM format", 7));

			if (sPref.getBoolean("use_out_rdfa", false))
				list_data.add(createMenuItem("View in XHTML+RDFa format", 8));

			if (sPref.getBoolean("use_out_microdata", false))
				list_data.add(createMenuItem("View in HTML+Microdata format", 9));

			if (sPref.getBoolean("use_out_microdata", false))
				list_data.add(createMenuItem("View in HTML+hCard format", 10));

			if (sPref.getBoolean("use_out_json", false))
				list_data.add(createMenuItem("View in LD+JSON format", 11));
		}
		list_data.add(createMenuItem("Delete", 1));

		DialogInterface.OnClickListener list_ClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				ListView lv = ((AlertDialog) dialog).getListView();

				// Dialog button constants are negative, so a which of zero or more is a row
				// position in list_data.
				if (which == DialogInterface.BUTTON_POSITIVE)
					dialog.dismiss();
				else {
					// createMenuItem stored the id as an Integer, read back here as a Number.
					final Number id = (Number) list_data.get(which).get("id");
					final String fpath = new File(dir_path, fname).getPath();

					dialog.dismiss();

					switch (id.intValue()) {

					case 1: { // del
						Helpers.Utils.showAlertYesNo(FileViewer.this, "Warning",
								MessageFormat.format("Delete file: {0} ?", fname),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Any other button leaves the file and the list untouched.
										if (which == DialogInterface.BUTTON_POSITIVE) {
											// The result of delete is ignored; the list is
											// reloaded regardless, so a failed delete simply
											// leaves the row in place.
											try {
												File file = new File(dir_path, fname);
												file.delete();
											} catch (Exception e) {
											}

											reload_file_list();
										}

									}
								});
					}
						break;

					case 2: { // rename
						// The last four characters are dropped as the extension, which holds for
						// every listed name (.p12, .pem, .crt): "id.p12" is offered as "id".
						Helpers.Utils.showPrompt(FileViewer.this, "Rename to:", fname.substring(0, fname.length()-4),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {

										EditText fld = (EditText) ((AlertDialog) dialog).getWindow().findViewById(R.id.editText);

										if (which == DialogInterface.BUTTON_POSITIVE) {
											String new_name = fld.getText().toString();
											try {
												// The original four-character extension is
												// reattached, so entering "work" for "id.p12"
												// renames it to "work.p12"; the renameTo result is
												// ignored like the delete result.
												String new_fname = new_name +
														fname.substring(fname.length()-4);
												File file = new File(fpath);
												file.renameTo(new File(dir_path, new_fname));
											} catch (Exception e) {
											}

											reload_file_list();
										}

									}
								});
					}
						break;

					case 3: { // email
						Intent intent = new Intent(android.content.Intent.ACTION_SEND);

						intent.putExtra(android.content.Intent.EXTRA_TEXT,
								"Identity Info Exchange File");
						intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(fpath)));
						// The message/rfc822 type narrows the chooser to apps that handle email;
						// the file goes as a file URI attachment.
						intent.setType("message/rfc822");
						startActivity(Intent.createChooser(intent, "Choose an Email client :"));

					}
						break;

					case 4: { // install

							byte[] data = null;
							try
							{
							ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
							// Reads the whole file into memory; the true flag has IOUtils close
							// the input stream once copied. Any failure leaves data null.
							IOUtils.copy(new FileInputStream(fpath), os, true);

							  data = os.toByteArray();
							} catch (Exception e) { }

							if (data == null)
							{
								Toast.makeText(FileViewer.this, "Could not load certificate data", Toast.LENGTH_SHORT).show();
								// Leaves the switch early, so no install intent is sent for an
								// unreadable file.
								break;
							}

							Intent intent = KeyChain.createInstallIntent();
                            // "name", "PKCS12" and "CERT" are the keys of the KeyChain install
                            // intent: .p12 bundles go as PKCS12, .pem and .crt as a single
                            // certificate.
                            intent.putExtra("name", fname.substring(0, fname.length()-4));
							if (fname.toLowerCase().endsWith(".p12"))
							{
								intent.putExtra("PKCS12", data);
							    startActivity(intent);
							}
							else
							{
								intent.putExtra("CERT", data);
							    startActivity(intent);
							}
					}
						break;

					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11: // view
					{
						// The id doubles as the display mode that view_cert hands on to show_text.
						view_cert(fname, id.intValue());
					}
						break;
					}

				}

			}
		};

		String[] from = { ATTR_NAME_TEXT };
		int[] to = { R.id.tvText };

		SimpleAdapter sAdapter;
		sAdapter = new SimpleAdapter(this, list_data, R.layout.menu_list_item, from,
				to);

		Helpers.Utils.showPopupList(this, "Choose action", "Cancel", sAdapter,
				list_ClickListener);

	}

	//------------------------------------------------------------------------
	HashMap<String, String> createItem(String name) {
		// Row map for the file list, keyed the same way as the adapter's from array.
		HashMap<String, String> m = new HashMap<String, String>();
		m.put(ATTR_NAME_TEXT, name);
		return m;
	}

	//------------------------------------------------------------------------
	HashMap<String, Object> createMenuItem(String name, int id) {
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put(ATTR_NAME_TEXT, name);
		m.put(ATTR_NAME_ID, id);
		return m;
	}

	//------------------------------------------------------------------------
	void reload_file_list() {
		// List changes and the redraw run on the UI thread; when already called from it,
		// runOnUiThread runs the block at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				lvdata.clear();

				String[] files = null;

				try {
					File Storage = Environment.getExternalStorageDirectory();
					File Dir = new File(Storage, "YouID");
					// If the folder is missing or listing throws, files stays null and the list
					// ends up empty.
					if (Dir.exists()) {

						dir_path = Dir.getPath();

						files = Dir.list(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {

								// The extension check is case-insensitive, so "ID.P12" is listed
								// too.
								String fname = name.toLowerCase();

								return fname.endsWith(".p12")
										|| fname.endsWith(".pem")
										|| fname.endsWith(".crt");
							}
						});

					}
				} catch (Exception e) {
				}

				if (files != null) {
					// Sorted in natural String order, which puts uppercase names before lowercase.
					Arrays.sort(files);
					for (String f : files)
						lvdata.add(createItem(f));
				}

				lvSrv.invalidateViews();

			}
		});

	}

	//------------------------------------------------------------------------
	@Override
	protected void onStart() {
		super.onStart();

		// Reloading on every start picks up files added or removed while the screen was hidden.
		reload_file_list();
	}

	private void view_cert(final String fname, final int mode) {

		X509Certificate x509 = null;

		final String fpath = new File(dir_path, fname).getPath();

		final String fname_lower = fname.toLowerCase();

		// A .p12 cannot be read without its password, so loading is deferred into the prompt
		// callback and the method returns; the callback calls show_text itself.
		if (fname_lower.endsWith(".p12")) {

			Helpers.Utils.showPromptPwd(FileViewer.this, "Enter Password:",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							EditText fld = (EditText) ((AlertDialog) dialog)
									.getWindow().findViewById(R.id.editText);

							if (which == DialogInterface.BUTTON_POSITIVE) {
								String pwd = fld.getText().toString();

								// A null result, as from a wrong password, shows nothing.
								X509Certificate x509 = CertInfo.loadP12file(
										fpath, pwd);

								if (x509 != null) {
									show_text(mode, fname, x509);
								}
							}
						}
					});
			return;
		} else if (fname_lower.endsWith(".crt")) {
			// .crt files are read as DER and .pem as PEM; any other extension leaves x509 null and
			// nothing is shown.
			x509 = CertInfo.loadDERfile(fpath);
		} else if (fname_lower.endsWith(".pem")) {
			x509 = CertInfo.loadPEMfile(fpath);
		}

		if (x509 != null) {
			show_text(mode, fname, x509);
		}
	}

	private void show_text(int mode, String fname, X509Certificate x509) {

		// Modes match the menu ids 5-11 from show_menu.
		switch (mode) {
		case 5:
			// text
			Intent intent = new Intent(this, ViewCert.class);
			intent.putExtra("text_data", CertInfo.getCertText(this, x509));
			intent.putExtra("title", "Text dump for: " + fname);

			startActivity(intent);
			break;

		case 6:
			// dgst
			intent = new Intent(this, ViewDump2.class);
			// The certificate is shown as a base64 data URI, with the tag from CertInfo.getTag
			// labelled as the ID claim.
			intent.putExtra("text_data", "data:application/x-x509-user-cert;base64,\n" + CertInfo.getTextBase64(x509));
			intent.putExtra("title", "Digest URI dump");
			intent.putExtra("text1", "ID Claim: " + CertInfo.getTag(x509));
			intent.putExtra("label1", "Digest URI:");
			intent.putExtra("label2", "Data URI:");

			startActivity(intent);
			break;

		case 7:
			// PEM
			intent = new Intent(this, ViewCert.class);
			intent.putExtra("title", "PEM dump for: " + fname);

			try {
				StringWriter sw = new StringWriter(1024);
				PEMWriter w = new PEMWriter(sw);
				w.writeObject(x509);
				// PEMWriter buffers its output, so without the flush the StringWriter could still
				// be empty; any exception skips opening the viewer.
				w.flush();

				intent.putExtra("text_data", sw.toString());

				startActivity(intent);
			} catch (Exception e) {
			}
			break;

		case 8: // View in XHTML+RDFa format
		case 9: // View in HTML+Microdata format
		case 10: // View in HTML+hCard format
		case 11: // View in LD+JSON format

			// HTML+..
			intent = new Intent(this, ViewDump.class);
			// The certificate is passed as a Serializable extra, and ViewDump picks the HTML or
			// JSON format from the mode.
			intent.putExtra("x509", x509);
			intent.putExtra("mode", mode);

			startActivity(intent);
			break;
		}
	}

}
