/*
 * Adapts an account-processing call to a two-argument function. The constructor captures the API
 * instance, the output lists, the account and the date formatter. Each later response/throwable
 * pair is then passed with them to OpenRest.processAccountResponse.
 */
package net.opacapp.libopacplus.apis;

import de.geeksfactory.opacclient.objects.Account;

import java.util.List;

import java8.util.function.BiFunction;

import okhttp3.Response;

import org.joda.time.format.DateTimeFormatter;

public final class OpenRestResponseHandler implements BiFunction {
    public final OpenRest openRest;
    public final List items;
    public final Account account;
    public final DateTimeFormatter dateFormatter;
    public final List extras;
    public final List ids;

    public OpenRestResponseHandler(OpenRest openRest, List items, Account account, DateTimeFormatter dateFormatter, List extras, List ids) {
        this.openRest = openRest;
        this.items = items;
        this.account = account;
        this.dateFormatter = dateFormatter;
        this.extras = extras;
        this.ids = ids;
    }

    @Override
    public final Object apply(Object response, Object throwable) {
        // The arguments are cast unchecked. The first must be an okhttp Response or null, and the
        // second a Throwable or null; any other type throws ClassCastException here.
        return OpenRest.processAccountResponse(this.openRest, this.items, this.account, this.dateFormatter, this.extras, this.ids, (Response) response, (Throwable) throwable);
    }
}
