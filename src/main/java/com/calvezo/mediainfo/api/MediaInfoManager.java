package com.calvezo.mediainfo.api;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;

import com.calvezo.mediainfo.dictionary.MediaInfoDictionary;
import com.calvezo.mediainfo.model.lastwatched.LastWatchedMediaInfo;
import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.Image;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Reads last-watched and recommended media from the app's content provider and opens their app
 * resource URIs.
 */
public class MediaInfoManager {

	private static final String DATA_SCHEME = "calvezo";

	private Context mContext;

	public MediaInfoManager(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context may not be null!");
		}
		mContext = context;
	}

	void openResource(Uri uri) {
		if (uri == null) {
			throw new IllegalArgumentException("URI may not be null!");
		}

		if (uri.getScheme() == null || !uri.getScheme().equalsIgnoreCase(DATA_SCHEME)) {
			throw new IllegalArgumentException(String.format("Unknown URI! Only "
					+ "'%s' data scheme is supported!", DATA_SCHEME));
		}

		Intent calvezoIntent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(calvezoIntent);
	}

	/**
	 * A null string makes Uri.parse throw before the scheme check runs.
	 */
	void openResource(String uri) {
		openResource(Uri.parse(uri));
	}

	public void openResource(RecommendedMediaInfo recommendedMediaInfo)
	{
		String appResource = recommendedMediaInfo.getAppResourceUri();
		openResource(appResource);
	}

	public void openResource(LastWatchedMediaInfo recommendedMediaInfo)
	{
		String appResource = recommendedMediaInfo.getAppResourceUri();
		openResource(appResource);
	}

	/**
	 * Requests the last watched media info asynchronous.
	 *
	 * @param callback
	 *            Listener to notify which implements the callback method.
	 * @throws IllegalArgumentException
	 *             If the callback is null.
	 */
	public void requestLastWatchedMediaInfo(Callback<LastWatchedMediaInfo> callback)
	{
		// Validated on the caller's thread so a bad argument fails at once and not inside the
		// fetcher.
		if (callback == null)
		{
			throw new IllegalArgumentException("Callback may not be null!");
		}

		Callable<LastWatchedMediaInfo> callable = new Callable<LastWatchedMediaInfo>() {

			@Override
			public LastWatchedMediaInfo call() throws Exception
			{
				return requestLastWatchedMediaInfo();
			}
		};

		ListenableDataFetcher<LastWatchedMediaInfo> fetcher = new ListenableDataFetcher<LastWatchedMediaInfo>(callable, callback);
		fetcher.fetch();
	}

	/**
	 * Blocking query that returns only the first row, or null when the table is empty or the query
	 * returns no cursor. Throws if called on the main thread.
	 */
	public LastWatchedMediaInfo requestLastWatchedMediaInfo()
	{
		LastWatchedMediaInfo result = null;

		// Content provider queries may do disk I/O, so main-thread calls are rejected outright.
		checkMainThread();

		Uri uri = MediaInfoDictionary.LastWatchedMediaTable.CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(uri, null, null,
				null, null);

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				String id = cursor.getString(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				String imageUri = cursor.getString(cursor.getColumnIndex("image_uri"));
				String appResourceUri = cursor.getString(cursor.getColumnIndex("app_resource_uri"));
				long duration = cursor.getLong(cursor.getColumnIndex("duration"));
				long timeWatched = cursor.getLong(cursor.getColumnIndex("time_watched"));
				result = new LastWatchedMediaInfo(id, title, description, type, imageUri, appResourceUri, duration, timeWatched);
			}

			cursor.close();
		}

		return result;
	}

	/**
	 * Requests list of the recommended media info asynchronous.
	 *
	 * @param callback
	 *            Listener to notify which implements the callback method.
	 * @throws IllegalArgumentException
	 *             If the callback is null.
	 */
	public void requestRecommendedMediaInfo(Callback<List<RecommendedMediaInfo>> callback)
	{
		if (callback == null)
		{
			throw new IllegalArgumentException("Callback may not be null!");
		}

		Callable<List<RecommendedMediaInfo>> callable = new Callable<List<RecommendedMediaInfo>>() {
			@Override
			public List<RecommendedMediaInfo> call() throws Exception
			{
				return requestRecommendedMediaInfo();
			}
		};

		ListenableDataFetcher<List<RecommendedMediaInfo>> fetcher = new ListenableDataFetcher<List<RecommendedMediaInfo>>(callable, callback);
		fetcher.fetch();
	}

	/**
	 * Requests list of all recommended media info.
	 *
	 * @return List of the recommended media info from the database.
	 * @throws RuntimeException If this action is not performed on a background thread.
	 */
	public List<RecommendedMediaInfo> requestRecommendedMediaInfo()
	{
		// With no type parameter the selection becomes "type IS null", so only recommendations
		// without a type are returned.
		Uri uri = MediaInfoDictionary.RecommendedMediaTable.CONTENT_URI;
		return requestRecommendedMediaInfo(uri);
	}

	/**
	 * Requests list of the recommended media info for the given last watched media info asynchronous.
	 *
	 * @param callback
	 *            Listener to notify which implements the callback method.
	 * @throws IllegalArgumentException
	 *             If the lastWatchedMediaInfo or callback are null
	 */
	public void requestRecommendedMediaInfo(final LastWatchedMediaInfo lastWatchedMediaInfo,
			Callback<List<RecommendedMediaInfo>> callback)
	{
		if (lastWatchedMediaInfo == null || callback == null)
		{
			throw new IllegalArgumentException("Specified arguments may not be null!");
		}

		Callable<List<RecommendedMediaInfo>> callable = new Callable<List<RecommendedMediaInfo>>()
		{
			@Override
			public List<RecommendedMediaInfo> call() throws Exception
			{
				return requestRecommendedMediaInfo(lastWatchedMediaInfo);
			}
		};

		ListenableDataFetcher<List<RecommendedMediaInfo>> fetcher = new ListenableDataFetcher<List<RecommendedMediaInfo>>(callable, callback);
		fetcher.fetch();
	}

	/**
	 * Requests list of the recommended media info for the given last watched media info.
	 *
	 * @param lastWatchedMediaInfo
	 *            The last watched media info to be requested.
	 * @return List of the recommended media info for the given last watched media info.
	 */
	public List<RecommendedMediaInfo> requestRecommendedMediaInfo(
			LastWatchedMediaInfo lastWatchedMediaInfo)
	{
		if (lastWatchedMediaInfo == null)
		{
			throw new IllegalArgumentException("Specified argument may not be null");
		}

		// The type and id travel as query parameters; only the type is turned into the selection
		// clause, and the provider is left to read the id. A null type is left out so the
		// selection matches SQL NULL.
		Uri.Builder builder = MediaInfoDictionary.RecommendedMediaTable.CONTENT_URI.buildUpon();
		if (lastWatchedMediaInfo.getType() != null)
		{
			builder.appendQueryParameter("type", lastWatchedMediaInfo.getType().toString());
		}
		Uri uri = builder.appendQueryParameter("_id", lastWatchedMediaInfo.getId())
				.build();
		return requestRecommendedMediaInfo(uri);
	}

	/**
	 * Returns an empty list, never null, when there are no rows or no cursor. Runs one extra image
	 * query for each row.
	 */
	private List<RecommendedMediaInfo> requestRecommendedMediaInfo(Uri uri)
	{
		if (uri == null)
		{
			throw new IllegalArgumentException("Specified URI may not be null!");
		}

		checkMainThread();
		List<RecommendedMediaInfo> result = new ArrayList<RecommendedMediaInfo>();
		Cursor cursor = mContext.getContentResolver()
				.query(uri, null, buildRecommendationsSelectionClause(uri), null, null);

		if (cursor != null)
		{
			// moveToNext starts from before the first row, so every row is visited, including the
			// first.
			while (cursor.moveToNext()) {
				String recommendationId = cursor.getString(cursor.getColumnIndex("_id"));
				String title = cursor.getString(cursor.getColumnIndex("title"));
				String description = cursor.getString(cursor.getColumnIndex("description"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				// The image query runs while this cursor is still open, so two cursors are open at
				// once for each row.
				List<Image> imageList = requestRecommendationImages(recommendationId,
						MediaType.determineResourceType(type));
				String webResourceUri = cursor.getString(cursor.getColumnIndex("web_resource_uri"));
				String appResourceUri = cursor.getString(cursor.getColumnIndex("app_resource_uri"));

				RecommendedMediaInfo recommendedMediaInfo =
						new RecommendedMediaInfo(recommendationId, title, description,
								imageList, type, webResourceUri, appResourceUri);
				result.add(recommendedMediaInfo);
			}

			// Not closed if reading a row throws, since there is no finally block.
			cursor.close();
		}

		return result;
	}

	private String buildRecommendationsSelectionClause(Uri uri) {
		String parameterType = uri.getQueryParameter("type");
		// The value is escaped and quoted as an SQL literal; a missing value becomes the bare word
		// null, so "IS" matches rows where type is NULL.
		parameterType = parameterType == null ? null : DatabaseUtils.sqlEscapeString(parameterType);
		// "IS" is used in place of "=" because "= null" would match no rows at all.
		return "type IS " + parameterType;
	}

	private void checkMainThread() {
		// Compares loopers, so a background thread without a looper passes this check.
		if(Looper.myLooper() == Looper.getMainLooper()) {
			throw new RuntimeException("This action is not allowed on main thread!");
		}
	}

	private List<Image> requestRecommendationImages(String recommendationId, MediaType type)
	{
		List<Image> result = new ArrayList<Image>();
		Uri uri = MediaInfoDictionary.RecommendedMediaImagesTable.CONTENT_URI;
		Cursor cursor = mContext.getContentResolver().query(uri, null,
				buildRecommendationsImagesSelectionClause(recommendationId, type),
				null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String resourceUri = cursor.getString(cursor.getColumnIndex("resource_uri"));
				int width = cursor.getInt(cursor.getColumnIndex("width"));
				int height = cursor.getInt(cursor.getColumnIndex("height"));
				Image image = new Image(resourceUri, width, height);
				result.add(image);
			}
			cursor.close();
		}

		return result;
	}

	private String buildRecommendationsImagesSelectionClause(String recommendationId, MediaType type) {
		// Escaping also quotes the id; a null id gives the literal 'null', not SQL NULL.
		recommendationId = DatabaseUtils.sqlEscapeString(recommendationId);
		// An unknown media type becomes bare null, matching images whose recommendation_type is
		// NULL.
		return "recommendation_id IS " + recommendationId
				+ " AND recommendation_type IS "
				+ (type == null ? null : DatabaseUtils.sqlEscapeString(type.toString()));
	}
}
