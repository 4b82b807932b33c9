@font-face {
  font-family: "museo500";
  src: url("{{fn_ttf_url}}") format("truetype"),
       url("{{fn_woff_url}}") format("woff"),
       url("{{fn_eot_url}}") format("embedded-opentype");
}
body { margin: 0; padding: 16px; background: #e8ecf0; color: #222; font-family: "museo500", sans-serif; }
a { color: #1a5a96; word-break: break-all; }
.card { max-width: 560px; margin: 0 auto; padding: 16px; background: #fff; border: 1px solid #b8c0c8; border-radius: 8px; }
.header { font-size: 1.3em; padding-bottom: 8px; border-bottom: 2px solid #d65a1e; }
.header img { vertical-align: middle; }
.photo { float: right; margin: 8px 0 8px 8px; }
.fieldName { margin: 8px 0 0 0; font-size: 0.8em; color: #667; }
.fieldContent { margin: 2px 0 0 0; word-break: break-all; }
.links, .caKey { clear: both; margin-top: 12px; }
.aimg img { vertical-align: middle; border: 0; }
.qr { margin-top: 12px; }
.data { display: none; }
