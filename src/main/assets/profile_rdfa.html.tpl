<!DOCTYPE html>
<html xmlns="http://www.w3.org/1999/xhtml" lang="en" xml:lang="en">
<head>
<meta charset="UTF-8" />
<meta name="viewport" content="width=device-width, initial-scale=1" />
<title>{{subj_name}} - Profile</title>
<link rel="alternate" type="text/turtle" href="{{prof_url}}" title="Profile (Turtle)" />
<link rel="alternate" type="application/ld+json" href="{{jsonld_prof_url}}" title="Profile (JSON-LD)" />
{{pdp_url_head}}
<style type="text/css">/*<![CDATA[*/
{{card_css}}
/*]]>*/</style>
<script type="text/turtle"># <![CDATA[
{{profile_ttl}}
# ]]></script>
<script type="application/ld+json">
{{json_ld}}
</script>
</head>
<body>
<div class="card">
    <div class="header"><img src="{{logo_url}}" width="35" height="35" alt="Logo" /> Profile</div>
    <img class="photo" src="{{photo_url}}" width="130" height="145" alt="Photo" />
    <p class="fieldName">Name</p>
    <p class="fieldContent">{{subj_name}}</p>
    <p class="fieldName">WebID</p>
    <p class="fieldContent"><a href="{{webid}}">{{webid}}</a></p>
{{pdp_url_row}}
    <p class="fieldName">Certificate {{fingerprint-digest}} fingerprint</p>
    <p class="fieldContent">{{fingerprint_colon}}</p>
    <p class="fieldName">Valid</p>
    <p class="fieldContent">{{date_before}} - {{date_after}}</p>
    <div class="links">
        <a class="aimg" href="{{rdfa_pubkey_url}}"><img src="{{lock_url}}" width="38" height="38" alt="Public Key" /></a> <a href="{{rdfa_pubkey_url}}">Public Key</a>
        <p><a href="{{card_url}}">Card</a> | <a href="{{rdfa_cert_url}}">Certificate</a> | <a href="{{vcard_url}}">vCard</a></p>
    </div>
{{ca_key_row}}
    <div class="qr"><img src="{{qr_rdfa_url}}" width="85" height="85" alt="QR code of this profile" /></div>
{{rdfa}}
</div>
</body>
</html>
