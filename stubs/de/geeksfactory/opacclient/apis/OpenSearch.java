// Stand-in for the host app's library: only the members that this project calls.
package de.geeksfactory.opacclient.apis;

import okhttp3.MultipartBody;

import org.jsoup.Connection;
import org.jsoup.nodes.FormElement;

/**
 * The Open catalogue's search part.
 */
public abstract class OpenSearch extends OkHttpBaseApi {
    /**
     * Puts the fields that the form would submit into a multipart form body, plus the value of
     * the submit button named submitName, when one is named.
     */
    public static MultipartBody.Builder formData(FormElement form, String submitName) {
        MultipartBody.Builder data = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Connection.KeyVal pair : form.formData()) {
            data.addFormDataPart(pair.key(), pair.value());
        }
        if (submitName != null) {
            data.addFormDataPart(submitName, form.select("[name=" + submitName + "]").val());
        }
        return data;
    }
}
