package app.embedding;

/** Stand-in for the Flutter embedding's host activity: an Activity that is a lifecycle owner. */
public class HostActivity extends androidx.core.app.ComponentActivity {
}
