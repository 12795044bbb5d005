/*
 * Extends the SISIS client with result filters and a hidden list field. getSearchFields reads the
 * actual.do page and turns each showAcqList link into a dropdown option whose value is the link's
 * query string. search sends a _newAcq query to showList.do with that string. parse_search builds
 * filter groups from .box1 li.c11 items and keeps each option's refineSearch.do query string as
 * its identifier. filterResults appends that identifier to refineSearch.do and parses the reply as
 * page 1.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.apis.BaseApi;
import de.geeksfactory.opacclient.networking.NotReachableException;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class SISIS extends de.geeksfactory.opacclient.apis.SISIS {
    /**
     * Returns the text after the first "?": "x/list.do?a=1&b=2" gives "a=1&b=2", and a URL without
     * "?" gives an empty string.
     */
    private static String getQuery(String url) {
        String[] split = url.split("\\?", 2);
        if (split.length > 1) {
            return split[1];
        } else {
            return "";
        }
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, NotReachableException, OpacErrorException {
        if (!initialised) {
            start();
        }

        // The identifier is the raw query string that parse_search took from the filter link, and
        // it is appended unchanged.
        String html = httpGet(opac_url + "/refineSearch.do?" + option.getIdentifier(), "UTF-8");
        return parse_search_wrapped(html, 1);
    }

    @Override
    public List<SearchField> getSearchFields()
            throws IOException, JSONException, OpacErrorException {
        List<SearchField> searchFields = super.getSearchFields();

        DropdownSearchField newFilter;
        List<DropdownSearchField.Option> listOptions = new ArrayList<>();
        // The list page is fetched on every call, so this method needs the server to be reachable.
        // Only links with methodToCall=showAcqList and a title longer than two characters become
        // options.
        String newacqUrl = "/actual.do?methodToCall=show";
        Document doc = Jsoup.parse(httpGet(opac_url + newacqUrl, "utf-8"));
        doc.setBaseUri(opac_url);
        for (Element a : doc.getElementsByTag("a")) {
            Map<String, String> params = BaseApi.getQueryParamsFirst(a.absUrl("href"));
            String title = a.text().trim();
            if (params.get("methodToCall") != null && params.get("methodToCall")
                    .equals("showAcqList") && title.length() > 2) {
                // Only the query string is stored, and search rebuilds the full URL from it.
                listOptions.add(new DropdownSearchField.Option(getQuery(a.absUrl("href")), title));
            }

        }
        newFilter = new DropdownSearchField(
                "_newAcq", "Neuerwerbungen", false, listOptions
        );
        newFilter.setVisible(false);
        searchFields.add(newFilter);

        return searchFields;
    }

    @Override
    public int getSupportFlags() {
        return super.getSupportFlags() | 4;
    }

    @Override
    public SearchRequestResult parse_search(String html, int page)
            throws OpacErrorException, SingleResultFound, IOException {
        SearchRequestResult results = super.parse_search(html, page);
        Document doc = Jsoup.parse(html);
        doc.setBaseUri(opac_url);

        // Each li.c11 inside .box1 is one filter group. Its own text, without the text of its
        // children, becomes the label.
        ArrayList<Element> filterBox = doc.select(".box1 li.c11");
        if (filterBox.size() > 0) {
            List<Filter> filters = new ArrayList<>();
            for (Element filterEl : filterBox) {
                Filter filter = new Filter();
                List<Filter.Option> options = new ArrayList<>();
                filter.setLabel(filterEl.ownText().trim());
                // When the first child is a link, that link must carry methodToCall; a group is
                // skipped unless the value is close. The link's id parameter becomes the filter
                // identifier.
                if (filterEl.child(0).tagName().equals("a")) {
                    Map<String, String> params = BaseApi
                            .getQueryParamsFirst(filterEl.child(0).attr("abs:href"));
                    if (!params.get("methodToCall").equals("close")) {
                        continue;
                    }
                    filter.setIdentifier(params.get("id"));
                }
                for (Element opt : filterEl.select("ul li")) {
                    Element a = opt.select("a").first();
                    Filter.Option option = filter.new Option();
                    option.setLabel(a.text().trim());
                    // The test uses the result of cleanUrl, but the parameters are read from the
                    // raw href. Options that do not point at refineSearch.do are dropped.
                    String href = cleanUrl(a.attr("abs:href"));
                    Map<String, String> params = BaseApi.getQueryParamsFirst(a.attr("abs:href"));
                    if (!href.contains("refineSearch.do")) {
                        continue;
                    }
                    // The identifier is the text after the first "?" of the cleaned URL, up to any
                    // second "?".
                    String identifier = href.split("\\?")[1];
                    // showNext marks a load-next option and removeFilter marks an applied one. All
                    // other options also get a count, unless they are load-next.
                    option.setLoadnext(params.get("methodToCall").equals("showNext"));
                    if (params.get("methodToCall").equals("removeFilter")) {
                        option.setIdentifier(identifier);
                        option.setApplied(true);
                    } else {
                        option.setIdentifier(identifier);
                        if (!option.getLoadnext()) {
                            try {
                                // Takes the number in the last parentheses of the item's own text:
                                // "Books (42)" gives 42, and because .* is greedy, "(3) x (42)"
                                // also gives 42. Without parentheses the text stays unchanged and
                                // fails to parse unless it is a plain number; the error is only
                                // printed.
                                option.setResults_expected(Integer.parseInt(opt.ownText()
                                        .replaceAll(".*\\(([0-9]+)\\).*", "$1")));
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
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


    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, NotReachableException, OpacErrorException, JSONException {

        for (SearchQuery singleQuery : query) {
            if (singleQuery.getKey().equals("_newAcq")) {
                // start() runs on every call here, while filterResults first checks initialised.
                // Spaces in the stored query string are sent as %20.
                start();
                return parse_search_wrapped(
                        httpGet(opac_url + "/showList.do?" +
                                singleQuery.getValue().replace(" ", "%20"), "utf-8"), 1
                );
            }
        }

        return super.search(query);
    }

}
