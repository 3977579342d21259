package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

/**
 * Part of the DLNA renderer stand-in (a device on this machine, for tests and the start): the HTTP
 * server of its UPnP stack, the JDK's HTTP server on a loopback port, handing each request to
 * jUPnP as an {@link HttpExchangeUpnpStream}.
 */
class LoopbackStreamServer implements StreamServer<StreamServerConfiguration> {

    private HttpServer mServer;

    @Override
    public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
        try {
            // Port 0 lets the system pick a free port, which getPort reports once bound.
            mServer = HttpServer.create(new InetSocketAddress(bindAddress, 0), 0);
        } catch (IOException e) {
            throw new InitializationException("Cannot start the renderer's HTTP server", e);
        }
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
                    @Override
                    protected Connection createConnection() {
                        return new Connection() {
                            @Override
                            public boolean isOpen() {
                                return true;
                            }

                            @Override
                            public InetAddress getRemoteAddress() {
                                return exchange.getRemoteAddress().getAddress();
                            }

                            @Override
                            public InetAddress getLocalAddress() {
                                return exchange.getLocalAddress().getAddress();
                            }
                        };
                    }
                }.run();
                exchange.close();
            }
        });
    }

    @Override
    public synchronized int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void run() {
        mServer.start();
    }

    @Override
    public synchronized void stop() {
        mServer.stop(0);
    }

    @Override
    public StreamServerConfiguration getConfiguration() {
        return new StreamServerConfiguration() {
            @Override
            public int getListenPort() {
                // Reports 0 whatever port was actually bound.
                return 0;
            }
        };
    }
}
