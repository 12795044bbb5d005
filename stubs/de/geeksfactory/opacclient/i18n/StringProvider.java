// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.i18n;

/**
 * Hands out the app's texts for the user by their resource name.
 */
public interface StringProvider {
    String getString(String identifier);
}
