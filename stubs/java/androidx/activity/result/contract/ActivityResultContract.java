package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for androidx.activity's ActivityResultContract (androidx.activity:activity, which no
 * registry here serves): only the two members the app calls. A contract turns an input into the
 * intent to start, and the started activity's result back into an output.
 */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
