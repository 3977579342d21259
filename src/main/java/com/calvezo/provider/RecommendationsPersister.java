/*
 * Replaces the stored recommendations of one media type with a new list, writing entries to
 * recommended_media and their images to recommended_media_images. persist opens its own writable
 * database through the application instance. In one transaction it deletes existing rows of the
 * type taken from the list and inserts each non-null entry with its images, then closes the
 * database. The list can be passed to the constructor or built up with add and remove.
 */
package com.calvezo.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.calvezo.app.CalveZoTV;
import com.calvezo.app.database.SelectionQueryBuilder;
import com.calvezo.mediainfo.model.media.MediaType;
import com.calvezo.mediainfo.model.recomendation.Image;
import com.calvezo.mediainfo.model.recomendation.RecommendedMediaInfo;
import com.calvezo.util.Log;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.List;

public class RecommendationsPersister {

    private final static String TAG = RecommendationsPersister.class.getName();

    private List<RecommendedMediaInfo> mRecommendations;

    private void init() {
        // Called only from add, when no list has been set.
        mRecommendations = Lists.newArrayList();
    }

    public RecommendationsPersister(List<RecommendedMediaInfo> recommendations) {
        setRecommendations(recommendations);
    }

    public boolean persist() {
        // A null or empty list returns false without opening the database.
        if (getRecommendations() == null || getRecommendations().size() == 0) {
            Log.d(TAG, "No data to persist!");
            return false;
        }

        MediaInfoSQLiteHelper mediaHelper = new MediaInfoSQLiteHelper(CalveZoTV.getInstance());
        SQLiteDatabase writableDb = mediaHelper.getWritableDatabase();

        // Only the first non-null type in the list is used. With entries typed null, A and B,
        // older rows of type A are deleted, but older rows of type B stay while the new B rows are
        // still inserted. If no entry has a type, the result is null and the deletes target
        // NULL-typed rows.
        String type = FluentIterable
                .from(mRecommendations)
                .filter(Predicates.notNull())
                .transform(new Function<RecommendedMediaInfo, String>() {
                    @Override
                    public String apply(RecommendedMediaInfo input) {
                        MediaType type = input.getType();
                        return type == null ? null : type.toString();
                    }
                })
                .firstMatch(Predicates.notNull()) // only the first non-null type is used
                .orNull();

        writableDb.beginTransaction();
        try {
            // Deletes come before inserts inside the same transaction. Any exception is logged and
            // returns false, and endTransaction then rolls back, leaving the old rows in place.
            deleteRecommendations(writableDb, type);
            deleteRecommendationImages(writableDb, type);
            for (RecommendedMediaInfo media : mRecommendations) {
                if (media == null) {
                    continue;
                }
                insertRecommendation(writableDb, media);
                insertRecommendationImages(writableDb, media);
            }
            writableDb.setTransactionSuccessful();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return false;
        } finally {
            writableDb.endTransaction();
            // The finally block also runs after the return in the catch, so the database is closed
            // on both success and failure.
            writableDb.close();
        }
        return true;
    }

    private void deleteRecommendations(SQLiteDatabase database, String type) {
        SelectionQueryBuilder where = new SelectionQueryBuilder();
        where.expr("type", " IS ", type);
        database.delete("recommended_media", where.createClause(), where.createArgsArray());
    }

    private void deleteRecommendationImages(SQLiteDatabase database, String type) {
        SelectionQueryBuilder where = new SelectionQueryBuilder();
        where.expr("recommendation_type", " IS ", type);
        database.delete("recommended_media_images", where.createClause(), where.createArgsArray());
    }

    private void insertRecommendation(SQLiteDatabase writableDb, RecommendedMediaInfo recommendation) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", recommendation.getId());
        contentValues.put("title", recommendation.getTitle());
        contentValues.put("description", recommendation.getDescription());
        // A null type leaves the column unset, so it is stored as NULL.
        if (recommendation.getType() != null) {
            contentValues.put("type", recommendation.getType().toString());
        }
        contentValues.put("web_resource_uri", recommendation.getWebResourceUri());
        contentValues.put("app_resource_uri", recommendation.getAppResourceUri());
        // An existing _id and type pair is overwritten by the table's conflict rule. insert
        // returns -1 instead of throwing on a constraint failure, such as a null title, so that
        // entry is skipped and the transaction still commits.
        writableDb.insert("recommended_media", null, contentValues);
    }

    /**
     * Adds one row per image without removing duplicates. The earlier delete by type keeps image
     * rows of that type from building up across refreshes.
     */
    private void insertRecommendationImages(SQLiteDatabase writableDb, RecommendedMediaInfo recommendation) {
        List<Image> images = recommendation.getImages();
        if (images != null) {
            for (Image image : images) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("recommendation_id", recommendation.getId());
                if (recommendation.getType() != null) {
                    contentValues.put("recommendation_type", recommendation.getType().toString());
                }
                contentValues.put("resource_uri", image.getUrl());
                contentValues.put("width", image.getWidth());
                contentValues.put("height", image.getHeight());
                writableDb.insert("recommended_media_images", null, contentValues);
            }
        }
    }

    /**
     * When no list has been set, an empty one is created first. Otherwise the element is appended
     * to the list held by reference, so the caller's list changes as well.
     */
    public boolean add(RecommendedMediaInfo recommendation) {
        if (getRecommendations() == null) {
            init();
        }

        return mRecommendations.add(recommendation);
    }

    /**
     * Returns false when no list is set. Otherwise it removes the first equal element.
     */
    public boolean remove(RecommendedMediaInfo recommendation) {
        if (getRecommendations() == null) {
            return false;
        }

        return mRecommendations.remove(recommendation);
    }

    public List<RecommendedMediaInfo> getRecommendations() {
        return mRecommendations;
    }

    /**
     * Stores the given reference as is, and null is allowed.
     */
    public void setRecommendations(List<RecommendedMediaInfo> recommendations) {
        this.mRecommendations = recommendations;
    }
}
