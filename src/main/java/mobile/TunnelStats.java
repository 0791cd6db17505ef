/*
 * Gomobile proxy for Go-side tunnel statistics: byte counts, stream and connection counts,
 * connection state and kill-switch flags, a system kill-switch state and error, a start time and
 * data-plane DNS and TCP verdicts. Plain getters and setters reach each field, while separate
 * native methods add to, load and store the byte counts and take related pairs of values in one
 * call. equals, hashCode and toString read all twelve fields from Go on each call.
 */
package mobile;

public final class TunnelStats implements go.Seq.Proxy {
    private final int refnum;
    
    /**
     * Takes an increment n for the down count in Go, unlike storeBytesDown, which takes a value.
     */
    public native void addBytesDown(long n);
    
    
    public native void addBytesUp(long n);
    
    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }


    /**
     * Wraps a Go value that already exists, named by its reference number.
     */
    public TunnelStats(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof TunnelStats)) {
            return false;
        }
        TunnelStats that = (TunnelStats)o;
        // Equality compares all twelve fields in turn, numbers and booleans by value and the two
        // strings with null equal only to null, stopping at the first difference.
        if (getBytesUp() != that.getBytesUp()) {
            return false;
        }
        if (getBytesDown() != that.getBytesDown()) {
            return false;
        }
        if (getActiveStreams() != that.getActiveStreams()) {
            return false;
        }
        if (getConnectionCount() != that.getConnectionCount()) {
            return false;
        }
        if (getConnected() != that.getConnected()) {
            return false;
        }
        String thisConnState = getConnState();
        String thatConnState = that.getConnState();
        if (thisConnState == null) {
            if (thatConnState != null) {
                return false;
            }
        } else if (!thisConnState.equals(thatConnState)) {
            return false;
        }
        if (getKillSwitch() != that.getKillSwitch()) {
            return false;
        }
        if (getSystemKSArmed() != that.getSystemKSArmed()) {
            return false;
        }
        String thisSystemKSError = getSystemKSError();
        String thatSystemKSError = that.getSystemKSError();
        if (thisSystemKSError == null) {
            if (thatSystemKSError != null) {
                return false;
            }
        } else if (!thisSystemKSError.equals(thatSystemKSError)) {
            return false;
        }
        if (getStartTime() != that.getStartTime()) {
            return false;
        }
        if (getDataPlaneDNSOK() != that.getDataPlaneDNSOK()) {
            return false;
        }
        if (getDataPlaneTCPOK() != that.getDataPlaneTCPOK()) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Primitives are boxed for Arrays.hashCode; the result follows live Go values, so two
        // calls a moment apart differ if a byte count changes between them.
        return java.util.Arrays.hashCode(new Object[] {getBytesUp(), getBytesDown(), getActiveStreams(), getConnectionCount(), getConnected(), getConnState(), getKillSwitch(), getSystemKSArmed(), getSystemKSError(), getStartTime(), getDataPlaneDNSOK(), getDataPlaneTCPOK() });
    }
    
    @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("TunnelStats").append("{");
      b.append("BytesUp:").append(getBytesUp()).append(",");
      b.append("BytesDown:").append(getBytesDown()).append(",");
      b.append("ActiveStreams:").append(getActiveStreams()).append(",");
      b.append("ConnectionCount:").append(getConnectionCount()).append(",");
      b.append("Connected:").append(getConnected()).append(",");
      b.append("ConnState:").append(getConnState()).append(",");
      b.append("KillSwitch:").append(getKillSwitch()).append(",");
      b.append("SystemKSArmed:").append(getSystemKSArmed()).append(",");
      b.append("SystemKSError:").append(getSystemKSError()).append(",");
      b.append("StartTime:").append(getStartTime()).append(",");
      b.append("DataPlaneDNSOK:").append(getDataPlaneDNSOK()).append(",");
      b.append("DataPlaneTCPOK:").append(getDataPlaneTCPOK()).append(",");
      // Every field, the last included, is followed by a comma, giving e.g.
      // TunnelStats{BytesUp:0,...,DataPlaneTCPOK:false,}.
      return b.append("}").toString();
    }
    
    /**
     * Asks Go for a new value via __New and tracks its reference number.
     */
    public TunnelStats() { this.refnum = __New(); go.Seq.trackGoRef(this.refnum, this); }
    
    public final native int getActiveStreams();
    public final native void setActiveStreams(int v);
    
    public final native long getBytesDown();
    public final native void setBytesDown(long v);
    public native long loadBytesDown();
    
    
    public final native long getBytesUp();
    public final native void setBytesUp(long v);
    public native long loadBytesUp();
    
    
    public final native boolean getConnected();
    public final native void setConnected(boolean v);
    
    public final native String getConnState();
    public final native void setConnState(String v);
    
    public final native int getConnectionCount();
    public final native void setConnectionCount(int v);
    
    /**
     * Takes the DNS and TCP verdicts together in one native call instead of two setter calls.
     */
    public native void setDataPlaneVerdict(boolean dnsOK, boolean tcpOK);
    
    
    public final native boolean getDataPlaneDNSOK();
    public final native void setDataPlaneDNSOK(boolean v);
    
    public final native boolean getDataPlaneTCPOK();
    public final native void setDataPlaneTCPOK(boolean v);
    
    public final native boolean getKillSwitch();
    public final native void setKillSwitch(boolean v);
    
    /**
     * Takes a state string and a kill-switch flag together in one native call.
     */
    public native void setMuxState(String state, boolean killSwitch);
    
    
    public final native long getStartTime();
    public final native void setStartTime(long v);
    
    public final native boolean getSystemKSArmed();
    public final native void setSystemKSArmed(boolean v);
    
    public final native String getSystemKSError();
    public final native void setSystemKSError(String v);
    
    /**
     * Takes the armed flag and an error string together in one native call.
     */
    public native void setSystemKSState(boolean armed, String errStr);
    
    
    public native void storeBytesDown(long n);
    
    
    public native void storeBytesUp(long n);
    
    private static native int __New();
    
    static {
        Mobile.touch();
    }
}
