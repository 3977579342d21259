/*
 * Adapts jUPnP's abstract stream client to the Apache HTTP client. The constructor builds one
 * pooled client whose connect and socket timeouts come from the configuration. createRequest turns
 * each UPnP request message into an Apache request, and createCallable wraps its execution so the
 * base class can run it and, through abort, cancel it. Each response passes through a handler that
 * copies the status, headers and body into a StreamResponseMessage. stop closes the shared client,
 * so it belongs at the end of this client's life.
 */
package com.calvezo.upnp.transport;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.jupnp.transport.spi.InitializationException;

/**
 * jUPnP stream client on the Apache HTTP client: sends the UPnP HTTP requests (descriptors, SOAP
 * actions) and reads the responses with a tolerant response handler.
 */
public class StreamClientImpl extends AbstractStreamClient<StreamClientConfiguration, HttpRequestBase> {
    
    private final static String TAG = StreamClientImpl.class.getName();

    private final StreamClientConfiguration mConfiguration;
    /**
     * Shared by every callable; the pooling connection manager lets concurrent requests reuse
     * connections to the same device.
     */
    private final CloseableHttpClient mHttpClient;
    
    public StreamClientImpl(StreamClientConfiguration configuration) throws InitializationException {
        mConfiguration = configuration;
        // Seconds become milliseconds, e.g. 10 becomes 10000, and the same value bounds both
        // connecting and waiting for data on the socket.
        int timeoutMillis = configuration.getTimeoutSeconds() * 1000;
        // UPnP speaks plain HTTP only, so the client gets no TLS socket factory.
        mHttpClient = HttpClients.custom()
                .setConnectionManager(new PoolingHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setConnectTimeout(timeoutMillis)
                        .setSocketTimeout(timeoutMillis)
                        .build())
                .disableContentCompression()
                .build();
    }

    @Override
    public StreamClientConfiguration getConfiguration() {
        return mConfiguration;
    }

    @Override
    protected HttpRequestBase createRequest(StreamRequestMessage requestMessage) {
        final UpnpRequest operation = requestMessage.getOperation();
        HttpRequestBase request;
        // GET needs no body, so it gets a plain HttpGet. Every other method goes through an
        // anonymous entity-enclosing request whose getMethod returns the operation's own method
        // name, so any verb the operation names is sent as written.
        if (operation.getMethod() == UpnpRequest.Method.GET) {
            request = new HttpGet(operation.getURI());
        } else {
            final String method = operation.getHttpMethodName();
            HttpEntityEnclosingRequestBase entityRequest = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
            entityRequest.setURI(operation.getURI());
            // A string body is sent as text/xml in the message's charset. A byte body carries no
            // content type of its own, so any Content-Type comes only from the copied message
            // headers.
            if (requestMessage.hasBody()) {
                if (requestMessage.getBodyType() == UpnpMessage.BodyType.STRING) {
                    entityRequest.setEntity(new StringEntity(requestMessage.getBodyString(),
                            ContentType.create("text/xml", requestMessage.getContentTypeCharset())));
                } else {
                    entityRequest.setEntity(new ByteArrayEntity(requestMessage.getBodyBytes()));
                }
            }
            request = entityRequest;
        }
        // A minor version of 0 forces HTTP/1.0; any other value keeps the client's default
        // protocol version.
        if (operation.getHttpMinorVersion() == 0) {
            request.setProtocolVersion(HttpVersion.HTTP_1_0);
        }
        // A default User-Agent, built from the message's UDA version, is set only when the message
        // has none, so a caller-supplied one is never doubled.
        if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
            request.setHeader("User-Agent", mConfiguration.getUserAgentValue(
                    requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
        }
        // addHeader rather than setHeader keeps every value of a repeated header as a separate
        // header line.
        for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                // The entity sets its own content length.
                if (!"Content-Length".equalsIgnoreCase(header.getKey())) {
                    request.addHeader(header.getKey(), value);
                }
            }
        }
        return request;
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(final StreamRequestMessage requestMessage,
            final HttpRequestBase request) {
        return new Callable<StreamResponseMessage>() {
            @Override
            public StreamResponseMessage call() throws Exception {
                Log.d(TAG, "Sending HTTP request: " + requestMessage);
                // A new handler is created for each call. With a response handler, the client
                // releases the connection back to the pool once the handler returns.
                return mHttpClient.execute(request, createResponseHandler());
            }
        };
    }

    @Override
    protected void abort(HttpRequestBase request) {
        // Hook the base class uses to cancel a running request; aborting makes the blocked execute
        // call end with an exception.
        request.abort();
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        return false;
    }

    @Override
    public void stop() {
        try {
            // A failed close is only logged, so stop never throws.
            mHttpClient.close();
        } catch (IOException e) {
            Log.w(TAG, "Closing the HTTP client failed: " + e);
        }
    }
    
    /**
     * Returns a new handler on each call; it turns every status code, including errors, into a
     * response message rather than an exception.
     */
    protected ResponseHandler<StreamResponseMessage> createResponseHandler() {
        return new ResponseHandler<StreamResponseMessage>() {
            @Override
            public StreamResponseMessage handleResponse(HttpResponse httpResponse) throws IOException {
                StatusLine statusLine = httpResponse.getStatusLine();
                Log.d(TAG, "Received HTTP response: " + statusLine);

                // Status
                UpnpResponse upnpResponse = new UpnpResponse(statusLine.getStatusCode(), statusLine.getReasonPhrase());
                StreamResponseMessage responseMessage = new StreamResponseMessage(upnpResponse);

                // Headers
                responseMessage.setHeaders(new UpnpHeaders(getHeaders(httpResponse)));

                // Body
                HttpEntity entity = httpResponse.getEntity();
                // An unknown length is reported as -1, so a body without a Content-Length, such as
                // a chunked one, is still read; only a declared length of 0 or a missing entity
                // leaves the message without a body.
                if (entity != null && entity.getContentLength() != 0) {
                    if (responseMessage.isContentTypeMissingOrText()) {
                        Log.d(TAG, "HTTP response message contains text entity");
                        // UTF-8 is only the fallback for a text entity whose content type names no
                        // charset.
                        responseMessage.setBody(UpnpMessage.BodyType.STRING, EntityUtils.toString(entity, "UTF-8"));
                    } else {
                        Log.d(TAG, "HTTP response message contains binary entity");
                        responseMessage.setBody(UpnpMessage.BodyType.BYTES, EntityUtils.toByteArray(entity));
                    }
                }
                return responseMessage;
            }
        };
    }

    /**
     * The response headers by name, each with all its values in order.
     */
    private static Map<String, List<String>> getHeaders(HttpResponse httpResponse) {
        // The LinkedHashMap keeps names in the order they first appear, and names are matched
        // case-sensitively. For example, headers A:1, B:2, A:3 become {A:[1,3], B:[2]}.
        Map<String, List<String>> headers = new LinkedHashMap<>();
        for (Header header : httpResponse.getAllHeaders()) {
            List<String> values = headers.get(header.getName());
            if (values == null) {
                values = new ArrayList<>();
                headers.put(header.getName(), values);
            }
            values.add(header.getValue());
        }
        return headers;
    }

}
