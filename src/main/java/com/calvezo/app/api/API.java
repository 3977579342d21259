/*
 * Talks to the service through a singleton created on first use. The static identity fields must
 * be filled before the first request, because init() sends them to open a session and
 * getUserAgent() builds the header from them. init() also stores the service's settings, share
 * data, featured group and ad configuration, which the getters then hand out. Each account,
 * channel, recording and cart method builds a parameter table and goes through request(), which
 * opens a session when needed and retries once after a 410. get() and post() turn a failed or
 * unparsable answer into null, and the public methods pass that on as null or false.
 */
package com.calvezo.app.api;

import android.text.TextUtils;

import com.calvezo.app.api.model.AdsConfig;
import com.calvezo.app.api.model.Banner;
import com.calvezo.app.api.model.BannersConfig;
import com.calvezo.app.api.model.Cart;
import com.calvezo.app.api.model.Channel;
import com.calvezo.app.api.model.ChannelInfo;
import com.calvezo.app.api.model.ChannelStream;
import com.calvezo.app.api.model.Group;
import com.calvezo.app.api.model.Location;
import com.calvezo.app.api.model.MopubConfig;
import com.calvezo.app.api.model.RecordingRequest;
import com.calvezo.app.api.model.Session;
import com.calvezo.app.api.model.Setting;
import com.calvezo.app.api.model.Share;
import com.calvezo.app.api.model.Subscription;
import com.calvezo.app.api.model.TVGuide;
import com.calvezo.app.api.model.TVGuideImage;
import com.calvezo.app.api.model.TVGuideItem;
import com.calvezo.app.api.model.User;
import com.calvezo.app.api.model.UserSubscriptions;
import com.calvezo.app.api.util.HttpResponse;
import com.calvezo.app.api.util.android.HttpClient;
import com.calvezo.app.event.ApiEvent;
import com.calvezo.util.Log;

import org.joda.money.CurrencyUnit;
import org.joda.money.Money;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import de.greenrobot.event.EventBus;

/**
 * The client of the service: the application's identity fields, set once by CalveZoTV, and the
 * session and requests of the app. Every request goes to {@code <base>/api/<method>} through
 * Session and HttpClient; a session the server no longer knows (410) is opened again, with the
 * user logged in again, and the request sent once more.
 */
public class API {
    private static final String TAG = Log.makeLogTag(API.class);

    /**
     * Identity of the app and device, written from outside. init() sends most of them, and put()
     * leaves out any that are null.
     */
    public static String androidApiUrl;
    public static String androidApiBundleName;
    public static boolean isAndroidDebug;
    public static boolean isAndroidDevice;
    public static boolean isAndroidGoogleTV;
    public static String androidAppVersion;
    public static String androidAppApiVersion;
    public static String androidAppApiRelease;
    public static String androidDeviceModel;
    public static String androidDeviceManufacturer;
    public static String androidDeviceBuildId;
    public static String androidDeviceId;
    public static String androidNetworkType;
    public static String androidDeviceLanguage;
    public static String androidDeviceLocale;
    public static String androidDeviceTablet;
    public static String androidScreenSize;
    public static String androidPackageName;
    public static String androidFacebookId;
    public static String androidAffiliateId;
    public static String androidBambooBuildKey;
    public static String androidAppId;
    public static String androidAppSecret;

    /**
     * Created on the first getInstance() call; getInstance is synchronized, so concurrent first
     * calls still get one instance.
     */
    private static API mInstance;

    private final Session mSession = new Session();
    private final UserSubscriptions mUserSubscriptions = new UserSubscriptions();
    private final Cart mCart = new Cart();
    /**
     * volatile, so isAvailable() sees on any thread what init() or resetSession() last wrote,
     * without taking the lock.
     */
    private volatile boolean mAvailable;
    private User mUser;
    private String mFacebookToken;
    private Location mLocation = new Location();
    private Setting mSetting = new Setting();
    private Share mShare;
    private Group mFeaturedGroup;
    /**
     * Each ad config starts empty and is rebuilt on every init(), so after a new session these
     * hold the latest answer.
     */
    private AdsConfig mGoogleIma = new AdsConfig(null);
    private AdsConfig mSmartclip = new AdsConfig(null);
    private AdsConfig mBrightroll = new AdsConfig(null);
    private MopubConfig mMopub = new MopubConfig(null);
    private BannersConfig mDfpBanners = new BannersConfig();
    /**
     * Stays -1 until an init() answer brings a skip time.
     */
    private int mAdsSkipTime = -1;
    private Set<Integer> mAdsChannels = new HashSet<Integer>();
    private boolean mGoogleTrackerEnabled;

    public static synchronized API getInstance() {
        if (mInstance == null) {
            mInstance = new API();
        }
        return mInstance;
    }

    /**
     * True once a session is open.
     */
    public static boolean isAvailable() {
        // Both must hold: the flag set at the end of a successful init() and a non-empty session
        // key from Session.
        return getInstance().mAvailable && !TextUtils.isEmpty(Session.getSession());
    }

    /**
     * The User-Agent header: the bundle and version of the app, then the device it runs on.
     */
    public static String getUserAgent() {
        // Fields that are null show up as the text "null", through string concatenation. For
        // example, bundle "app" and version "2.1" start the header with "app/2.1 (Android ".
        return androidApiBundleName + "/" + androidAppVersion
                + " (Android " + androidAppApiRelease + "; API " + androidAppApiVersion
                + "; " + androidDeviceManufacturer + " " + androidDeviceModel
                + "; " + androidScreenSize + "; tablet " + androidDeviceTablet + ")";
    }

    /**
     * Lower-case hex MD5 of the text, 32 characters.
     */
    public static String md5(String text) {
        try {
            // %032x pads with leading zeros. BigInteger drops leading zero bytes, so a digest that
            // starts with a zero byte would otherwise print fewer than 32 characters. Every Java
            // platform must provide MD5.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, hash));
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Opens a session with the app's identity and takes the service's settings from the answer.
     * A user who was logged in is logged in again on the new session.
     */
    public synchronized void init() throws Exception {
        // The base URL is seeded from androidApiUrl only while Session has no home URL. Otherwise
        // the base set by an earlier init() answer is kept.
        if (TextUtils.isEmpty(mSession.getHomeUrl())) {
            mSession.setBaseUrl(androidApiUrl);
        }
        // Cleared first, so isAvailable() stays false until the answer brings a new key.
        mSession.setSession("");
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "app_id", androidAppId);
        put(params, "app_secret", androidAppSecret);
        put(params, "bundle", androidApiBundleName);
        put(params, "app_version", androidAppVersion);
        put(params, "api_version", androidAppApiVersion);
        put(params, "api_release", androidAppApiRelease);
        put(params, "device_id", androidDeviceId);
        put(params, "device_model", androidDeviceModel);
        put(params, "device_manufacturer", androidDeviceManufacturer);
        put(params, "device_build", androidDeviceBuildId);
        put(params, "device_tablet", androidDeviceTablet);
        put(params, "google_tv", Boolean.toString(isAndroidGoogleTV));
        put(params, "screen_size", androidScreenSize);
        put(params, "network_type", androidNetworkType);
        put(params, "language", androidDeviceLanguage);
        put(params, "locale", androidDeviceLocale);
        put(params, "affid", androidAffiliateId);
        // Calls HttpClient directly, not request(), because request() would call init() again.
        HttpResponse response = HttpClient.post(Session.url("init"), Session.getParams(params));
        if (!response.isSuccess()) {
            // Any failure here, including a missing server_time or session_key below, is thrown.
            // request() catches it and returns its 400 response.
            throw new Exception("init: " + response);
        }
        JSONObject answer = new JSONObject(response.getContent());
        // The answer may move every later request to another base URL.
        mSession.setBaseUrl(answer.optString("base_url", androidApiUrl));
        mSession.setServerTime(answer.getLong("server_time"));
        mSession.setAffiliateId(answer.optString("affiliate_id", ""));
        mSession.setSession(answer.getString("session_key"));
        readSettings(answer);
        // Set last, once the key and the settings are stored.
        mAvailable = true;

        // Logging in again goes through post() and request(). mAvailable is already true, so this
        // doesn't start init() again. A user who came through a token is logged in again with the
        // stored token, anyone else with the kept e-mail and password. When that fails the user is
        // cleared, which also empties the cart and the subscriptions.
        User user = mUser;
        if (user != null) {
            User again = mFacebookToken != null ? facebookLogin(mFacebookToken)
                    : login(user.getEmail(), user.getPlainPassword());
            if (again == null) {
                setUser(null);
            }
        }
    }

    /**
     * Missing sections are handled differently. Missing settings keep the previous value. Share
     * and featured group become null, and the ads and banners become empty configs with a skip
     * time of -1.
     */
    private void readSettings(JSONObject answer) {
        JSONObject settings = answer.optJSONObject("settings");
        if (settings != null) {
            mSetting = new Setting(settings.optBoolean("facebook_login"), settings.optBoolean("expand_groups"),
                    settings.optInt("channel_play"), "high".equals(settings.optString("quality")));
        }
        JSONObject share = answer.optJSONObject("share");
        mShare = share == null ? null : new Share(share.optBoolean("enabled"), share.optString("title"),
                share.optString("description"), share.optString("link"));
        JSONObject featured = answer.optJSONObject("featured_group");
        mFeaturedGroup = featured == null ? null : parseGroup(featured);
        mGoogleTrackerEnabled = answer.optBoolean("google_tracker");

        JSONObject ads = answer.optJSONObject("ads");
        if (ads == null) {
            ads = new JSONObject();
        }
        mAdsSkipTime = ads.optInt("skip_time", -1);
        mGoogleIma = new AdsConfig(ads.optString("google_ima", null));
        mSmartclip = new AdsConfig(ads.optString("smartclip", null));
        mBrightroll = new AdsConfig(ads.optString("brightroll", null));
        mAdsChannels = new HashSet<Integer>();
        JSONArray channels = ads.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            mAdsChannels.add(channels.optInt(i));
        }
        JSONObject mopub = ads.optJSONObject("mopub");
        mMopub = new MopubConfig(mopub == null ? null : mopub.optString("fullscreen", null));
        addBanners(mMopub, mopub == null ? null : mopub.optJSONArray("banners"));
        mDfpBanners = new BannersConfig();
        addBanners(mDfpBanners, ads.optJSONArray("dfp_banners"));
    }

    /**
     * A banner with a missing field or an unknown type is logged and skipped, so one bad entry
     * doesn't lose the others. The type is matched in upper case, so "leaderboard" finds
     * LEADERBOARD.
     */
    private static void addBanners(BannersConfig config, JSONArray banners) {
        for (int i = 0; banners != null && i < banners.length(); i++) {
            JSONObject banner = banners.optJSONObject(i);
            try {
                config.addBanner(new Banner(banner.getString("id"), banner.getInt("width"), banner.getInt("height"),
                        Banner.BannerType.valueOf(banner.getString("type").toUpperCase(java.util.Locale.US))));
            }
            catch (Exception e) {
                Log.w(TAG, "Banner left out: " + banner, e);
            }
        }
    }

    /**
     * Forgets the session, so that isAvailable() is false and init() runs again.
     */
    public synchronized void resetSession() {
        // request() calls this after a 410, and the next request then runs init() again.
        mAvailable = false;
        mSession.setSession("");
    }

    public Session getSession() {
        return mSession;
    }

    // ---- account ----

    public boolean isLoggedIn() {
        return mUser != null;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Sets (or, with null, clears) the logged-in user and tells the screens.
     */
    public void setUser(User user) {
        // Clearing the user also drops the token, the user's subscriptions and the cart; setting a
        // user keeps them. The event is posted in both cases, even when the state doesn't change.
        mUser = user;
        if (user == null) {
            mFacebookToken = null;
            mUserSubscriptions.reset();
            mCart.reset();
        }
        EventBus.getDefault().post(new ApiEvent.AuthorizationChanged());
    }

    /**
     * @return the user, or null when the e-mail or password is wrong
     */
    public User login(String email, String password) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "email", email);
        put(params, "password", password);
        // post() returns null for any failure, so a wrong password and a network error look the
        // same to the caller.
        JSONObject answer = post("login", params);
        if (answer == null) {
            return null;
        }
        // Cleared so that a later init() logs in again with the e-mail and password, not with an
        // old token.
        mFacebookToken = null;
        return takeUser(answer.optJSONObject("user"), email, password);
    }

    /**
     * @return the user the Facebook access token belongs to, or null
     */
    public User facebookLogin(String token) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "token", token);
        JSONObject answer = post("facebook_login", params);
        if (answer == null) {
            return null;
        }
        mFacebookToken = token;
        return takeUser(answer.optJSONObject("user"), null, null);
    }

    /**
     * Registers the account and logs it in.
     *
     * @return the new user, or a user that carries the server's reason for refusing
     */
    public User register(String email, String password) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "email", email);
        put(params, "password", password);
        // Uses request() directly rather than post(), so the server's refusal message can reach
        // the caller through User.createError.
        HttpResponse response = request("register", params, true);
        if (!response.isSuccess()) {
            return User.createError(response.getResponseMessage());
        }
        try {
            mFacebookToken = null;
            return takeUser(new JSONObject(response.getContent()).getJSONObject("user"), email, password);
        }
        catch (JSONException e) {
            return User.createError(e.getMessage());
        }
    }

    private User takeUser(JSONObject user, String email, String password) {
        if (user == null) {
            return null;
        }
        readUserSubscriptions(user.optJSONArray("subscriptions"));
        // On the token path no e-mail is given, so it is taken from the answer. The password is
        // kept so that init() can log in again.
        User result = new User(email != null ? email : user.optString("email"), password, user.optBoolean("located"));
        setUser(result);
        return result;
    }

    private void readUserSubscriptions(JSONArray subscriptions) {
        // The set is rebuilt from this list alone. Each id counts as a subscription; "common" ones
        // also count for isSubscriber(), and "vod" or "vox" ones, in any case, for
        // isVodVoxSubscriber().
        mUserSubscriptions.reset();
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject subscription = subscriptions.optJSONObject(i);
            int id = subscription.optInt("id");
            String type = subscription.optString("type");
            mUserSubscriptions.addSubscription(id);
            if ("common".equalsIgnoreCase(type)) {
                mUserSubscriptions.addCommonSubscription(id);
            }
            else if ("vod".equalsIgnoreCase(type) || "vox".equalsIgnoreCase(type)) {
                mUserSubscriptions.addVodVoxSubscription(id);
            }
        }
    }

    /**
     * Asks the service to mail the password.
     *
     * @return non-null when the mail goes out, null for an unknown e-mail or an error
     */
    public Object remind(String email) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "email", email);
        return post("remind", params);
    }

    public void logout() {
        // The local user is cleared even when the server call fails.
        post("logout", new Hashtable<String, String>());
        setUser(null);
    }

    /**
     * Stores the user's country and city.
     */
    public HttpResponse sendLocation(String countryCode, String city) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "country", countryCode);
        put(params, "city", city);
        HttpResponse response = request("location", params, true);
        // The flag is set on the kept user only after a successful answer. The raw response is
        // returned so the caller can read the status.
        if (response.isSuccess() && mUser != null) {
            mUser.setLocated(true);
        }
        return response;
    }

    public boolean isDvrEnabled() {
        // Recording depends only on being logged in, not on any pack.
        return isLoggedIn();
    }

    public boolean isSubscriber() {
        return mUserSubscriptions.isCommonSubscriber();
    }

    public boolean isVodVoxSubscriber() {
        return mUserSubscriptions.isVodVoxSubscriber();
    }

    public boolean isUserSubscribed(int subscriptionId) {
        return mUserSubscriptions.isSubscribed(subscriptionId);
    }

    // ---- channels and guide ----

    /**
     * @return "groups" → Vector&lt;Group&gt; and "channels" → Hashtable&lt;Integer, Channel&gt;, or null
     */
    public Map<String, Object> getChannels() {
        JSONObject answer = get("channels", new Hashtable<String, String>());
        if (answer == null) {
            return null;
        }
        // Groups keep the server's order. Channels are keyed by id, so a later entry with the same
        // id replaces an earlier one.
        Vector<Group> groups = new Vector<Group>();
        JSONArray groupList = answer.optJSONArray("groups");
        for (int i = 0; groupList != null && i < groupList.length(); i++) {
            groups.add(parseGroup(groupList.optJSONObject(i)));
        }
        Hashtable<Integer, Channel> channels = new Hashtable<Integer, Channel>();
        JSONArray channelList = answer.optJSONArray("channels");
        for (int i = 0; channelList != null && i < channelList.length(); i++) {
            JSONObject c = channelList.optJSONObject(i);
            // Optional texts such as logo and url fall back to null, so the Channel gets null, not
            // an empty string, when a key is missing.
            channels.put(c.optInt("id"), new Channel(c.optInt("id"), c.optInt("content_rating"),
                    c.optBoolean("adult"), c.optBoolean("has_tvguide"), c.optBoolean("free"),
                    c.optBoolean("free_sd"), c.optBoolean("upnp"), c.optString("group"), c.optString("title"),
                    c.optString("alias"), c.optString("logo", null), c.optString("logo_big", null),
                    c.optString("logo_extra_big", null), c.optString("type"), c.optString("url", null),
                    c.optString("vod_library_url", null)));
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("groups", groups);
        result.put("channels", channels);
        return result;
    }

    private static Group parseGroup(JSONObject group) {
        Vector<String> ids = new Vector<String>();
        JSONArray channels = group.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            // A group's channel references are kept as strings, whatever type the service sends.
            ids.add(channels.optString(i));
        }
        return new Group(group.optInt("id"), group.optString("title"), ids);
    }

    public Group getFeaturedGroup() {
        return mFeaturedGroup;
    }

    public Setting getSetting() {
        return mSetting;
    }

    public Share getShare() {
        return mShare;
    }

    /**
     * @param quality "low" or "high"
     */
    public ChannelInfo getChannelInfo(int channelId, String quality) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // id is always sent; quality is left out when null.
        params.put("id", Integer.toString(channelId));
        put(params, "quality", quality);
        JSONObject c = get("channel_info", params);
        if (c == null) {
            return null;
        }
        TVGuide tvguide = null;
        // ChannelInfo gets a guide only when the answer carries one, and null otherwise.
        if (c.optJSONArray("tvguide") != null) {
            tvguide = parseTVGuide(c.optJSONArray("tvguide"));
        }
        return new ChannelInfo(c.optInt("id"), c.optString("description"), parseStream(c.optJSONObject("stream_high")),
                parseStream(c.optJSONObject("stream_low")), c.optLong("watch_timeout"), c.optBoolean("has_tvguide"),
                c.optBoolean("interactive"), c.optInt("start_timeout"), c.optString("start_timeout_message", null),
                c.optBoolean("recordable"), c.optString("record_slot", null), c.optLong("min_record_time"), tvguide);
    }

    private static ChannelStream parseStream(JSONObject stream) {
        if (stream == null) {
            // A missing stream gives an object with no url and a timeout of -1, not null.
            return new ChannelStream(null, -1);
        }
        return new ChannelStream(stream.optString("url", null), stream.optLong("watch_timeout", -1));
    }

    public boolean reportBrokenChannel(int channelId, String streamUrl, String quality) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(channelId));
        put(params, "url", streamUrl);
        put(params, "quality", quality);
        // True only when the server answered successfully with JSON.
        return post("broken_channel", params) != null;
    }

    /**
     * @return the programmes of the channel, or null on error
     */
    public TVGuide getTVGuide(int channelId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(channelId));
        JSONObject answer = get("tvguide", params);
        return answer == null ? null : parseTVGuide(answer.optJSONArray("items"));
    }

    private static TVGuide parseTVGuide(JSONArray items) {
        TVGuide tvguide = new TVGuide();
        // A missing items array gives an empty guide, not null, so getTVGuide returns null only
        // when the request failed.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i);
            TVGuideItem item = new TVGuideItem(p.optString("programme"), p.optInt("channel_id"), p.optLong("start"),
                    p.optLong("end"), p.optString("duration"), p.optString("name"), p.optString("description"),
                    p.optBoolean("allow_dvr"));
            JSONArray images = p.optJSONArray("images");
            for (int j = 0; images != null && j < images.length(); j++) {
                item.addImage(new TVGuideImage(images.optJSONObject(j).optString("url"),
                        images.optJSONObject(j).optInt("width")));
            }
            tvguide.addItem(item);
        }
        return tvguide;
    }

    // ---- recordings ----

    /**
     * Books a programme of the guide: 2xx when booked, 402 when the user's space is full.
     */
    public HttpResponse record(int channelId, String programme, long startDatetime) {
        // programme is left out when null; the channel and the start are always sent.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("channel_id", Integer.toString(channelId));
        put(params, "programme", programme);
        params.put("start", Long.toString(startDatetime));
        // The response is returned as it is, so the caller can tell a full space (402) from other
        // failures.
        return request("record", params, true);
    }

    /**
     * Books the marked part of a live channel: 2xx when booked, 402 when the user's space is full.
     */
    public HttpResponse record(RecordingRequest recording) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        put(params, "slot", recording.getRecordSlot());
        params.put("start", Long.toString(recording.getStartTime()));
        params.put("stop", Long.toString(recording.getStopTime()));
        put(params, "title", recording.getTitle());
        put(params, "description", recording.getDescription());
        return request("record_request", params, true);
    }

    /**
     * The user's recordings on the server as the service sends them: id, channel_id, title, start,
     * duration, status_code, stream_url, download_url.
     *
     * @return the list, or null on error
     */
    public JSONArray getRecordings() {
        JSONObject answer = get("recordings", new Hashtable<String, String>());
        return answer == null ? null : answer.optJSONArray("recordings");
    }

    public boolean removeFromDvr(int dvrId) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(dvrId));
        return post("recording_delete", params) != null;
    }

    // ---- subscriptions and cart ----

    /**
     * The subscription packs on sale; also takes the user's subscriptions and cart from the answer.
     *
     * @return the packs, or null on error
     */
    public Vector<Subscription> getSubscriptions() {
        // One answer refreshes three things: the returned packs, the user's subscriptions when the
        // answer has that key, and the cart, which is always rebuilt.
        JSONObject answer = get("subscriptions", new Hashtable<String, String>());
        if (answer == null) {
            return null;
        }
        Vector<Subscription> result = new Vector<Subscription>();
        JSONArray list = answer.optJSONArray("subscriptions");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            Vector<Integer> channels = new Vector<Integer>();
            JSONArray ids = s.optJSONArray("channels");
            for (int j = 0; ids != null && j < ids.length(); j++) {
                channels.add(ids.optInt(j));
            }
            result.add(new Subscription(s.optInt("id"), s.optInt("vendor_id"), s.optString("title"),
                    s.optString("description"), s.optString("type"), s.optBoolean("state"),
                    s.optBoolean("visibility"), s.optInt("weight"),
                    Money.of(CurrencyUnit.of(s.optString("currency", "USD")), s.optDouble("price")),
                    s.optLong("expiration_period"), s.optString("buy_link", null), channels));
        }
        if (answer.has("user_subscriptions")) {
            readUserSubscriptions(answer.optJSONArray("user_subscriptions"));
        }
        // Cart ids that are not among the returned packs are skipped. The cart then holds the same
        // Subscription objects as the returned list.
        mCart.reset();
        JSONArray cart = answer.optJSONArray("cart");
        for (int i = 0; cart != null && i < cart.length(); i++) {
            Subscription subscription = Subscription.getSubscriptionById(cart.optInt(i), result);
            if (subscription != null) {
                mCart.addSubscription(subscription);
            }
        }
        return result;
    }

    public boolean isSubscritionInCart(Subscription subscription) {
        return mCart.isSubscribed(subscription);
    }

    public boolean addToCart(Subscription subscription) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(subscription.getId()));
        if (post("cart_add", params) == null) {
            return false;
        }
        // The local cart changes only after the server has accepted; on failure it stays as it
        // was.
        mCart.addSubscription(subscription);
        return true;
    }

    public boolean removeFromCart(Subscription subscription) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("id", Integer.toString(subscription.getId()));
        if (post("cart_remove", params) == null) {
            return false;
        }
        mCart.removeSubscription(subscription);
        return true;
    }

    /**
     * Orders the cart's packs. The packs stay unpaid until the order is paid on the checkout page.
     *
     * @return the checkout page of the order, or null on error
     */
    public String checkout() {
        JSONObject answer = post("checkout", new Hashtable<String, String>());
        if (answer == null) {
            return null;
        }
        // The cart is emptied locally once the order exists. When the answer has no url, the
        // Session's checkout URL is returned instead.
        mCart.reset();
        return answer.optString("url", mSession.getCheckoutUrl());
    }

    // ---- location and ads ----

    public Location getLocation() {
        return mLocation;
    }

    public void setLocation(double latitude, double longitude) {
        // The old Location object is replaced, not changed.
        mLocation = new Location(latitude, longitude);
    }

    public AdsConfig getGoogleIma() {
        return mGoogleIma;
    }

    public AdsConfig getSmartclip() {
        return mSmartclip;
    }

    public AdsConfig getBrightroll() {
        return mBrightroll;
    }

    public MopubConfig getMopub() {
        return mMopub;
    }

    public BannersConfig getDfpBanners() {
        return mDfpBanners;
    }

    /**
     * Seconds before a video ad can be skipped; negative when it can't.
     */
    public int getAdsSkipTime() {
        return mAdsSkipTime;
    }

    public boolean isChannelAdsEnabled(Channel channel) {
        // A null channel has no ads. Otherwise its id must be in the list from the last init().
        return channel != null && mAdsChannels.contains(channel.getId());
    }

    public boolean isGoogleTrackerEnabled() {
        return mGoogleTrackerEnabled;
    }

    // ---- transport ----

    private static void put(Hashtable<String, String> params, String key, String value) {
        // Null values are skipped, because Hashtable does not accept null values.
        if (value != null) {
            params.put(key, value);
        }
    }

    private JSONObject get(String method, Hashtable<String, String> params) {
        return parse(method, request(method, params, false));
    }

    private JSONObject post(String method, Hashtable<String, String> params) {
        return parse(method, request(method, params, true));
    }

    /**
     * An unsuccessful status and an unparsable body both give null, logged with the method name.
     */
    private static JSONObject parse(String method, HttpResponse response) {
        if (!response.isSuccess()) {
            Log.d(TAG, method + ": " + response);
            return null;
        }
        try {
            return new JSONObject(response.getContent());
        }
        catch (JSONException e) {
            Log.w(TAG, method + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the request on the session (opening one first when there is none), once more on a new
     * session when the server answers 410.
     */
    private HttpResponse request(String method, Hashtable<String, String> params, boolean post) {
        // Returned as it is when init() fails, so callers see a 400 with an empty body.
        HttpResponse response = new HttpResponse("", "Bad Request", 400);
        // At most two attempts. The second runs only after a 410 has reset the session, and init()
        // then opens a new one and logs the user in again.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                if (!isAvailable()) {
                    init();
                }
            }
            catch (Exception e) {
                Log.w(TAG, "init: " + e.getMessage());
                return response;
            }
            @SuppressWarnings("unchecked")
            Hashtable<String, String> query = (Hashtable<String, String>) params.clone();
            response = post ? HttpClient.post(Session.url(method), Session.getParams(params))
                    : HttpClient.get(Session.url(method, query));
            // Any code other than 410 ends the loop, whether it is a success or not. A 410 on the
            // second attempt is returned to the caller.
            if (response.getResponseCode() != 410) {
                break;
            }
            Log.d(TAG, method + ": session expired");
            resetSession();
        }
        return response;
    }
}
