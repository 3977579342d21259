package com.calvezo.app.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a selection clause and its arguments for SQLiteDatabase calls. Expressions are joined
 * with AND; each value becomes a "?" argument, except a null value, which is written inline as
 * NULL because Android rejects null bind arguments.
 */
public class SelectionQueryBuilder {

    private final StringBuilder mClause = new StringBuilder();
    private final List<String> mArgs = new ArrayList<String>();

    /**
     * Adds "column operator value"; the operator comes with its own spaces, e.g. " IS ".
     */
    public SelectionQueryBuilder expr(String column, String operator, String value) {
        if (mClause.length() > 0) {
            mClause.append(" AND ");
        }
        // The column and operator are written as given, not quoted. With a null value the operator
        // must read right before NULL, e.g. " IS ".
        mClause.append(column).append(operator);
        if (value == null) {
            mClause.append("NULL");
        } else {
            mClause.append('?');
            mArgs.add(value);
        }
        return this;
    }

    public String createClause() {
        return mClause.toString();
    }

    /**
     * The arguments follow the order of the "?" marks. expr("a", " = ", "x").expr("b", " IS ",
     * null) gives "a = ? AND b IS NULL" with one argument, x.
     */
    public String[] createArgsArray() {
        return mArgs.toArray(new String[mArgs.size()]);
    }
}
