/*
 * Function type that maps one P1 value to an R through apply.
 */
package func;

public interface Mapper<P1, R> {
    R apply(P1 value);
}
