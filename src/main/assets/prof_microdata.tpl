<div class="data" itemscope="itemscope" itemtype="http://xmlns.com/foaf/0.1/Person" itemid="{{webid}}">
      <meta itemprop="http://xmlns.com/foaf/0.1/name" content="{{subj_name}}" />
{{pdp_add}}
      <link itemprop="http://xmlns.com/foaf/0.1/isPrimaryTopicOf" href="{{prof_url}}" />
      <div itemprop="http://www.w3.org/ns/auth/cert#key" itemscope="itemscope" itemtype="http://www.w3.org/ns/auth/cert#RSAPublicKey" itemid="{{pubkey_url}}#PublicKey">
        <meta itemprop="http://www.w3.org/ns/auth/cert#modulus" content="{{modulus}}" />
        <meta itemprop="http://www.w3.org/ns/auth/cert#exponent" content="{{exponent}}" />
      </div>
      <div itemprop="http://schemas.example/schemas/cert#hasCertificate" itemscope="itemscope" itemtype="http://schemas.example/schemas/cert#Certificate" itemid="{{cert_url}}#cert">{{ian}}
        <meta itemprop="http://schemas.example/schemas/cert#subject" content="{{subject}}" />
        <meta itemprop="http://schemas.example/schemas/cert#issuer" content="{{issuer}}" />
        <meta itemprop="http://schemas.example/schemas/cert#notBefore" content="{{date_before}}" />
        <meta itemprop="http://schemas.example/schemas/cert#notAfter" content="{{date_after}}" />
        <meta itemprop="http://schemas.example/schemas/cert#serial" content="{{serial}}" />
        <meta itemprop="http://schemas.example/schemas/cert#fingerprint" content="{{fingerprint}}" />
        <meta itemprop="http://schemas.example/schemas/cert#fingerprint-digest" content="{{fingerprint-digest}}" />
      </div>
</div>
