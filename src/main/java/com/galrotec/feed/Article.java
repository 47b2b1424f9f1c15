/*
 * Mutable holder for one feed item, filled field by field through setters and read back through
 * the title, link and description getters; toString prints every field, including the ones without
 * getters.
 */
package com.galrotec.feed;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Article {
    private String title;
    private String author;
    private String link;
    private Date pubDate;
    private String description;
    private String content;
    private String image;
    private List<String> categories;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * pubDate has no getter, so it shows up only in toString.
     */
    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public String getLink() {
        return link;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * The list is created on the first category, so an article with none keeps null and toString
     * prints categories=null.
     */
    public void addCategory(String category) {
        if(categories == null) {
            categories = new ArrayList<>();
        }
        categories.add(category);
    }

    @Override
    public String toString() {
        return "Article{" +
                "title='" + title + '\'' +
                ", author='" + author + '\'' +
                ", link='" + link + '\'' +
                ", pubDate=" + pubDate +
                ", description='" + description + '\'' +
                ", content='" + content + '\'' +
                ", image='" + image + '\'' +
                ", categories=" + categories +
                '}';
    }
}
