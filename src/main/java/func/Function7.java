/*
 * Generic type over seven parameter types and a result; declares no methods.
 */
package func;

public interface Function7<P1, P2, P3, P4, P5, P6, P7, R> {
}
