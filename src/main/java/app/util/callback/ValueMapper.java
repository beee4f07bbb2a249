/*
 * Single-method function that converts a value of type T into a value of type R.
 */
package app.util.callback;

public interface ValueMapper<T, R> {

    R map(T t);

}
