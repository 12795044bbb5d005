/*
 * Serves a fixed, in-memory demo catalogue and account instead of talking to a real library
 * server. init fills four lists (search results, matching detail records, lent items and
 * reservations) and only then calls the parent init, so search, getResult and account return empty
 * data until init has run. search ignores the query and always returns all ten entries; getResult
 * maps a position in that list to its detail record. prolong and cancel wait half a second and
 * report success. Every other operation returns null, does nothing or reports no extra features.
 */
package net.opacapp.libopacplus.apis

import de.geeksfactory.opacclient.apis.OkHttpBaseApi
import de.geeksfactory.opacclient.apis.OpacApi
import de.geeksfactory.opacclient.i18n.StringProvider
import de.geeksfactory.opacclient.networking.HttpClientFactory
import de.geeksfactory.opacclient.objects.Account
import de.geeksfactory.opacclient.objects.AccountData
import de.geeksfactory.opacclient.objects.Copy
import de.geeksfactory.opacclient.objects.Detail
import de.geeksfactory.opacclient.objects.DetailedItem
import de.geeksfactory.opacclient.objects.Filter
import de.geeksfactory.opacclient.objects.LentItem
import de.geeksfactory.opacclient.objects.Library
import de.geeksfactory.opacclient.objects.ReservedItem
import de.geeksfactory.opacclient.objects.SearchRequestResult
import de.geeksfactory.opacclient.objects.SearchResult
import de.geeksfactory.opacclient.searchfields.SearchField
import de.geeksfactory.opacclient.searchfields.SearchQuery
import de.geeksfactory.opacclient.searchfields.TextSearchField
import org.joda.time.LocalDate

/**
 * Provides a Demo library API for demonstration purposes.
 */

class DemoApi : OkHttpBaseApi() {

    /**
     * Search results in the order they were added; an entry's index here equals its nr and its
     * index in detailList.
     */
    private val list = ArrayList<SearchResult>()
    /**
     * Grows in step with list, so detailList[i] describes list[i].
     */
    private val detailList = ArrayList<DetailedItem>()
    /**
     * Returned as the account's lent media; filled only by makeLentItem during init.
     */
    private val lentList = ArrayList<LentItem>()
    private val reservedList = ArrayList<ReservedItem>()

    /**
     * Builds a cover URL whose file name is the number padded to two digits, e.g. 1 gives "01.png"
     * and 14 gives "14.png".
     */
    private fun coverUrl(i: Int): String {
        return "https://code.example/demo-covers/blob/master/%02d.png?raw=true".format(i)
    }

    /**
     * Appends one borrowed book with a fixed deadline, branches and barcode, marked renewable so
     * the app offers prolonging it; prolongData is passed back to prolong, which ignores it.
     */
    private fun makeLentItem(name: String, author: String, cover: String) {
        val item = LentItem().apply {
            this.author = author
            this.title = name
            this.cover = cover
            deadline = LocalDate(2020, 2, 20)
            renewable = true
            prolongData = "foo"
            this.homeBranch = "Hauptstelle"
            this.lendingBranch = "Nordstadt"
            this.barcode = "0971443552"
            mediaType = SearchResult.MediaType.BOOK
        }
        lentList += item
    }

    /**
     * Appends one reservation that is ready today; cancelData is what the app hands back to
     * cancel, which ignores it.
     */
    private fun makeReservedItem(name: String, author: String, cover: String) {
        val item = ReservedItem().apply {
            this.author = author
            this.title = name
            this.cover = cover
            this.readyDate = LocalDate.now()
            this.mediaType = SearchResult.MediaType.BOOK
            cancelData = "bar"
        }
        reservedList += item
    }

    /**
     * Adds a matching pair of entries: a short HTML summary to list and a full record to
     * detailList, keeping both lists the same length.
     */
    private fun makeSearchResult(name: String, author: String, year: String, cover: String) {
        list += SearchResult().apply {
            // Read inside apply, before += appends, so the first result gets nr 0, the second 1,
            // and so on, matching list indices.
            this.nr = list.size
            this.innerhtml = "<b>$name</b><br/>$author<br/>$year"
            this.cover = cover
            this.type = SearchResult.MediaType.BOOK
        }
        detailList += DetailedItem().apply {
            this.title = name
            this.cover = cover
            this.isReservable = true
            this.reservation_info = "foo"
            this.addDetail(Detail("Autor", author))
            this.addDetail(Detail("Jahr", year))
            this.addDetail(Detail("Verlag", "Berlin, Herzog Verlag"))
            this.addDetail(Detail("ISBN", "978-201-21500-8"))
            this.addDetail(Detail("Mediengruppe", "Buch"))
            this.addDetail(Detail("Beschreibung", "Er hörte leise Schritte hinter sich. " +
                    "Das bedeutete nichts Gutes. Wer würde ihm schon folgen, spät in der Nacht " +
                    "und dazu noch in dieser engen Gasse mitten im übel beleumundeten " +
                    "Hafenviertel? Gerade jetzt, wo er das Ding seines Lebens gedreht hatte " +
                    "und mit der Beute verschwinden wollte!"))
            // Each title has one copy, shown as lent with a fixed return date.
            this.addCopy(Copy().apply {
                this.branch = "Hauptstelle"
                this.location = "Krimi"
                this.status = "Entliehen"
                this.returnDate = LocalDate(2020, 2, 20)
            })
        }
    }

    /**
     * Each call appends all entries again, so calling init twice doubles every list.
     */
    override fun init(library: Library, httpClientFactory: HttpClientFactory,
            debug: Boolean) {
        // Search results use covers 1 to 10, lent items 11 to 13 and the reservation 14, so no two
        // entries share a cover.
        makeSearchResult("Windschiefe Berufe", "Ulrich Feierabend", "2008", coverUrl(1))
        makeSearchResult("Schnarchende Mühlen und die Knete", "Melanie Wexler",
                "1992", coverUrl(2))
        makeSearchResult("Zweifelnde Nabe in der Provence", "Stephanie Bohm",
                "2019", coverUrl(3))
        makeSearchResult("Vertagtes Geheimnis am Strand", "Sven Faber", "2013",
                coverUrl(4))
        makeSearchResult("Unsere Nonnen", "Sophia Reinhard",
                "1999", coverUrl(5))
        makeSearchResult("Arabischer Knoten der Tante", "Jens Glockner",
                "2003", coverUrl(6))
        makeSearchResult("Ländliche Salben und kein Gemisch", "Petra Winkel",
                "1991", coverUrl(7))
        makeSearchResult("Feste mit Frösten", "Monika Brauer", "1956",
                coverUrl(8))
        makeSearchResult("Die Flossen der plakativen Nummern",
                "Ralf Schreiber", "1949", coverUrl(9))
        makeSearchResult("Flaggenzeichen", "Jennifer Abt", "1964",
                coverUrl(10))

        makeLentItem("Spuren der Helden", "Frank Farber", coverUrl(11))
        makeLentItem("Fenster zum Dessert", "Silke Eggers", coverUrl(12))
        makeLentItem("Das fromme Summen zum Schluß", "Ulrike Meister",
                coverUrl(13))

        makeReservedItem("Sohn der Zahlen", "Mike Brauer", coverUrl(14))

        // Called after the lists are filled, so the data is already in place when the parent init
        // runs.
        super.init(library, httpClientFactory, debug)
    }

    override fun start() {
    }

    /**
     * The query is ignored: any search returns all ten results, with the whole list as one page.
     */
    override fun search(query: List<SearchQuery>): SearchRequestResult {
        return SearchRequestResult(list, list.size, 1, 0)
    }

    override fun searchGetPage(page: Int): SearchRequestResult? {
        return null
    }

    override fun volumeSearch(query: Map<String, String>): SearchRequestResult? {
        return null
    }

    override fun getResultById(id: String, homebranch: String): DetailedItem? {
        return null
    }

    /**
     * position is an index into detailList, valid from 0 to 9 after init; any other value makes
     * the ArrayList throw IndexOutOfBoundsException.
     */
    override fun getResult(position: Int): DetailedItem {
        return detailList[position]
    }

    override fun reservation(item: DetailedItem, account: Account, useraction: Int,
                             selection: String): OpacApi.ReservationResult? {
        return null
    }

    /**
     * Always reports success after a short delay; media, useraction and selection are not read.
     */
    override fun prolong(media: String, account: Account, useraction: Int,
                         selection: String): OpacApi.ProlongResult {
        try {
            Thread.sleep(500L) // Simulate network request
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return OpacApi.ProlongResult(OpacApi.MultiStepResult.Status.OK)
    }

    override fun prolongMultiple(media: MutableList<String>?, account: Account?, useraction: Int,
                                 selection: String?): OpacApi.ProlongAllResult? {
        return null
    }

    override fun prolongAll(account: Account, useraction: Int,
                            selection: String): OpacApi.ProlongAllResult? {
        return null
    }

    /**
     * Like prolong: waits, then reports OK whatever media is given.
     */
    override fun cancel(media: String, account: Account, useraction: Int,
                        selection: String): OpacApi.CancelResult {
        try {
            Thread.sleep(500L) // Simulate network request
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        return OpacApi.CancelResult(OpacApi.MultiStepResult.Status.OK)
    }

    override fun checkAccountData(account: Account) {
    }

    /**
     * The account id is the only value taken from the account; lent items, reservations, expiry
     * and fees are the same fixed demo values for every user.
     */
    override fun account(account: Account): AccountData {
        val data = AccountData(account.id)
        data.lent = lentList
        data.reservations = reservedList
        data.validUntil = "25.02.2025"
        data.pendingFees = "0,00 €"
        return data
    }

    /**
     * Offers a single free-text field with key "free"; since search ignores the query, whatever
     * the user types gives the same results.
     */
    override fun parseSearchFields(): MutableList<SearchField> {
        val fields = ArrayList<SearchField>()
        fields += TextSearchField("free", "Freie Suche", false, false, "Freie Suche", true, false)
        return fields
    }

    override fun filterResults(filter: Filter, option: Filter.Option): SearchRequestResult? {
        return null
    }

    override fun getShareUrl(id: String, title: String): String? {
        return null
    }

    override fun getSupportedLanguages(): MutableSet<String>? {
        return null
    }

    override fun setLanguage(language: String) {
    }

    override fun setStringProvider(stringProvider: StringProvider) {
    }

    /**
     * No optional feature flags are set, so the app should not offer features that depend on them.
     */
    override fun getSupportFlags(): Int {
        return 0
    }

    override fun shouldUseMeaningDetector(): Boolean {
        return false
    }

}
