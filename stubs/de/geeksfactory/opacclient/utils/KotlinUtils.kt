// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.utils

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements

val String.html: Document
    get() = Jsoup.parse(this)

val Element.text: String
    get() = this.text()

val Elements.text: String
    get() = this.text()

operator fun Element.get(name: String): String = this.attr(name)
