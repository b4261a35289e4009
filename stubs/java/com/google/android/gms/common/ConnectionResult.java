// Stand-in for Google Play services' ConnectionResult (not served by any registry here): carries nothing.
package com.google.android.gms.common;

public class ConnectionResult {
}
