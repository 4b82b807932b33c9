<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8" />
<title>{{subj_name}}</title>
</head>
<body>
<div class="vcard">
  <p>Name: <span class="fn">{{subj_name}}</span></p>
  <p>Organization: <span class="org">{{subj_org}}</span></p>
  <p>E-mail: <span class="email">{{subj_email_mailto_href}}</span></p>
  <p class="adr">Region: <span class="region">{{subj_state}}</span>, Country: <span class="country-name">{{subj_country}}</span></p>
  <p>WebID: <a class="url" href="{{webid}}">{{webid}}</a></p>
  <p>Key tag: <span class="uid">{{tag}}</span></p>
  <p>Certificate:</p>
  <pre class="key">{{cert_base64}}</pre>
</div>
</body>
</html>
