// Plain stand-in for the Google Play services library's ConnectionResult (com.google.android.gms.common),
// not the real library. It holds only the member this app calls.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
