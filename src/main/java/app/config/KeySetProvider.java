/*
 * Contract for supplying a set of keys as a raw HashSet.
 */
package app.config;

import java.util.HashSet;

public interface KeySetProvider {

    HashSet keys();
}
