/*
 * Stand-in for the maker's AB-test SDK (not available): the listener type whose presence tells the
 * app that the SDK's current-work flags can be read.
 */
package sg.bigo.config;

public interface CurWorkABListener {
}
