// Stand-in for Crashlytics: the crash-reporting kit handed to Fabric.with; it reports nothing.
package com.crashlytics.android;

public class Crashlytics {
    public Crashlytics() {}
}
