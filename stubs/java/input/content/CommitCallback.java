/* Stand-in for the input library's content-commit listener; the caller supplies it. */
package input.content;

import android.os.Bundle;

public interface CommitCallback {
    /** True consumes the commit. */
    boolean onCommit(TaggedWrapper content, int flags, Bundle opts);
}
