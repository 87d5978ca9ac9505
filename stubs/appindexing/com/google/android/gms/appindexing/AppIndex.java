/*
 * Plain stand-in for Google Play services' app indexing API (not served by any registry).
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public final class AppIndex {
    public static final Api API = new Api();
}
