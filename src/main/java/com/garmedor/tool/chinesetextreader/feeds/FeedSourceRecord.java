/*
 * Holds a feed source's title, url and note, with getters and setters and no checks; the fields
 * are package-visible, so this package can also set them directly.
 */
package com.garmedor.tool.chinesetextreader.feeds;

public class FeedSourceRecord {
    String title;
    String url;
    String note;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getNote() {
        return this.note;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
