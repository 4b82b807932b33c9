/*
 * Builds and shows a modal dialog for entering or editing a WebID URI, with an optional proxy
 * checkbox and a delete button. showEdit inflates the layout, fills it from the given WebID or
 * from preference defaults, and wires the listeners. text_changed keeps the checkbox, the proxy
 * label and the proxy field consistent with the current URI whenever the text or the checkbox
 * changes. Results go back only through the Listener: ok for the positive button, delete for the
 * in-layout button.
 */
package com.cydalor.youid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

public class WebID_Edit {
    /**
     * Callbacks for the caller; the dialog itself stores nothing, so saving or removing the WebID
     * is up to the implementation.
     */
    public interface Listener {
        void ok(boolean use_proxy, String uri);
        void delete();
    };

    /**
     * If WebID.canUseProxy rejects the uri, the box is forced off; when a checkbox listener is
     * attached, that setChecked(false) reruns this method once with the box already unchecked.
     */
    public static void text_changed(final CheckBox chk_proxy, final TextView lb_proxy_edit, final EditText txt_proxy_edit, String uri) {
        boolean use_proxy = chk_proxy.isChecked();
        if (use_proxy)
            if (!WebID.canUseProxy(uri)) {
                chk_proxy.setChecked(false);
                use_proxy = false;
            }
        // INVISIBLE rather than GONE keeps the rows' space, so the dialog does not resize as proxy
        // use toggles.
        lb_proxy_edit.setVisibility((use_proxy) ? View.VISIBLE : View.INVISIBLE);
        txt_proxy_edit.setVisibility((use_proxy) ? View.VISIBLE : View.INVISIBLE);
        if (use_proxy)
            txt_proxy_edit.setText(WebID.getProxyIRI(uri));
    }

    /**
     * webid may be null, meaning a new entry; listener is called without a null check, so it must
     * be non-null.
     */
    public static void showEdit(final Activity act, final WebID webid, final Listener listener) {
        // Not cancelable, so back or an outside touch does not close it; only OK, Cancel or delete
        // do.
        AlertDialog.Builder adb = new AlertDialog.Builder(act).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false);
        adb.setTitle("WebID Edit");
        final ScrollView view = (ScrollView) act.getLayoutInflater().inflate(R.layout.webid_edit, null);
        final TextView lb_readonly = (TextView) view.findViewById(R.id.lb_readonly);
        lb_readonly.setVisibility(View.INVISIBLE);
        final EditText txt_webid = (EditText) view.findViewById(R.id.ed_webid);
        final TextView lb_proxy_edit = (TextView) view.findViewById(R.id.ld_proxy_webid);
        final EditText txt_proxy_edit = (EditText) view.findViewById(R.id.ed_proxy_webid);
        final CheckBox chk_proxy = (CheckBox) view.findViewById(R.id.chk_proxy);
        final Button btn_del = (Button) view.findViewById(R.id.bt_delete);
        if (webid != null && webid.isReadonly)
            txt_webid.setEnabled(false);
        // The delete button, proxy field and label start hidden. The delete button shows for an
        // editable stored WebID; the checkbox shows with the "cert_use_prx" preference, and then
        // text_changed shows the proxy field for a URI that can use it.
        btn_del.setVisibility(View.INVISIBLE);
        txt_proxy_edit.setVisibility(View.INVISIBLE);
        lb_proxy_edit.setVisibility(View.INVISIBLE);
        // When this preference is off, the checkbox stays hidden and no listeners are attached, so
        // the proxy field never appears even if webid.use_proxy set its text below.
        final boolean prx_enabled = PreferenceManager.getDefaultSharedPreferences(act).getBoolean("cert_use_prx", false);
        chk_proxy.setVisibility(prx_enabled ? View.VISIBLE : View.INVISIBLE);

        if (webid != null) {
            lb_readonly.setVisibility(webid.isReadonly ? View.VISIBLE : View.INVISIBLE);
            txt_webid.setText(webid.uri);
            chk_proxy.setChecked(webid.use_proxy);
            btn_del.setVisibility(webid.isReadonly ? View.INVISIBLE : View.VISIBLE);
            if (webid.use_proxy) {
                txt_proxy_edit.setText(WebID.getProxyIRI(webid.uri));
            }
        } else {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
            // A new entry starts with the box matching the preference, so with the preference off
            // it is unchecked and hidden.
            boolean use_proxy = pref.getBoolean("cert_use_prx", false);
            chk_proxy.setChecked(use_proxy);
            btn_del.setVisibility(View.INVISIBLE);
        }

        if (prx_enabled) {
            // Initial sync for a stored WebID; a new entry has empty text and waits for the first
            // edit.
            if (webid != null)
                text_changed(chk_proxy, lb_proxy_edit, txt_proxy_edit, webid.uri);
            txt_webid.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    text_changed(chk_proxy, lb_proxy_edit, txt_proxy_edit, s.toString());
                }
            });
            chk_proxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    text_changed(chk_proxy, lb_proxy_edit, txt_proxy_edit, txt_webid.getText().toString());
                }
            });
        }

        adb.setView(view);

        final DialogInterface.OnClickListener theButtonListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The text goes out as typed, possibly empty, with no validation here; Cancel has
                // a null listener and only closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    String uri = txt_webid.getText().toString();
                    final boolean use_proxy = chk_proxy.isChecked();
                    listener.ok(use_proxy, uri);
                }
            }
        };

        adb.setPositiveButton(android.R.string.ok, theButtonListener);
        adb.setNegativeButton(android.R.string.cancel, null);

        // Created before the delete handler is set so that closure can dismiss it; the delete
        // button lives in the custom view, not in the dialog's button bar, so it does not close
        // the dialog by itself.
        final AlertDialog dlg = adb.create();

        btn_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.delete();
                dlg.dismiss();
            }
        });

        dlg.show();
    }
}
