package io.flutter.embedding.android;

import android.app.Activity;

/**
 * Stand-in for the Flutter engine's activity, which hosts MainActivity and shows the Flutter UI.
 * Here it is a plain Activity: the engine itself is not part of this project.
 */
public class FlutterActivity extends Activity {
}
