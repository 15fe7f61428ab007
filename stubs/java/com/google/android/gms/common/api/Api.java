// Stand-in for Play Services' Api token (not served by Maven Central).
package com.google.android.gms.common.api;

public class Api {
}
