// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient;

/**
 * How the app loads covers. The project only hands it on.
 */
public interface CoverDownloadStrategy {
}
