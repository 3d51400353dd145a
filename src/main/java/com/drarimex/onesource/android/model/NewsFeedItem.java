/*
 * Raw news entry whose fields are filled by name. toSmallNews turns it into a SmallNews, parsing
 * the date string and mapping source to category and the image URL to icon.
 */
package com.drarimex.onesource.android.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class NewsFeedItem {
    private String pubDate;
    private String link;
    private String title;
    private String source;
    private String imgURl;


    public NewsFeedItem() {

    }

    public SmallNews toSmallNews() {
        SmallNews sn = new SmallNews(title, pubDate);
        // Expects text shaped as year-month-day hours:minutes:seconds; on a ParseException the
        // parsed date stays unset while the raw string is still kept.
        SimpleDateFormat pubDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            sn.setdDate(pubDateFormat.parse(pubDate));
        } catch (ParseException e) {
        }
        sn.setIcon(imgURl);
        sn.setCategory(source);
        sn.setLink(link);
        return sn;
    }

    public String getSource() {
        return source;
    }
}
