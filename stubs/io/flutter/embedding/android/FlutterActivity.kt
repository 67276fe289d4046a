// Stand-in for Flutter's launcher activity (its embedding is not served), which the notification opens.
package io.flutter.embedding.android

import android.app.Activity

/**
 * Empty body, unlike Flutter's FlutterActivity, which hosts a Flutter engine and view.
 */
open class FlutterActivity : Activity()
