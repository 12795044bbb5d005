// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.networking;

import java.io.IOException;

/**
 * The catalogue server could not be reached or did not answer with success.
 */
public class NotReachableException extends IOException {
    public NotReachableException(String message) {
        super(message);
    }
}
