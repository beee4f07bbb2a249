/*
 * Single-method callback that receives a value and returns nothing.
 */
package app.util.callback;

public interface ValueConsumer<T> {

    void accept(T t);

}
