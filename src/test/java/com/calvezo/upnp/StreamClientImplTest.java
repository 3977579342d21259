/*
 * Serves a UTF-8 body without a Content-Type header from a JDK HttpServer on a free loopback port,
 * and fetches it through StreamClientImpl. The assertions require a STRING body type and the
 * accented characters intact, which holds only when the bytes are decoded as UTF-8.
 */
package com.calvezo.upnp;

import static org.junit.Assert.assertEquals;

import com.calvezo.upnp.transport.StreamClientImpl;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.robolectric.RobolectricTestRunner;

/** J16: a UPnP response without a content type is read as UTF-8 text. */
@RunWith(RobolectricTestRunner.class)
public class StreamClientImplTest {

    @Test
    public void bodyWithoutContentTypeIsReadAsText() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when the
        // URI is built. A backlog of 0 means the default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/desc.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                // Each "é" is two bytes in UTF-8, so the byte count exceeds the string's length.
                // The header therefore uses body.length.
                byte[] body = "<root>Télé</root>".getBytes("UTF-8");
                // A known length makes the server send Content-Length, and no Content-Type header
                // is set anywhere.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        // The abstract configuration is subclassed anonymously only to supply the cached thread
        // pool as its executor.
        StreamClientImpl client = new StreamClientImpl(
                new AbstractStreamClientConfiguration(Executors.newCachedThreadPool()) {
                });
        try {
            StreamResponseMessage response = client.sendRequest(new StreamRequestMessage(UpnpRequest.Method.GET,
                    URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/desc.xml")));
            assertEquals(200, response.getOperation().getStatusCode());
            assertEquals(UpnpMessage.BodyType.STRING, response.getBodyType());
            assertEquals("<root>Télé</root>", response.getBodyString());
        } finally {
            client.stop();
            server.stop(0);
        }
    }
}
