/*
 * Describes one TV channel for the client: its flags, display strings, logos and stream address,
 * plus a parental-control check and a compact binary form. isWatchable combines this channel's
 * content rating, reduced by getBinaryContentRating, with the allowed rating from Settings.
 * toByteArray and fromByteArray write and read a fixed subset of fields in the same order, so the
 * two must change together. _tags is derived from title and group and is refreshed by the
 * constructor, setTitle and setGroup.
 */
package com.calvezo.app.api.model;

import com.calvezo.app.Settings;
import com.calvezo.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Channel {
    private int _id = 0;
    private int _contentRating = 0;
    private boolean _adultContent = false;
    private boolean _hasTvGuide = false;
    private boolean _isFree = false;
    private boolean _isFreeSdMode = false;
    private boolean _isUpnpEnabled = false;

    private String _group = null;
    private String _title = null;
    private String _alias = null;
    private String _logo = null;
	private String _logoBig = null;
	private String _logoExtraBig = null;
    private String _type = null;
    private String _url = null;
    private String _vod_library_url = null;
    /**
     * Combined text of title, a space and group. A null part appears as the word null through
     * string concatenation, so title News with group null gives "News null".
     */
    private String _tags = null;

    public Channel() {}

    public Channel(int id, int contentRating, boolean adultContent, boolean hasTvGuide, boolean isFree, boolean isFreeSdMode, boolean isUpnpEnabled,
    		String group, String title, String alias, String logo, String logoBig, String logoExtraBig, String type, String url, String vod_library_url) {
        this._id = id;
        this._contentRating = contentRating;
        this._adultContent = adultContent;
        this._hasTvGuide = hasTvGuide;
        this._isFree = isFree;
        this._isFreeSdMode = isFreeSdMode;
        this._isUpnpEnabled = isUpnpEnabled;
        this._group = group;
        this._title = title;
        this._alias = alias;
        this._logo = logo;
        this._logoBig = logoBig;
        this._logoExtraBig = logoExtraBig;
        this._type = type;
        this._url = url;
        this._vod_library_url = vod_library_url;
        this._tags = this._title + ' ' + this._group;
    }

    public int getId() {
        return _id;
    }

    public int getContentRating() {
        return _contentRating;
    }

    public boolean isAdultContent() {
        return _adultContent;
    }

    public boolean isHasTvGuide() {
        return _hasTvGuide;
    }

    public boolean isFree() {
        return _isFree;
    }
    
    public boolean isFreeSdMode() {
        return _isFreeSdMode;
    }

    public String getGroup() {
        return _group;
    }

    public String getTitle() {
        return _title;
    }
    
    public String getAlias() {
        return _alias;
    }

    public String getLogo() {
        return _logo;
    }

    public String getType() {
        return _type;
    }

    public String getUrl() {
        return _url;
    }
    
    public String getVodUrl() {
    	return _vod_library_url; 
    }
    
    public String getTags() {
    	return _tags;
    }
    
    public boolean isVod() {
        // The match ignores case, so VOD and Vod also count, and a null type gives false.
        return _type != null && _type.equalsIgnoreCase("vod");
    }
    
	public boolean isVox() {
	    return _type != null && _type.equalsIgnoreCase("vox");
	}
    
    public void setId(int id) {
        this._id = id;
    }

    public void setContentRating(int contentRating) {
        this._contentRating = contentRating;
    }
    
    public void setAdultContent(boolean adultContent) {
        this._adultContent = adultContent;
    }

    public void setHasTvGuide(boolean hasTvGuide) {
        this._hasTvGuide = hasTvGuide;
    }
    
    public void setFree(boolean isFree) {
        this._isFree = isFree;
    }
    
    public void setFreeSdMode(boolean isFreeSdMode) {
        this._isFreeSdMode = isFreeSdMode;
    }

	public boolean isUpnpEnabled() {
		return _isUpnpEnabled;
	}

	public void setUpnpEnabled(boolean isUpnpEnabled) {
		this._isUpnpEnabled = isUpnpEnabled;
	}

    public void setGroup(String group) {
        this._group = group;
        this._tags = this.getTitle() + ' ' + group;
    }

    public void setTitle(String title) {
        this._title = title;
        this._tags = title + ' ' + this.getGroup();
    }
	
    public void setLogo(String logo) {
        this._logo = logo;
    }

    public void setType(String type) {
        this._type = type;
    }
    
    public void setUrl(String url) {
        this._url = url;
    }

	public String getLogoBig() {
		return this._logoBig;
	}

	public void setLogoBig(String logoBig) {
		this._logoBig = logoBig;
	}

	public String getLogoExtraBig() {
		return _logoExtraBig;
	}

	public void setLogoExtraBig(String logoExtraBig) {
		this._logoExtraBig = logoExtraBig;
	}

	public boolean isFake() {
		String url = this.getUrl();
		// Matches the type web case-sensitively, unlike isVod and isVox, and also needs a
		// non-empty url.
		return this.getType().equals("web") && url != null && url.length() > 0;
	}
	
	public boolean isWatchable() {
		boolean result = true;
		int restriction = getBinaryContentRating(getContentRating());
		int parental = Settings.getInstance().getParentalControl().getAllowedContentRating();
		
		// A rating of 0 or -1 on either side leaves the channel watchable. Otherwise bits 0-6 are
		// a level compared by size, and bits 8-15 are flags that block on any overlap. Example:
		// restriction 0x0210 with parental 0x0120 passes, since level 16 is not above 32 and flags
		// 0x02 and 0x01 do not meet, while parental 0x0220 shares flag 0x0200 and blocks.
		if(restriction != 0 && parental != 0 && restriction != -1 && parental != -1) {
			if((restriction & 127) > (parental & 127)) {
				result = false;
			} else if ((restriction & 65280 & (parental & 65280)) != 0) {
				result = false;
			}
		}
		
		return result;
	}

	// Keeps only the highest set bit of the low rating bits, plus the upper flag byte
	private int getBinaryContentRating(int value) {
		int result = 0;
		// Zero and negative ratings map to 0, which isWatchable treats as unrestricted.
		if (value <= 0) {
			return result;
		}
		int number = value & 63;
		int mask = 32;
		// Scans from bit 5 down, and once the first set bit is stored in result, every lower bit
		// is cleared from number. Example: value 0x0213 gives number 0x13 (10011b) and result 16
		// at mask 16; bits 1 and 0 are then cleared, leaving number 16, so the method returns (16
		// | 0xff00) & 0x0213 = 0x0210. Bits 6 and 7, and any above 15, are always dropped.
		for (; mask != 0; mask >>= 1) {
			if (result == 0) {
				result = mask & number;
			} else {
				number &= ~mask;
			}
		}
		return (number | (0xff << 8)) & value;
	}
	
	public void fromByteArray(byte[] input) {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		DataInputStream in = new DataInputStream(bais);
		
		try {
			// Reads in exactly the order toByteArray writes. Alias, logoExtraBig, the UPnP flag
			// and the VOD URL are not in the stream and keep their values, and _tags is not
			// recomputed. Empty strings written for null fields come back as empty strings, not
			// null. Short or malformed input is only logged, leaving set the fields read so far.
			this._id = in.readInt();
			this._contentRating = in.readInt();
			this._adultContent = in.readBoolean();
			this._hasTvGuide = in.readBoolean();
			this._isFree = in.readBoolean();
			this._isFreeSdMode = in.readBoolean();
			this._group = in.readUTF();
			this._title = in.readUTF();
			this._logo = in.readUTF();
			this._logoBig = in.readUTF();
			this._type = in.readUTF();
			this._url = in.readUTF();
			
			in.close();
		}  catch (Exception e) {
			Log.d(e.getMessage());
		}
	}
	
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		
		try {
			out.writeInt(this._id);
			out.writeInt(this._contentRating);
			out.writeBoolean(this._adultContent);
			out.writeBoolean(this._hasTvGuide);
			out.writeBoolean(this._isFree);
			out.writeBoolean(this._isFreeSdMode);
			// writeUTF cannot take null, so null strings are written as empty ones.
			out.writeUTF(this._group == null ? "" : this._group);
			out.writeUTF(this._title == null ? "" : this._title);
			out.writeUTF(this._logo == null ? "" : this._logo);
			out.writeUTF(this._logoBig == null ? "" : this._logoBig);
			out.writeUTF(this._type == null ? "" : this._type);
			out.writeUTF(this._url == null ? "" : this._url);

			out.close();
		} catch (Exception e) {
			Log.d(e.getMessage());
		}

		return baos.toByteArray();
	}

	@Override
	public String toString() {
		String type = getType();
		if (type == null || type.length() <= 0)
			type = "default";
		// Produces text such as 5: 'News' (default) when the type is null or empty.
		return getId() + ": '" + getTitle() + "' (" + type + ")";
	}
}
