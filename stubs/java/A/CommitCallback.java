/* Stand-in for the input library's content-commit listener; the caller supplies it. */
package A;

import android.os.Bundle;

import g.TaggedWrapper;

public interface CommitCallback {
    /** True consumes the commit. */
    boolean onCommit(TaggedWrapper content, int flags, Bundle opts);
}
