/*
 * Changes the DIDL-Lite output only for a PUBLIC ResExt that has a size. Every other resource is
 * passed through unchanged.
 */
package com.calvezo.upnp.model.didl;

import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.Res;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * DIDL-Lite writer that leaves out the size of public streams, whose length is unknown.
 */
public class DIDLParserExt extends DIDLParser {

    @Override
    protected void generateResource(Res resource, Document descriptor, Element parent) {
        if (resource instanceof ResExt && ((ResExt) resource).getUriType() == ResExt.UriType.PUBLIC
                && resource.getSize() != null) {
            // The copy keeps the protocol info and the URI but has a null size, so no size is
            // written. Other fields of the resource are not carried over.
            Res unsized = new Res(resource.getProtocolInfo(), null, resource.getValue());
            super.generateResource(unsized, descriptor, parent);
        } else {
            super.generateResource(resource, descriptor, parent);
        }
    }
}
