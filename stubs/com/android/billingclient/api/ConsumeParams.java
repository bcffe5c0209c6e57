// Stand-in for Play billing; these machines lack that service.
// The app never builds one; the type exists so consumeAsync can be declared.
package com.android.billingclient.api;

public class ConsumeParams {
    private ConsumeParams() {
    }
}
