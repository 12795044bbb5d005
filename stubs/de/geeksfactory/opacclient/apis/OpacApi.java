// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import de.geeksfactory.opacclient.i18n.StringProvider;
import de.geeksfactory.opacclient.networking.HttpClientFactory;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.DetailedItem;
import de.geeksfactory.opacclient.objects.Filter;
import de.geeksfactory.opacclient.objects.Library;
import de.geeksfactory.opacclient.objects.SearchRequestResult;
import de.geeksfactory.opacclient.searchfields.SearchField;
import de.geeksfactory.opacclient.searchfields.SearchQuery;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * What the app calls on a catalogue API.
 */
public interface OpacApi {
    void init(Library library, HttpClientFactory httpClientFactory, boolean debug);

    void start() throws IOException;

    List<SearchField> getSearchFields() throws IOException, OpacErrorException, JSONException;

    SearchRequestResult search(List<SearchQuery> query)
            throws IOException, OpacErrorException, JSONException;

    SearchRequestResult filterResults(Filter filter, Filter.Option option)
            throws IOException, OpacErrorException;

    SearchRequestResult searchGetPage(int page)
            throws IOException, OpacErrorException, JSONException;

    SearchRequestResult volumeSearch(Map<String, String> query)
            throws IOException, OpacErrorException;

    DetailedItem getResultById(String id, String homebranch)
            throws IOException, OpacErrorException;

    DetailedItem getResult(int position) throws IOException, OpacErrorException;

    ReservationResult reservation(DetailedItem item, Account account, int useraction,
            String selection) throws IOException;

    ProlongResult prolong(String media, Account account, int useraction, String selection)
            throws IOException;

    ProlongAllResult prolongAll(Account account, int useraction, String selection)
            throws IOException;

    ProlongAllResult prolongMultiple(List<String> media, Account account, int useraction,
            String selection) throws IOException;

    CancelResult cancel(String media, Account account, int useraction, String selection)
            throws IOException, OpacErrorException;

    AccountData account(Account account) throws IOException, JSONException, OpacErrorException;

    void checkAccountData(Account account)
            throws IOException, JSONException, OpacErrorException;

    String getShareUrl(String id, String title);

    Set<String> getSupportedLanguages() throws IOException;

    void setLanguage(String language);

    void setStringProvider(StringProvider stringProvider);

    /**
     * The app's OpacApi defines SUPPORT_FLAG constants whose bits make up this value; this stub
     * defines none.
     */
    int getSupportFlags();

    boolean shouldUseMeaningDetector();

    /**
     * An error whose message the app shows to the user.
     */
    class OpacErrorException extends Exception {
        public OpacErrorException(String message) {
            super(message);
        }
    }

    /**
     * The answer to one step of an action that may ask the user to choose or confirm.
     */
    class MultiStepResult {
        /**
         * Three values in this stub; the app's library also has CONFIRMATION_NEEDED, for a step
         * where the user must confirm before the action runs.
         */
        public enum Status {
            OK, ERROR, SELECTION_NEEDED
        }

        private final Status status;
        private String message;
        private List<Map<String, String>> selection;
        private List<String[]> details;
        private int actionIdentifier;

        public MultiStepResult(Status status) {
            this.status = status;
        }

        public MultiStepResult(Status status, String message) {
            this.status = status;
            this.message = message;
        }

        public Status getStatus() { return status; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public List<Map<String, String>> getSelection() { return selection; }
        public void setSelection(List<Map<String, String>> selection) { this.selection = selection; }
        public List<String[]> getDetails() { return details; }
        public void setDetails(List<String[]> details) { this.details = details; }
        public int getActionIdentifier() { return actionIdentifier; }
        public void setActionIdentifier(int actionIdentifier) { this.actionIdentifier = actionIdentifier; }
    }

    class ReservationResult extends MultiStepResult {
        public ReservationResult(Status status) {
            super(status);
        }

        public ReservationResult(Status status, String message) {
            super(status, message);
        }
    }

    class ProlongResult extends MultiStepResult {
        public ProlongResult(Status status) {
            super(status);
        }
    }

    class ProlongAllResult extends MultiStepResult {
        public ProlongAllResult(Status status) {
            super(status);
        }
    }

    class CancelResult extends MultiStepResult {
        public CancelResult(Status status) {
            super(status);
        }
    }
}
