/*
 * Search sort orders; toString gives lowercase names such as "id_desc" for order_by.
 */
package com.calvezo.app.api.contoller.vod;

public enum Order {
    RELEVANCE,
    DATE,
    ID_DESC,
    ID_ASC;

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }
}
