package com.calvezo.upnp.transport;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;
import org.fourthline.cling.model.message.StreamResponseMessage;
import org.fourthline.cling.model.message.UpnpHeaders;
import org.fourthline.cling.model.message.UpnpMessage;
import org.fourthline.cling.model.message.UpnpResponse;
import org.fourthline.cling.transport.impl.apache.HeaderUtil;
import org.fourthline.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.spi.InitializationException;

/**
 * Replaces only the response handler of the Apache-based Cling stream client; request sending and
 * configuration stay with the superclass.
 */
public class StreamClientImpl extends org.fourthline.cling.transport.impl.apache.StreamClientImpl {
    
    private final static String TAG = StreamClientImpl.class.getName();
    
    public StreamClientImpl(StreamClientConfigurationImpl configuration) throws InitializationException {
        super(configuration);
    }
    
    @Override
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
                responseMessage.setHeaders(new UpnpHeaders(HeaderUtil.get(httpResponse)));

                // Body
                HttpEntity entity = httpResponse.getEntity();
                // A null entity or a declared length of zero leaves the message without a body; an
                // unknown length (-1) still reads the body.
                if (entity != null && entity.getContentLength() != 0) {
                    // A missing Content-Type counts as text, so such bodies are decoded as UTF-8
                    // strings rather than kept as bytes.
                    if (responseMessage.isContentTypeMissingOrText()) {
                        Log.d(TAG, "HTTP response message contains text entity");
                        // UTF-8 is the fallback charset, used only when the entity declares none.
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

}
