/*
 * Extends the account scraper with result filters and a hidden dropdown of list links.
 * parse_search reads each filter header and the sibling elements after it into a Filter, and
 * parseFilterOption turns each group of label, span and input into an option. An option's
 * identifier is the input name, with "=value" added for radio buttons. filterResults toggles the
 * matching input on the form in searchResultDoc, a page held by the superclass, posts that form
 * and parses the reply through parse_search again. getSearchFields adds the hidden _newAcq field
 * of searchhash links, and search handles a query with that key by fetching its URL directly.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.CoverDownloadStrategy;
import de.geeksfactory.opacclient.apis.BaseApi;
import de.geeksfactory.opacclient.apis.OpacApi;
import de.geeksfactory.opacclient.apis.OpenAccountScraper;
import de.geeksfactory.opacclient.apis.OpenSearch;
import de.geeksfactory.opacclient.objects.Detail;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.DropdownSearchField;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MultipartBody;

import org.json.JSONException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.FormElement;
import org.jsoup.select.Elements;

public class OpenScraperWithFilters extends OpenAccountScraper {

    /**
     * Matches labels of the form "text (count)": for "Books (12)", group 1 is "Books" and group 2
     * is "12". The space before the parenthesis is required.
     */
    private static Pattern labelPattern = Pattern.compile("(.*) \\((\\d+)\\)");

    public OpenScraperWithFilters(CoverDownloadStrategy coverStrategy) {
        super(coverStrategy);
    }

    /**
     * The group must contain an input element, because the identifier and the checked state come
     * from it. A count in the label takes precedence over a count in the span text.
     */
    private Filter.Option parseFilterOption(Filter filter, Elements filterCriteria) {
        String label = filterCriteria.select("label").text();
        Element textSpan = filterCriteria.select("span").first();
        String text = null;
        if (textSpan != null) {
            text = textSpan.text();
        }
        Element input = filterCriteria.select("input").first();
        String identifier = input.attr("name");
        // Radio buttons share one name, so the value is appended to tell them apart. For example,
        // name "sort" and value "year" give "sort=year", which filterResults splits on "=" to find
        // the input again.
        if (input.attr("type").equals("radio")) {
            identifier += "=" + input.attr("value");
        }
        int expectedNum = 0;
        Matcher matcher = labelPattern.matcher(label);
        if (matcher.matches()) {
            label = matcher.group(1);
            expectedNum = Integer.parseInt(matcher.group(2));
        } else if (text != null && !text.equals("")) {
            try {
                expectedNum = Integer.parseInt(text.replace("(", "").replace(")", "")
                        .trim());
            } catch (NumberFormatException ignored) {

            }
        } else {
            // Neither a count nor any span text was found, so the label is replaced by the
            // identifier even if it was not empty.
            label = identifier;
        }
        Filter.Option option = filter.new Option(label, identifier);
        option.setResults_expected(expectedNum);
        option.setApplied(input.hasAttr("checked"));

        return option;
    }

    @Override
    public SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacApi.OpacErrorException {
        // The inputs of this stored document are changed in place, so earlier toggles stay in it
        // and are sent again on later calls.
        FormElement fe = (FormElement) searchResultDoc.select("form").first();
        Element input;
        Elements remove = null;
        // For a "name=value" identifier, the input with that value is chosen, and every other
        // input with the same name is collected. For "sort=year", input is sort/year and remove
        // holds the rest of the sort group.
        if (option.getIdentifier().contains("=")) {
            String[] parts = option.getIdentifier().split("=");
            input = searchResultDoc
                    .select("input[name=" + parts[0] + "][value=" + parts[1] + "]").first();
            remove = searchResultDoc.select("input[name=" + parts[0] + "]");
            // Taking the chosen input out of the group keeps the uncheck below from clearing it.
            remove.remove(input);
        } else {
            input = searchResultDoc.select("input[name=" + option.getIdentifier() + "]").first();
        }
        // Load-next options leave all checked states as they are. Otherwise the input is toggled,
        // and checking a radio button clears the others in its group.
        if (!option.getLoadnext()) {
            if (input.hasAttr("checked")) {
                input.removeAttr("checked");
            } else {
                input.attr("checked", "on");
                if (remove != null) {
                    remove.removeAttr("checked");
                }
            }
        }

        // The whole form, with its changed inputs, is serialised, and the option identifier is
        // named as the postback event target. The server thus receives both the new states and the
        // control that changed.
        MultipartBody.Builder data = OpenSearch.formData(fe, null)
                .addFormDataPart("__EVENTTARGET", option.getIdentifier())
                .addFormDataPart("__EVENTARGUMENT", "");

        // abs:action resolves the action against the document base URI. The reply gets the same
        // URL as its base, so its relative links resolve too.
        String url = fe.attr("abs:action");
        String html = httpPost(url, data.build(), "UTF-8");
        Document facetedResult = Jsoup.parse(html);
        facetedResult.setBaseUri(url);

        return parse_search(facetedResult, 1);
    }

    @Override
    public List<SearchField> getSearchFields()
            throws IOException, JSONException, OpacApi.OpacErrorException {
        // The superclass fields are returned unchanged unless the configuration data has
        // urls.new_acq.
        List<SearchField> searchFields = super.getSearchFields();

        List<DropdownSearchField.Option> listOptions = new ArrayList<>();
        if (data.getJSONObject("urls").has("new_acq")) {
            String newacqUrl = "/" + data.getJSONObject("urls").getString("new_acq");
            Document doc = Jsoup.parse(httpGet(opac_url + newacqUrl, getDefaultEncoding()));
            doc.setBaseUri(opac_url);
            // Two page layouts are handled. With .Container-7 blocks, each block adds a bold
            // header entry followed by its links; otherwise every link on the page is scanned.
            if (doc.select(".Container-7").size() > 0) {
                for (Element container : doc.select(".Container-7")) {
                    if (container.select("span[id$=titleLabel]").size() > 0 && container
                            .select("a[href*=searchhash]").size() > 0) {
                        // The header entry has an empty value and only groups the links below it.
                        // It is added only when the block has a title label and at least one
                        // searchhash link.
                        listOptions.add(new DropdownSearchField.Option("",
                                "<b>" + container.select(".dnntitle").text().trim() + "</b>"));
                    }
                    for (Element a : container.select("a")) {
                        Map<String, String> params = BaseApi.getQueryParamsFirst(a.absUrl("href"));
                        String title = a.text().trim();
                        // A link qualifies only with a searchhash parameter and a title longer
                        // than two characters, so "A-Z" is kept and "12" is skipped.
                        if (params.get("searchhash") != null && title.length() > 2) {
                            listOptions.add(new DropdownSearchField.Option(a.absUrl("href"), title));
                        }
                    }
                }
            } else {
                for (Element a : doc.getElementsByTag("a")) {
                    Map<String, String> params = BaseApi.getQueryParamsFirst(a.absUrl("href"));
                    String title = a.text().trim();
                    if (params.get("searchhash") != null && title.length() > 2) {

                        // A truncated title containing "..." is replaced by the .dnntitle text of
                        // the link's great-grandparent, but only when that ancestor has class
                        // Container-9. The link must be nested at least three levels deep.
                        if (title.contains("...") && a.parent().parent().parent()
                                .hasClass("Container-9")
                                && a.parent().parent().parent().select(".dnntitle").size() > 0) {
                            title = a.parent().parent().parent().select(".dnntitle").text();
                        }
                        listOptions.add(new DropdownSearchField.Option(a.absUrl("href"), title));
                    }

                }
            }

            // The field is hidden, and its key _newAcq is what search checks for; the selected
            // value is a full URL.
            DropdownSearchField newFilter = new DropdownSearchField("_newAcq", "Neuerwerbungen",
                    false, listOptions);
            newFilter.setVisible(false);
            searchFields.add(newFilter);
        }

        return searchFields;
    }

    @Override
    public int getSupportFlags() {
        // The OR keeps every superclass flag and adds bits 4 and 0x20.
        return super.getSupportFlags() | 4 | 0x20;
    }

    @Override
    protected DetailedItem parse_result(Document doc) {
        DetailedItem item = super.parse_result(doc);

        // When an element with an id ending in _ekzid exists, a detail is added from the value of
        // the first such element.
        Elements onleihe_ekzid_el = doc.select("[id$=_ekzid]");
        if (onleihe_ekzid_el.size() > 0) {
            item.addDetail(
                    new Detail("_onleihe_id", doc.select("[id$=_ekzid]").val()));
        }

        return item;
    }

    @Override
    protected SearchRequestResult parse_search(Document doc, int page)
            throws OpacApi.OpacErrorException {
        SearchRequestResult results = super.parse_search(doc, page);
        // With no results, or with no facet panel or search-filter div, no filters are parsed.
        if (results.getResults().size() == 0) {
            return results;
        }

        // Takes the first match of either layout: a div whose id ends in facetPanel, or the
        // search-filter div.
        Element filterBox = doc
                .select("div[id$=facetPanel], div.oclc-searchmodule-searchfilter").first();
        if (filterBox == null) {
            return results;
        }

        List<Filter> filters = new ArrayList<>();
        // Each header starts one filter and gives it its text as both label and identifier. The
        // filter's options are the sibling elements that follow, up to the next header.
        for (Element filterHeader : filterBox.select(
                "span.FacetFloatLeftHeader,span.oclc-searchmodule-searchfilter-header, h3.oclc-searchmodule-searchfilter-header")) {
            Filter filter = new Filter();
            filter.setLabel(filterHeader.text());
            filter.setIdentifier(filterHeader.text());
            List<Filter.Option> options = new ArrayList<>();
            Element filterContent = filterHeader.nextElementSibling();
            while (filterContent != null && !filterContent.hasClass("FacetFloatLeftHeader")
                    && !filterContent.hasClass("oclc-searchmodule-searchfilter-header")
                    ) {
                // Screen-reader-only elements are skipped and create no option.
                if (filterContent.hasClass("oclc-screen-reader-only")) {
                    filterContent = filterContent.nextElementSibling();
                    continue;
                }
                if (filterContent.tagName().equals("span") || filterContent.tagName().equals("div")
                        ) {
                    // A radio group holds several options in one element, separated by br tags.
                    // The children between two br tags form one option, and a trailing group
                    // without a br is added after the loop. For example, input, label, br, input,
                    // label gives two options.
                    if (filterContent.select("input[type=radio]").size() > 0) {
                        Elements filterCriteria = new Elements();

                        for (Element child : filterContent.children()) {
                            if (child.tagName().equals("br")) {
                                options.add(parseFilterOption(filter, filterCriteria));
                                filterCriteria = new Elements();
                            } else {
                                filterCriteria.add(child);
                            }
                        }
                        if (filterCriteria.size() > 0) {
                            options.add(parseFilterOption(filter, filterCriteria));
                        }
                    } else {
                        // Any other span or div becomes exactly one option, built from all of its
                        // children.
                        options.add(parseFilterOption(filter, filterContent.children()));
                    }
                } else if (filterContent.tagName().equals("input")) {
                    String label = filterContent.attr("alt");
                    String identifier = filterContent.attr("name");
                    Filter.Option option = filter.new Option(label, identifier);
                    option.setLoadnext(true);
                    options.add(option);
                }
                filterContent = filterContent.nextElementSibling();
            }
            filter.setOptions(options);
            filters.add(filter);
        }
        results.setFilters(filters);
        return results;
    }

    @Override
    public SearchRequestResult search(List<SearchQuery> query)
            throws IOException, JSONException, OpacApi.OpacErrorException {
        // Only the first query with key _newAcq is used, and every other query in the list is then
        // ignored. Its value is the list URL, which is fetched after start() if the client is not
        // yet initialised.
        for (SearchQuery singleQuery : query) {
            if (singleQuery.getKey().equals("_newAcq")) {
                if (!initialised) {
                    start();
                }
                Document doc = Jsoup
                        .parse(httpGet(singleQuery.getValue(), getDefaultEncoding()));
                doc.setBaseUri(singleQuery.getValue());
                return parse_search(doc, 1);
            }
        }
        return super.search(query);
    }

}
