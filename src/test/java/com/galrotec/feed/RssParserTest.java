package com.galrotec.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.ArrayList;
import java.util.List;

/** The feeds' rules: RSS 2.0 items become articles handed to the observers. */
@RunWith(RobolectricTestRunner.class)
public class RssParserTest {

    @SuppressWarnings("unchecked")
    private static List<Article> parse(String xml) throws Exception {
        RssParser parser = new RssParser();
        List<Article> result = new ArrayList<>();
        parser.addObserver((o, arg) -> result.addAll((List<Article>) arg));
        parser.parse(xml);
        return result;
    }

    private static String rss(String items) {
        return "<?xml version=\"1.0\"?><rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>Channel title</title><link>http://channel/</link>" + items + "</channel></rss>";
    }

    @Test
    public void itemsBecomeArticlesInOrderWithTheirFields() throws Exception {
        List<Article> articles = parse(rss(
                "<item><title> First </title><link>http://a/1</link>"
                        + "<description><![CDATA[<p>Rich <b>text</b></p>]]></description>"
                        + "<category>one</category><category>two</category><author>me@a</author>"
                        + "<content:encoded><![CDATA[<div>body</div>]]></content:encoded>"
                        + "<enclosure url=\"http://a/1.jpg\" type=\"image/jpeg\"/></item>"
                        + "<item><title>Second</title><link>http://a/2</link></item>"));
        assertEquals(2, articles.size());
        Article first = articles.get(0);
        assertEquals("First", first.getTitle());
        assertEquals("http://a/1", first.getLink());
        assertEquals("<p>Rich <b>text</b></p>", first.getDescription());
        assertTrue(first.toString().contains("categories=[one, two]"));
        assertTrue(first.toString().contains("content='<div>body</div>'"));
        assertTrue(first.toString().contains("image='http://a/1.jpg'"));
        assertTrue(first.toString().contains("author='me@a'"));
        assertEquals("Second", articles.get(1).getTitle());
    }

    @Test
    public void missingFieldsStayEmptyAndChannelFieldsAreNotTakenForAnItem() throws Exception {
        List<Article> articles = parse(rss("<item><link>http://a/only-link</link></item>"));
        assertEquals(1, articles.size());
        assertNull(articles.get(0).getTitle());
        assertNull(articles.get(0).getDescription());
        assertEquals("http://a/only-link", articles.get(0).getLink());
        assertEquals(0, parse(rss("")).size());
    }

    @Test
    public void datesAreReadAsRfc822AndAnUnreadableDateIsLeftOut() throws Exception {
        assertEquals(1765792800000L, RssParser.parseDate("Mon, 15 Dec 2025 10:00:00 GMT").getTime());
        assertEquals(1765792800000L, RssParser.parseDate("Mon, 15 Dec 2025 11:00:00 +0100").getTime());
        assertNull(RssParser.parseDate("2025-12-15"));
        Article a = parse(rss("<item><title>t</title><pubDate>yesterday</pubDate></item>")).get(0);
        assertTrue(a.toString().contains("pubDate=null"));
    }

    @Test(expected = XmlPullParserException.class)
    public void aDocumentThatIsNotRssIsRefused() throws Exception {
        parse("<html><body><p>news</p></body></html>");
    }
}
