// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.DetailedItem;

import java.io.IOException;

/**
 * An API whose catalogue also lends eBooks.
 */
public interface EbookServiceApi {
    boolean isEbook(DetailedItem item);

    BookingResult booking(DetailedItem item, Account account, int useraction, String selection)
            throws IOException;

    DownloadResult downloadItem(Account account, String media, int useraction, String selection);

    class BookingResult extends OpacApi.MultiStepResult {
        public BookingResult(Status status) {
            super(status);
        }
    }

    class DownloadResult extends OpacApi.MultiStepResult {
        public DownloadResult(Status status) {
            super(status);
        }
    }
}
