package flipboard.util;

/** Hears one value. */
public interface Callback<T> {
    void call(T value);
}
