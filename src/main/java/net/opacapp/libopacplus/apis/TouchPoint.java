/*
 * Adds result filters to the TouchPoint client. parse_search reads filter groups from .box1 li.c11
 * items, keeps the groups whose first link has methodToCall=open, and builds options from
 * refineSearch.do links. filterResults resets the server to the complete hit list for
 * this.identifier and then requests refineSearch.do with the option's query string. It parses the
 * reply as page 1.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.BaseApi;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Api subclass that adds support for search result filters
 */
public class TouchPoint extends de.geeksfactory.opacclient.apis.TouchPoint {

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacErrorException {
        if (!initialised) {
            start();
        }

        // Go back to the complete hit list before requesting the filtered search
        httpGet(opac_url + "/hitList.do?methodToCall=backToCompleteList&identifier="
                + this.identifier, "UTF-8");

        // The option identifier is the raw query string that parse_search kept from the link.
        String html = httpGet(opac_url +
                "/refineSearch.do?" + option.getIdentifier(), "UTF-8");
        return parse_search_wrapped(html, 1);
    }

    @Override
    protected SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, IOException, SingleResultFound {
        SearchRequestResult results = super.parse_search(html, page);
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(opac_url);

        ArrayList<Element> filterBox = doc.select(".box1 li.c11");
        if (filterBox.size() > 0) {
            List<Filter> filters = new ArrayList<>();
            for (Element filterEl : filterBox) {
                Filter filter = new Filter();
                List<Filter.Option> options = new ArrayList<>();
                // The label is the item's own text. When that text is empty, the trimmed text of
                // the first link is used instead, so the item must then contain a link.
                String label = filterEl.ownText();
                if (label.equals("")) {
                    label = filterEl.select("a").first().text().trim();
                }
                filter.setLabel(label);
                // Only groups whose first child link has methodToCall=open are kept, while the
                // SISIS subclass keeps close. The link's id becomes the filter identifier.
                if (filterEl.child(0).tagName().equals("a")) {
                    Map<String, String> params = BaseApi
                            .getQueryParamsFirst(filterEl.child(0).attr("abs:href"));
                    if (!params.get("methodToCall").equals("open")) {
                        continue;
                    }
                    filter.setIdentifier(params.get("id"));
                }
                for (Element opt : filterEl.select("ul li")) {
                    Element a = opt.select("a").first();
                    Filter.Option option = filter.new Option();
                    option.setLabel(a.text().trim());
                    String href = cleanUrl(a.attr("abs:href"));
                    Map<String, String> params = BaseApi.getQueryParamsFirst(a.attr("abs:href"));
                    if (!href.contains("refineSearch.do")) {
                        continue;
                    }
                    String identifier = href.split("\\?")[1];
                    // Load-next options get neither an identifier nor a count, but they are still
                    // added to the list.
                    option.setLoadnext(params.get("methodToCall").equals("showNext"));
                    if (params.get("methodToCall").equals("removeFilter")) {
                        option.setIdentifier(identifier);
                        option.setApplied(true);
                        // Applied options take their label from the second link in the item, so
                        // such an item needs at least two links.
                        option.setLabel(opt.select("a").get(1).text().trim());
                    } else if (option.getLoadnext()) {
                    } else {
                        option.setIdentifier(identifier);
                        try {
                            // Uses the same greedy extraction as above: "CD (5)" gives 5. A parse
                            // failure only prints the stack trace and leaves the count unset.
                            option.setResults_expected(Integer.parseInt(opt.ownText()
                                    .replaceAll(".*\\(([0-9]+)\\).*", "$1")));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    options.add(option);
                }
                filter.setOptions(options);
                filters.add(filter);
            }
            results.setFilters(filters);
        }

        return results;
    }
}
