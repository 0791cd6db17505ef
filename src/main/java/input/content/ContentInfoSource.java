/*
 * Abstracts committed content: URIs, description, permission request and the wrapped underlying
 * object.
 */
package input.content;

import android.content.ClipDescription;
import android.net.Uri;

public interface ContentInfoSource {

    void requestPermission();

    Uri getLinkUri();

    ClipDescription getDescription();

    Object unwrap();

    Uri getContentUri();
}
