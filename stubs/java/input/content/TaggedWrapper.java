/* Stand-in for the input library's wrapper of committed content. */
package input.content;

public final class TaggedWrapper {
    public final int tag;
    public final Object value;

    public TaggedWrapper(int tag, Object value) {
        this.tag = tag;
        this.value = value;
    }
}
