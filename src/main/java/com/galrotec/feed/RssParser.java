package com.galrotec.feed;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Observable;

/**
 * Reads the items of an RSS 2.0 document into articles and hands the list to the observers. A
 * document without an rss element is refused with an exception.
 */
public class RssParser extends Observable {

    public void parse(String xml) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Prefixed names such as content:encoded are matched as written.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        ArrayList<Article> articles = new ArrayList<>();
        Article article = null;
        boolean rss = false;

        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.END_TAG && parser.getName().equals("item") && article != null) {
                articles.add(article);
                article = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("rss")) {
                rss = true;
            } else if (name.equals("item")) {
                article = new Article();
            } else if (article != null) {
                readField(parser, name, article);
            }
        }

        if (!rss) {
            throw new XmlPullParserException("Not an RSS document");
        }
        setChanged();
        notifyObservers(articles);
    }

    private static void readField(XmlPullParser parser, String name, Article article)
            throws XmlPullParserException, IOException {
        switch (name) {
            case "title":
                article.setTitle(parser.nextText().trim());
                break;
            case "link":
                article.setLink(parser.nextText().trim());
                break;
            case "description":
                article.setDescription(parser.nextText().trim());
                break;
            case "content:encoded":
                article.setContent(parser.nextText().trim());
                break;
            case "author":
            case "dc:creator":
                article.setAuthor(parser.nextText().trim());
                break;
            case "category":
                article.addCategory(parser.nextText().trim());
                break;
            case "pubDate":
                article.setPubDate(parseDate(parser.nextText().trim()));
                break;
            case "enclosure":
                article.setImage(parser.getAttributeValue(null, "url"));
                break;
        }
    }

    /**
     * RFC 822 dates, as RSS 2.0 writes them; null when the text is not one.
     */
    static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
