/*
 * Implements the content abstraction by forwarding each call to an InputContentInfo, either one it
 * is given or one it builds from a URI, description and link URI.
 */
package input.content;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoAdapter implements ContentInfoSource {

    public final InputContentInfo info;

    /**
     * The argument is cast, so any other type fails here with ClassCastException; a null passes
     * and fails on first use.
     */
    public InputContentInfoAdapter(Object contentInfo) {
        this.info = (InputContentInfo) contentInfo;
    }

    public InputContentInfoAdapter(Uri uri, ClipDescription description, Uri linkUri) {
        this.info = new InputContentInfo(uri, description, linkUri);
    }

    @Override
    public final void requestPermission() {
        info.requestPermission();
    }

    @Override
    public final Uri getLinkUri() {
        return info.getLinkUri();
    }

    @Override
    public final ClipDescription getDescription() {
        return info.getDescription();
    }

    @Override
    public final Object unwrap() {
        return info;
    }

    @Override
    public final Uri getContentUri() {
        return info.getContentUri();
    }
}
