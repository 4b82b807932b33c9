<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8" />
<meta name="viewport" content="width=device-width, initial-scale=1" />
<title>{{subj_name}} - Identity Card</title>
<link rel="alternate" type="text/turtle" href="{{prof_url}}" title="Profile (Turtle)" />
<link rel="alternate" type="application/ld+json" href="{{jsonld_prof_url}}" title="Profile (JSON-LD)" />
<link rel="alternate" type="text/vcard" href="{{vcard_url}}" title="vCard" />
{{pdp_url_head}}
<style>
{{card_css}}
</style>
<script type="text/turtle">
{{profile_ttl}}
</script>
<script type="application/ld+json">
{{json_ld}}
</script>
</head>
<body>
<div class="card">
    <div class="header"><img src="{{logo_url}}" width="35" height="35" alt="Logo" /> Identity Card</div>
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
        <a class="aimg" href="{{vcard_url}}"><img src="{{addrbook_url}}" width="38" height="38" alt="vCard" /></a> <a href="{{vcard_url}}">vCard</a>
        <a class="aimg" href="{{pubkey_url}}"><img src="{{lock_url}}" width="38" height="38" alt="Public Key" /></a> <a href="{{pubkey_url}}">Public Key</a>
        <p><a href="{{prof_url}}">Profile</a> | <a href="{{cert_url}}">Certificate</a> | <a href="{{rdfa_prof_url}}">RDFa</a> | <a href="{{jsonld_prof_url}}">JSON-LD</a></p>
    </div>
{{ca_key_row}}
    <div class="qr"><img src="{{qr_card_url}}" width="85" height="85" alt="QR code of this card" /></div>
{{microdata}}
</div>
</body>
</html>
