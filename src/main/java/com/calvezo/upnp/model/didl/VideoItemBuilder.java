/*
 * Gathers the item's fields through chained setters; create then turns them into a jUPnP VideoItem
 * with one ResExt. create builds new objects on each call, so one builder can produce several
 * items. The URI type defaults to PUBLIC, so DIDLParserExt writes the resource without its size
 * unless setUriType sets PRIVATE.
 */
package com.calvezo.upnp.model.didl;

import java.net.URI;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.item.Item;
import org.jupnp.support.model.item.VideoItem;

/**
 * Builds the DIDL video item sent to a renderer with the media URI: one resource with the URI,
 * plus title, creator and album art.
 */
public class VideoItemBuilder {

    /**
     * Every item built here is placed under parent id "0".
     */
    private static final String PARENT_ID = "0";

    private final String mId;
    private final String mUrl;
    private final long mSize;
    private final String mProtocolInfo;
    private String mTitle;
    private String mCreator;
    private URI mArtUri;
    private ResExt.UriType mUriType = ResExt.UriType.PUBLIC;

    public VideoItemBuilder(String id, String url, long size, String protocolInfo) {
        mId = id;
        mUrl = url;
        mSize = size;
        mProtocolInfo = protocolInfo;
    }

    public VideoItemBuilder setTitle(String title) {
        mTitle = title;
        return this;
    }

    public VideoItemBuilder setCreator(String creator) {
        mCreator = creator;
        return this;
    }

    /**
     * An empty URI means no art.
     */
    public VideoItemBuilder setArtUri(URI artUri) {
        mArtUri = artUri;
        return this;
    }

    public VideoItemBuilder setUriType(ResExt.UriType uriType) {
        mUriType = uriType;
        return this;
    }

    public Item create() {
        // The size is a primitive long, so it is boxed and never null. A PUBLIC resource still
        // loses it when DIDLParserExt writes the DIDL.
        ResExt res = new ResExt(new ProtocolInfo(mProtocolInfo), mSize, mUrl, mUriType);
        // A title that was never set becomes an empty string. The creator is passed on as it is,
        // null included.
        VideoItem item = new VideoItem(mId, PARENT_ID, mTitle == null ? "" : mTitle, mCreator, res);
        // A null art URI is skipped in the same way as an empty one.
        if (mArtUri != null && mArtUri.toString().length() > 0) {
            item.addProperty(new DIDLObject.Property.UPNP.ALBUM_ART_URI(mArtUri));
        }
        return item;
    }
}
