/*
 * Extends the library's Koha client with browsing of new acquisitions and with facet filters
 * parsed from result pages. getSearchFields adds a hidden dropdown keyed "_newAcq" whose options
 * are the link texts on the OPAC main page. When a query uses that key, search and searchGetPage
 * fetch the main page again, find the link whose text matches the chosen option and parse the page
 * it points to. All other queries go to the parent. search stores the query in searchQuery, so
 * searchGetPage only works after search has run. parseSearch turns each facet link into a filter
 * option whose identifier is the URL that filterResults later fetches.
 */
package net.opacapp.libopacplus.apis

import de.geeksfactory.opacclient.apis.OpacApi
import de.geeksfactory.opacclient.objects.Filter
import de.geeksfactory.opacclient.objects.SearchRequestResult
import de.geeksfactory.opacclient.searchfields.CheckboxSearchField
import de.geeksfactory.opacclient.searchfields.DropdownSearchField
import de.geeksfactory.opacclient.searchfields.SearchField
import de.geeksfactory.opacclient.searchfields.SearchQuery
import de.geeksfactory.opacclient.utils.get
import de.geeksfactory.opacclient.utils.html
import de.geeksfactory.opacclient.utils.text
import org.jsoup.nodes.Document

/**
 * Overrides the default Koha implementation by adding support for browsing new acquisitions.
 */
class Koha : de.geeksfactory.opacclient.apis.Koha() {

    /**
     * Loads the page containing the list containing new acquisition links
     */
    private fun getNewAcquisitionsPage(): Document {
        val url = baseurl + "/cgi-bin/koha/opac-main.pl"
        // Setting the base URI lets "abs:href" turn relative links on this page into absolute
        // URLs.
        return httpGet(url, ENCODING).html.apply { setBaseUri(url) }
    }

    /**
     * Returns the URL of a new acquisition link
     */
    private fun getNewAcquisitionsUrl(name: String): String? {
        // The main page is fetched again on each call, and the first link whose trimmed text
        // equals name wins; null means no link matched.
        getNewAcquisitionsPage().select(".link-page-entry a").forEach {
            if (it.text().trim() == name) return it.attr("abs:href")
        }
        return null
    }

    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult {
        // The identifier is the absolute facet URL built in parseSearch, so fetching it gives the
        // filtered first page.
        val html = httpGet(option.identifier, ENCODING).html.apply { setBaseUri(option.identifier) }
        return parseSearch(html, 1)
    }

    override fun getSearchFields(): List<SearchField>? {
        val fields = super.getSearchFields().toMutableList()
        var available: SearchField? = null
        fields.forEach {
            // The parent's "available" checkbox is removed from the offered fields.
            if (it is CheckboxSearchField && it.id == "available") available = it
        }
        available?.let { fields.remove(it) }

        val newAcqOptions = getNewAcquisitionsPage().select(".link-page-entry a").map {
            // The option key is the trimmed link text, which is what getNewAcquisitionsUrl later
            // compares with the query value.
            DropdownSearchField.Option(it.text.trim(), "<b>${it.text.trim()}</b>")
        }
        val newAcqField = DropdownSearchField("_newAcq", "Neuerwerbungen", false, newAcqOptions)
        // Hidden from the normal search form; it is only reached by setting the "_newAcq" key
        // directly.
        newAcqField.isVisible = false
        return fields + newAcqField
    }

    /**
     * Keeps every flag the parent sets and adds bit 4, e.g. parent flags 1 become 5.
     */
    override fun getSupportFlags(): Int = super.getSupportFlags() or 4

    override fun parseSearch(doc: Document, page: Int): SearchRequestResult {
        val result = super.parseSearch(doc, page)

        val filters = ArrayList<Filter>()
        // Each facet group except availability becomes one Filter, with its id as identifier.
        doc.select("#search-facets > ul > li:not(#availability_facet)").forEach { div ->
            val filter = Filter()
            filter.label = div.ownText() + div.select("h5").text

            val options = ArrayList<Filter.Option>()
            div.select("> ul > li").forEach { li ->
                val option = filter.Option()

                option.label = if (li.select(".facet-label").size > 0) {
                    li.select(".facet-label").text
                } else {
                    li.text
                }

                // Uses the first link's absolute URL with everything from "#" on removed, so the
                // identifier is a plain page URL.
                option.identifier = li.select("a").first()["abs:href"].replace(Regex("#.*$"), "")
                // A facet that is already applied shows a link with the text "x".
                option.setApplied(li.select("a").first().text == "x")
                option.setLoadnext(li.hasClass("showmore"))
                // Keeps only the digits of the count, e.g. "(1.234)" becomes 1234; with no count
                // element it is 0.
                option.setResults_expected(li.select(".facet-count").first()?.text?.replace(Regex("[^\\d]"), "")?.toInt() ?: 0)
                options.add(option)
            }
            filter.options = options
            filter.identifier = div.id()
            filters.add(filter)
        }

        result.filters = filters
        return result
    }

    override fun search(query: List<SearchQuery>): SearchRequestResult {
        // Saved before branching so searchGetPage can repeat this query for later pages.
        searchQuery = query
        query.forEach { q ->
            if (q.getKey() == "_newAcq") {
                // Makes sure start has run before the new-acquisitions page is fetched.
                if (!initialised) start()
                val name = q.getValue()
                // An option name with no matching link on the main page is reported as an internal
                // error.
                val url = getNewAcquisitionsUrl(name) ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
                val html = httpGet(url, ENCODING).html.apply { setBaseUri(url) }
                return parseSearch(html, 1)
            }
        }
        return super.search(query)
    }

    override fun searchGetPage(page: Int): SearchRequestResult {
        // With no earlier call to search there is nothing to page through, so an internal error is
        // thrown.
        val query = searchQuery ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
        query.forEach { q ->
            if (q.getKey() == "_newAcq") {
                if (!initialised) start()
                val name = q.getValue()
                val baseUrl = getNewAcquisitionsUrl(name) ?: throw OpacApi.OpacErrorException(stringProvider.getString("internal_error"))
                // Pages hold 20 items here, so page 3 gets "&offset=40" and page 1 gets
                // "&offset=0".
                val url = "$baseUrl&offset=${(page - 1) * 20}"
                val html = httpGet(url, ENCODING).html.apply { setBaseUri(url) }
                return parseSearch(html, page)
            }
        }
        return super.searchGetPage(page)
    }
}
