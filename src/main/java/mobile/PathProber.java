/*
 * Java proxy for a Go object in a gomobile binding, named by a reference number, whose trigger and
 * stop run natively.
 */
package mobile;

public final class PathProber implements go.Seq.Proxy
{
    private final int refnum;
    
    @Override
    public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }


    public PathProber(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PathProber)) {
            return false;
        }
        PathProber that = (PathProber)o;
        // With no fields to compare, every PathProber equals every other, and hashCode over an
        // empty array is always 1 to match.
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {  });
    }
    
    @Override public String toString() {
      StringBuilder b = new StringBuilder();
      b.append("PathProber").append("{");
      return b.append("}").toString();
    }
    
    public native void trigger(String host, long port, long timeout);
    public native void stop();
    
    static {
        Mobile.touch();
    }
}
