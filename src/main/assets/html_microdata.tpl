<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8" />
<title>{{subj_name}}</title>
</head>
<body>
<div itemscope="itemscope" itemtype="http://xmlns.com/foaf/0.1/Person" itemid="{{webid}}">
  <p>Name: <span itemprop="http://xmlns.com/foaf/0.1/name">{{subj_name}}</span></p>
  <p>WebID: <a href="{{webid}}">{{webid}}</a></p>
  <div itemprop="http://www.w3.org/ns/auth/cert#key" itemscope="itemscope" itemtype="http://www.w3.org/ns/auth/cert#RSAPublicKey">
    <p>Modulus:</p>
    <pre itemprop="http://www.w3.org/ns/auth/cert#modulus">
{{modulus}}</pre>
    <p>Exponent: <span itemprop="http://www.w3.org/ns/auth/cert#exponent">{{exponent}}</span></p>
  </div>
</div>
</body>
</html>
