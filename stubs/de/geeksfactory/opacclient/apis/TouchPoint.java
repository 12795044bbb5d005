// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.SearchRequestResult;

import java.io.IOException;

import org.jsoup.Jsoup;

/**
 * The plain search of the stand-in server's TouchPoint part, whose pages are SISIS's plus the
 * hit list's identifier.
 */
public class TouchPoint extends SISIS {

    /**
     * The identifier of the hit list shown last.
     */
    protected String identifier;

    @Override
    protected SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        identifier = Jsoup.parse(html).select(".hits").attr("data-identifier");
        return super.parse_search(html, page);
    }
}
