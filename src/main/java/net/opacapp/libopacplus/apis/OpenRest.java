/*
 * Gives the Open catalogue an account view read from two REST endpoints, loans and reservations,
 * which are requested in parallel. account starts both GETs through get, which turns OkHttp's
 * asynchronous call into a CompletableFuture. Each future is handled by its own
 * OpenRestResponseHandler built over the same items, extras and ids lists, and account waits for
 * both with join. processAccountResponse parses one answer into LentItem or ReservedItem objects
 * in those shared lists. Once both answers are in, account sorts the items by type into the
 * AccountData and joins any fees.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.CoverDownloadStrategy;
import de.geeksfactory.opacclient.objects.Account;
import de.geeksfactory.opacclient.objects.AccountData;
import de.geeksfactory.opacclient.objects.LentItem;
import de.geeksfactory.opacclient.objects.ReservedItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import java8.util.concurrent.CompletableFuture;
import java8.util.concurrent.CompletionException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Open catalogue with the account read from its REST interface. Search, details and filters
 * stay those of OpenScraperWithFilters.
 */
public class OpenRest extends OpenScraperWithFilters {

    public OpenRest(CoverDownloadStrategy coverStrategy) {
        super(coverStrategy);
    }

    /**
     * Turns one REST answer into items, skipping entries whose id is already in ids. Called from
     * OkHttp's threads for both answers at once, so the shared lists are changed under a lock. A
     * failed request or a refused login fails the future, and account() rethrows the cause.
     */
    static Object processAccountResponse(OpenRest openRest, List items, Account account,
            DateTimeFormatter fmt, List extras, List ids, Response response, Throwable throwable) {
        // A transport failure arrives as throwable. Wrapping it in a CompletionException makes
        // join in account throw, and account unwraps the cause there.
        if (throwable != null) {
            throw new CompletionException(throwable);
        }
        // try-with-resources closes the response and its body on every path, including the 401
        // throw.
        try (Response r = response) {
            // A 401 becomes the login error message rather than an IOException.
            if (r.code() == 401) {
                throw new CompletionException(new OpacErrorException(
                        "Benutzername oder Passwort sind nicht korrekt."));
            }
            JSONObject json = new JSONObject(r.body().string());
            // ids is the lock for all three shared lists, not only for itself.
            synchronized (ids) {
                // Each answer adds its fee when it has one; account joins them with ", ", so two
                // fees show as "a, b".
                if (json.has("fee")) {
                    extras.add(json.getString("fee"));
                }
                JSONArray entries = json.getJSONArray("items");
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    String id = entry.getString("id");
                    // An id seen in either answer is taken once; whichever answer is processed
                    // first keeps the entry.
                    if (ids.contains(id)) {
                        continue;
                    }
                    ids.add(id);
                    // An entry with a dueDate is a loan; any other entry is a reservation.
                    if (entry.has("dueDate")) {
                        LentItem item = new LentItem();
                        item.setTitle(entry.optString("title"));
                        item.setAuthor(entry.optString("author"));
                        // A date that does not match fmt throws IllegalArgumentException, which
                        // the catch below does not cover. It fails the future anyway and reaches
                        // account as a cause that is neither OpacErrorException nor IOException,
                        // so account wraps it in an IOException.
                        item.setDeadline(fmt.parseLocalDate(entry.getString("dueDate")));
                        item.setRenewable(entry.optBoolean("renewable"));
                        // The entry's id is the prolong data here and the cancel data for
                        // reservations.
                        item.setProlongData(id);
                        items.add(item);
                    } else {
                        ReservedItem item = new ReservedItem();
                        item.setTitle(entry.optString("title"));
                        item.setAuthor(entry.optString("author"));
                        // Branch stays null when it is missing, while optString gives an empty
                        // string for a missing title or author.
                        item.setBranch(entry.optString("branch", null));
                        if (entry.has("readyDate")) {
                            item.setReadyDate(fmt.parseLocalDate(entry.getString("readyDate")));
                        }
                        if (entry.has("expirationDate")) {
                            item.setExpirationDate(
                                    fmt.parseLocalDate(entry.getString("expirationDate")));
                        }
                        item.setCancelData(id);
                        items.add(item);
                    }
                }
            }
        } catch (IOException | JSONException e) {
            throw new CompletionException(e);
        }
        // Nothing is returned; the parsed items live only in the shared lists.
        return null;
    }

    /**
     * Sends a GET with the account's credentials and completes the future with its answer.
     */
    private CompletableFuture<Response> get(String url, Account account) {
        CompletableFuture<Response> future = new CompletableFuture<>();
        // Every request carries the account's name and password as HTTP Basic credentials.
        Request request = new Request.Builder().url(url)
                .header("Authorization",
                        Credentials.basic(account.getName(), account.getPassword()))
                .build();
        // enqueue returns at once and runs the call on OkHttp's threads, so both requests of
        // account are in flight together.
        http_client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any HTTP status completes the future normally; status codes are checked when the
                // answer is processed.
                future.complete(response);
            }
        });
        return future;
    }

    /**
     * Reads loans and reservations, both requested at once.
     */
    @Override
    @SuppressWarnings("unchecked")
    public AccountData account(Account account)
            throws IOException, JSONException, OpacErrorException {
        // items holds loans and reservations mixed, in the order they were processed; extras
        // collects fee strings; ids tracks entry ids across both answers.
        List<Object> items = new ArrayList<>();
        List<String> extras = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd");
        CompletableFuture<Object> loans = get(opac_url + "/rest/loans", account)
                .handle(new OpenRestResponseHandler(this, items, account, fmt, extras, ids));
        CompletableFuture<Object> reservations = get(opac_url + "/rest/reservations", account)
                .handle(new OpenRestResponseHandler(this, items, account, fmt, extras, ids));
        try {
            // Both joins must return before any data is read, so the lists are complete. A failed
            // loans request throws before the reservations request is waited for.
            loans.join();
            reservations.join();
        } catch (CompletionException e) {
            // The cause is unwrapped so callers see the same types a synchronous call would throw:
            // the login error, an IOException, or anything else wrapped in an IOException.
            if (e.getCause() instanceof OpacErrorException) {
                throw (OpacErrorException) e.getCause();
            } else if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new IOException(e.getCause());
        }

        AccountData data = new AccountData(account.getId());
        List<LentItem> lent = new ArrayList<>();
        List<ReservedItem> reserved = new ArrayList<>();
        // The mixed list is split by type. The order within each list follows the processing
        // order, which can differ between runs because the two answers are handled concurrently.
        for (Object item : items) {
            if (item instanceof LentItem) {
                lent.add((LentItem) item);
            } else {
                reserved.add((ReservedItem) item);
            }
        }
        data.setLent(lent);
        data.setReservations(reserved);
        // Pending fees stay unset when neither answer had a fee.
        if (!extras.isEmpty()) {
            data.setPendingFees(String.join(", ", extras));
        }
        return data;
    }
}
