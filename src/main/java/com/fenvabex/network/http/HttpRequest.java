package com.fenvabex.network.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one request carries besides its url: headers, url (query) parameters and a JSON body text.
 */
public class HttpRequest {

    final Map<String, String> headerParams;
    final Map<String, String> urlParams;
    final String bodyParams;

    /**
     * The maps are shared, not copied, so additions to the builder after build() show in this
     * request.
     */
    private HttpRequest(ClientBuilder builder) {
        headerParams = builder.headerParams;
        urlParams = builder.urlParams;
        bodyParams = builder.bodyParams;
    }

    public static class ClientBuilder {
        /**
         * Insertion order is kept. Adding a name again replaces its value but keeps its first
         * position.
         */
        private final Map<String, String> headerParams = new LinkedHashMap<>();
        private final Map<String, String> urlParams = new LinkedHashMap<>();
        private String bodyParams;

        public ClientBuilder addHeaderParams(String name, String value) {
            headerParams.put(name, value);
            return this;
        }

        public ClientBuilder addUrlParams(String name, String value) {
            urlParams.put(name, value);
            return this;
        }

        /** The body, sent as is with the type application/json. */
        public ClientBuilder addBodyParams(String json) {
            // A second call replaces the earlier body.
            bodyParams = json;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
