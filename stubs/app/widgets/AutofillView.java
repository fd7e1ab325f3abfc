package app.widgets;

import android.content.Context;
import android.view.View;

/** Stand-in for the Flutter engine's text-input view. */
public class AutofillView extends View {
    public AutofillView(Context context) {
        super(context);
    }
}
