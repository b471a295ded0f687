// Stand-in for org.springframework.http.client.OkHttpClientHttpRequestFactory (Spring 4's, absent from Spring for
// Android 1.0.1, the only one served): a ClientHttpRequestFactory of Spring for Android 1.0.1 doing real HTTP over okhttp 2.
package org.springframework.http.client;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

/**
 * Only the client constructor, the connect and read timeouts and blocking requests are here;
 * Spring 4's class also has a no-argument constructor, setWriteTimeout, createAsyncRequest and
 * destroy.
 */
public class OkHttpClientHttpRequestFactory implements ClientHttpRequestFactory {

    private final OkHttpClient client;

    /** Requests go through the given client, whose timeouts the setters change. */
    public OkHttpClientHttpRequestFactory(OkHttpClient client) {
        this.client = client;
    }

    /** Connect timeout in milliseconds (0: none). */
    public void setConnectTimeout(int connectTimeout) {
        client.setConnectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
    }

    /** Read timeout in milliseconds (0: none). */
    public void setReadTimeout(int readTimeout) {
        client.setReadTimeout(readTimeout, TimeUnit.MILLISECONDS);
    }

    @Override
    public ClientHttpRequest createRequest(URI uri, HttpMethod httpMethod) throws IOException {
        return new OkHttpClientHttpRequest(client, uri, httpMethod);
    }

    /** Spring buffers the body (a form, multipart or converted object), then this sends it with the headers. */
    private static final class OkHttpClientHttpRequest extends AbstractBufferingClientHttpRequest {

        private final OkHttpClient client;
        private final URI uri;
        private final HttpMethod method;

        OkHttpClientHttpRequest(OkHttpClient client, URI uri, HttpMethod method) {
            this.client = client;
            this.uri = uri;
            this.method = method;
        }

        @Override
        public HttpMethod getMethod() {
            return method;
        }

        @Override
        public URI getURI() {
            return uri;
        }

        @Override
        protected ClientHttpResponse executeInternal(HttpHeaders headers, byte[] content) throws IOException {
            String methodName = method.name();
            String rawContentType = headers.getFirst("Content-Type");
            com.squareup.okhttp.MediaType contentType = rawContentType != null && rawContentType.length() > 0
                    ? com.squareup.okhttp.MediaType.parse(rawContentType) : null;
            RequestBody body = content.length > 0
                    || com.squareup.okhttp.internal.http.HttpMethod.requiresRequestBody(methodName)
                    ? RequestBody.create(contentType, content) : null;
            Request.Builder builder = new Request.Builder().url(uri.toURL()).method(methodName, body);
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) {
                    builder.addHeader(entry.getKey(), value);
                }
            }
            return new OkHttpClientHttpResponse(client.newCall(builder.build()).execute());
        }
    }

    /** Any status comes back as it is; Spring's error handler reads it off the status code. */
    private static final class OkHttpClientHttpResponse extends AbstractClientHttpResponse {

        private final Response response;
        private HttpHeaders headers;

        OkHttpClientHttpResponse(Response response) {
            this.response = response;
        }

        @Override
        public int getRawStatusCode() {
            return response.code();
        }

        @Override
        public String getStatusText() {
            return response.message();
        }

        @Override
        public HttpHeaders getHeaders() {
            if (headers == null) {
                headers = new HttpHeaders();
                Headers responseHeaders = response.headers();
                for (String name : responseHeaders.names()) {
                    for (String value : responseHeaders.values(name)) {
                        headers.add(name, value);
                    }
                }
            }
            return headers;
        }

        @Override
        protected InputStream getBodyInternal() throws IOException {
            return response.body().byteStream();
        }

        @Override
        protected void closeInternal() {
            try {
                response.body().close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
