/*
 * Serializable holder for one provider file, keeping fname, content_type, url, fid and data; the
 * two-argument constructor sets only name and type.
 */
package com.cydalor.youid;

import java.io.Serializable;

public class IdP_File  implements Serializable {

    protected String fname;
    protected String content_type;
    protected String url;
    protected String fid;
    protected String data;

    public IdP_File() {
    }

    public IdP_File(String _fname, String _ctype) {
        fname = _fname;
        content_type = _ctype;
    }
}
