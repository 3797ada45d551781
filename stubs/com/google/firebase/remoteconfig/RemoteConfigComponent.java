// Stand-in for Firebase Remote Config (firebase-config, not served): the component type that
// Firebase Performance's injection module hands on. Nothing reads from it here.
package com.google.firebase.remoteconfig;

public class RemoteConfigComponent {
}
