/*
 * Gomobile proxy for a Go value holding a helper path, a quarantined flag and a remediation
 * command, each read and written through native accessors. An instance either wraps an existing
 * reference number or, with the no-argument constructor, asks Go to create a new value. Equality,
 * hashing and the text form all read the current values from Go on each call.
 */
package mobile;

public final class QuarantineState implements go.Seq.Proxy {
    private final int refnum;
    
    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }


    public QuarantineState(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof QuarantineState)) {
            return false;
        }
        QuarantineState that = (QuarantineState)o;
        // Compares field by field through the native getters, so two distinct proxies are equal
        // when their Go values match; a null string equals only null.
        String thisHelperPath = getHelperPath();
        String thatHelperPath = that.getHelperPath();
        if (thisHelperPath == null) {
            if (thatHelperPath != null) {
                return false;
            }
        } else if (!thisHelperPath.equals(thatHelperPath)) {
            return false;
        }
        if (getQuarantined() != that.getQuarantined()) {
            return false;
        }
        String thisRemediationCmd = getRemediationCmd();
        String thatRemediationCmd = that.getRemediationCmd();
        if (thisRemediationCmd == null) {
            if (thatRemediationCmd != null) {
                return false;
            }
        } else if (!thisRemediationCmd.equals(thatRemediationCmd)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // The boolean is boxed into the array, and the hash follows the live Go values, so it
        // changes after any setter call.
        return java.util.Arrays.hashCode(new Object[] {getHelperPath(), getQuarantined(), getRemediationCmd() });
    }
    
    @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("QuarantineState").append("{");
      b.append("HelperPath:").append(getHelperPath()).append(",");
      b.append("Quarantined:").append(getQuarantined()).append(",");
      b.append("RemediationCmd:").append(getRemediationCmd()).append(",");
      return b.append("}").toString();
    }
    
    /**
     * __New returns the reference number of a new Go value, which is then tracked like one passed
     * in.
     */
    public QuarantineState() { this.refnum = __New(); go.Seq.trackGoRef(this.refnum, this); }
    
    public final native String getHelperPath();
    public final native void setHelperPath(String v);
    
    public final native boolean getQuarantined();
    public final native void setQuarantined(boolean v);
    
    public final native String getRemediationCmd();
    public final native void setRemediationCmd(String v);
    
    private static native int __New();
    
    static {
        Mobile.touch();
    }
}
