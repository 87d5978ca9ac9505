/*
 * Plain stand-in for Google Play services' Api type (not served by any registry).
 */
package com.google.android.gms.common.api;

public final class Api {
}
