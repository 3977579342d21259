package com.calvezo.upnp.model.didl;

import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;

/**
 * A DIDL resource that knows whether its URI is a public stream or a file the app serves itself.
 */
public class ResExt extends Res {

    /**
     * PUBLIC: a stream URL of unknown length; PRIVATE: a local file served by the app's media server.
     */
    public enum UriType {
        PUBLIC,
        PRIVATE
    }

    /**
     * Fixed at construction. DIDLParserExt leaves out the size only when this is PUBLIC.
     */
    private final UriType mUriType;

    public ResExt(ProtocolInfo protocolInfo, Long size, String uri, UriType uriType) {
        super(protocolInfo, size, uri);
        mUriType = uriType;
    }

    public UriType getUriType() {
        return mUriType;
    }
}
