package app.util;

/** Stand-in for the Flutter engine's holder of its two platform-view controllers. */
public final class ValueHolder {
    public final Object first;
    public final Object second;

    public ValueHolder(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
