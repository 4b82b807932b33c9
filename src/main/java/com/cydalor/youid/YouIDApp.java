package com.cydalor.youid;

import android.app.Application;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

/** Registers spongycastle's provider "SC", which CertInfo asks for, when the app starts. */
public class YouIDApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // replaced, not kept: a provider left by an earlier start in the same process would hand out
        // classes of another class loader
        Security.removeProvider("SC");
        // addProvider puts it last in preference order, so a request that names no provider still
        // tries the platform's providers first.
        Security.addProvider(new BouncyCastleProvider());
    }
}
