/*
 * Plain stand-in for Google Play services' GoogleApiClient (app indexing is not served by any
 * registry): the builder call the app makes, connecting to nothing.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
