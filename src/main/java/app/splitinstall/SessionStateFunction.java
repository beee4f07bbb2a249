/*
 * Maps the current session state, which is null before the first update, to the state that
 * replaces it.
 */
package app.splitinstall;

import app.config.SessionState;
import app.config.SessionStateData;

public interface SessionStateFunction {

    SessionStateData transition(SessionState sessionState);
}
