/*
 * Holds one notice entry's fields, which the notice parser fills in; the constructor starts the
 * images list empty rather than null.
 */
package org.welmetra.android.market;

import java.util.ArrayList;

class NoticeItem extends MarketItem {
    String url;
    String type;
    String date;
    int priority;
    float weight;

    NoticeItem() {
        images = new ArrayList();
    }

    String category;
    String summary;
    String source;
    String body;
    ArrayList images;
    String link;
    String level;
    int order;
    String author;
    String provider, email, phone, webpage, age, description;
}
