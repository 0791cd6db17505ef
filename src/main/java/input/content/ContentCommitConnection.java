/*
 * Intercepts content commits on a wrapped InputConnection and offers them to a callback first,
 * passing the original call through only when the callback returns false.
 */
package input.content;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class ContentCommitConnection extends InputConnectionWrapper {

    public final CommitCallback callback;

    public ContentCommitConnection(InputConnection target, CommitCallback commitCallback) {
        super(target, false);
        this.callback = commitCallback;
    }

    @Override
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        TaggedWrapper content = null;
        // Below API 25, or with null info, the callback gets null; newer releases get the info
        // adapted and wrapped in a TaggedWrapper with 9.
        if (inputContentInfo != null && Build.VERSION.SDK_INT >= 25) {
            content = new TaggedWrapper(9, new InputContentInfoAdapter(inputContentInfo));
        }
        if (callback.onCommit(content, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
