/*
 * Drives the feeds screen against an in-process HTTP server that serves two RSS feeds, a plain
 * HTML page, an article page and a feed delayed by 1.5 seconds. Each test starts from a reset
 * process through feeds(), which rewrites the seeded source with id 1 to a chosen URL, inserts any
 * extra sources and opens the feeds menu. The helpers then read the source list and the article
 * grid from the views and drive the add, edit and delete dialogs. Because loading happens in the
 * background, article lists are checked by waiting for the expected titles rather than asserting
 * at once.
 */
package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.galrotec.feed.Article;
import com.galrotec.feed.FeedLoader;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceDao;
import com.iab.store.billing.util.BillingHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/** Feed sources, RSS articles and an article read as a text, on a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {
    /**
     * Both %s slots take the server base, so the links point back at this server. The first item
     * carries an HTML description, a category and a publication date, while the second has only a
     * title and a link. /second.xml swaps the first title to 第二个, so the two feeds differ only in
     * their first row.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Local</title>"
            + "<item><title>学习中文</title><link>%s/article.html</link>"
            + "<description><![CDATA[<p>How to <b>study</b></p>]]></description><category>learning</category>"
            + "<pubDate>Tue, 15 Dec 2026 10:00:00 GMT</pubDate></item>"
            + "<item><title>图书馆</title><link>%s/other.html</link></item></channel></rss>";

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        reply("/news.xml", String.format(RSS, base, base), "application/rss+xml");
        reply("/second.xml", String.format(RSS.replace("学习中文", "第二个"), base, base), "application/rss+xml");
        reply("/page.html", "<html><body><p>不是新闻</p></body></html>", "text/html");
        reply("/article.html", "<html><head><title>t</title></head><body><p>我们在图书馆学习中文</p></body></html>", "text/html");
        reply("/slow.xml", String.format(RSS, base, base), "application/rss+xml");
        // Without an executor every handler runs on the server's single dispatcher thread, so the
        // 1.5 second sleep of /slow.xml would also hold back every other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private void reply(String path, String body, String type) {
        server.createContext(path, ex -> {
            // Only paths starting with /slow are delayed; the 1500 ms sleep is what the 1600 ms
            // settle in aSourceChosenWhileAFeedLoadsShowsItsArticles waits past.
            if (path.startsWith("/slow")) try { Thread.sleep(1500); } catch (InterruptedException e) { }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared charset matches the UTF-8 bytes written below, so the Chinese titles
            // decode correctly.
            ex.getResponseHeaders().add("Content-Type", type + "; charset=utf-8");
            // The length is the byte count, not the character count; each Chinese character here
            // takes three UTF-8 bytes.
            ex.sendResponseHeaders(200, bytes.length);
            // Closing the body stream ends the exchange.
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Starts the app with the seeded default source pointed at the given URL, and opens the feeds. */
    private ChineseTextReaderActivity feeds(String defaultUrl, boolean premium, String... moreUrls) throws Exception {
        // The reset and the optional purchase both come before the launch, so the activity starts
        // with the chosen premium state.
        TestSupport.resetProcess();
        if (premium) BillingHelper.recordPurchaseForTest("ctr_advanced_key");
        ChineseTextReaderActivity a = TestSupport.launch().get();
        FeedSourceDao dao = new FeedSourceDao(a);
        dao.beginTransaction();
        // Row 1 is the seeded default source; rewriting its URL makes it the first and selected
        // source.
        dao.update(1, "Local news", defaultUrl, 0);
        // Extra sources use their URL as their name, so they appear in the list after "Local
        // news".
        for (String url : moreUrls) dao.insert(url, url, 0);
        dao.close();
        shadowOf(a).clickMenuItem(R.id.menuFeeds);
        // Running the main looper lets the feeds screen finish building before the test reads its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static List<String> sources(ChineseTextReaderActivity a) {
        ViewGroup list = a.findViewById(R.id.lFeedSelectItemList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(source(a, i).getText().toString());
        return names;
    }

    private static TextView source(ChineseTextReaderActivity a, int i) {
        // The list holds one group per source, and the group's first child is the TextView showing
        // the name.
        return (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.lFeedSelectItemList)).getChildAt(i)).getChildAt(0);
    }

    private void addSource(ChineseTextReaderActivity a, String name, String path) {
        a.findViewById(R.id.fm_addFeed).performClick();
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The looper must run so the dialog is shown and its fields exist before they are filled
        // in.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) add.findViewById(R.id.fm_feedname)).setText(name);
        ((EditText) add.findViewById(R.id.fm_feedurl)).setText(base.substring("http://".length()) + path);
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deleteSource(ChineseTextReaderActivity a, int i) {
        // A long click opens the source's edit dialog, and its negative button deletes the source.
        source(a, i).performLongClick();
        AlertDialog delete = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        delete.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static GridView articles(ChineseTextReaderActivity a) {
        return a.findViewById(R.id.feedContentList);
    }

    private static List<String> articleTitles(ChineseTextReaderActivity a) {
        List<String> titles = new ArrayList<>();
        GridView grid = articles(a);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // The title is the first TextView found depth-first in each row's view.
            titles.add(LookupTest.first(grid.getAdapter().getView(i, null, grid), TextView.class).getText().toString());
        }
        return titles;
    }

    private static void waitForArticles(ChineseTextReaderActivity a, List<String> expected) throws Exception {
        // The grid can be absent until the feeds screen is built, so the null check comes before
        // reading titles.
        TestSupport.waitFor(() -> articles(a) != null && articleTitles(a).equals(expected));
    }

    @Test
    public void theSourcesAreListedAndTheSelectedOneListsItsArticles() throws Exception {
        // Premium is needed here because a free user's add button opens the purchase dialog
        // instead.
        ChineseTextReaderActivity a = feeds(base + "/news.xml", true);
        waitForArticles(a, List.of("学习中文", "图书馆"));
        addSource(a, "Second", "/second.xml");
        assertEquals(List.of("Local news", "Second"), sources(a));
        source(a, 1).performClick();
        waitForArticles(a, List.of("第二个", "图书馆"));
    }

    @Test
    public void afterTheLastSourceIsDeletedTheFeedsOpenAndASourceCanBeAdded() throws Exception {
        ChineseTextReaderActivity a = feeds(base + "/news.xml", true);
        deleteSource(a, 0);
        // Reopening the feeds after the only source is gone must still show the screen, with an
        // empty list.
        shadowOf(a).clickMenuItem(R.id.menuFeeds);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), sources(a));
        addSource(a, "Second", "/second.xml");
        source(a, 0).performClick();
        waitForArticles(a, List.of("第二个", "图书馆"));
    }

    @Test
    public void aSourceChosenWhileAFeedLoadsShowsItsArticles() throws Exception {
        // The free user gets the slow default feed plus /second.xml. Picking the second source
        // while the first is still loading must show the second source's articles.
        ChineseTextReaderActivity a = feeds(base + "/slow.xml", false, base + "/second.xml");
        source(a, 1).performClick();
        waitForArticles(a, List.of("第二个", "图书馆"));
        // This waits until the delayed response has arrived, then checks that it did not replace
        // the list of the chosen source.
        TestSupport.settle(1600);
        assertEquals(List.of("第二个", "图书馆"), articleTitles(a));
    }

    @Test
    public void anUnreachableFeedAndABodyThatIsNotRssShowTheFailedRow() throws Exception {
        String failed = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.MsgOnlineFeedDownloadFailed);
        // The first case fails to connect; the second gets an HTML page that is not RSS. Both must
        // show a single row holding the failure message.
        ChineseTextReaderActivity a = feeds("http://127.0.0.1:9/none.xml", false);
        waitForArticles(a, List.of(failed));
        ChineseTextReaderActivity b = feeds(base + "/page.html", false);
        waitForArticles(b, List.of(failed));
    }

    @Test
    public void anUnreachableFeedReportsItsErrorOnce() throws Exception {
        // A synchronized list is used because the listener may be called from a background thread.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        FeedLoader loader = new FeedLoader();
        loader.setListener(new FeedLoader.FeedListener() {
            @Override
            public void onError() {
                calls.add("error");
            }

            @Override
            public void onFeedLoaded(ArrayList<Article> feed) {
                calls.add("loaded");
            }
        });
        loader.execute("http://127.0.0.1:9/none.xml");
        TestSupport.waitFor(() -> !calls.isEmpty());
        // The extra wait gives a second callback time to arrive, so the assertion proves the error
        // came exactly once and no "loaded" followed.
        TestSupport.settle(300);
        assertEquals(List.of("error"), calls);
    }

    @Test
    public void aSelectedArticleOpensInTheReader() throws Exception {
        ChineseTextReaderActivity a = feeds(base + "/news.xml", false);
        waitForArticles(a, List.of("学习中文", "图书馆"));
        TestSupport.click(articles(a), 0);
        // The article's text is rendered with each character as its own link. Waiting for 馆 and
        // then checking 我 shows that the whole article body was read.
        TestSupport.waitForPage(a, ">馆</a>");
        assertTrue(TestSupport.page(a).contains(">我</a>"));
    }

    @Test
    public void aSourceRenamedThenDeletedShowsSoInTheList() throws Exception {
        ChineseTextReaderActivity a = feeds(base + "/news.xml", false);
        source(a, 0).performLongClick();
        AlertDialog edit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // The edit dialog is prefilled with the source's current URL.
        assertEquals(base + "/news.xml", ((EditText) edit.findViewById(R.id.fm_feedurl)).getText().toString());
        ((EditText) edit.findViewById(R.id.fm_feedname)).setText("Renamed");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Renamed"), sources(a));

        deleteSource(a, 0);
        assertEquals(List.of(), sources(a));
    }

    @Test
    public void theAddButtonOfAFreeUserOpensThePurchaseDialog() throws Exception {
        ChineseTextReaderActivity a = feeds(base + "/news.xml", false);
        a.findViewById(R.id.fm_addFeed).performClick();
        AlertDialog purchase = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // A free user gets the purchase offer in place of the add-source dialog.
        assertEquals(a.getString(R.string.MsgGoBuyInApp), shadowOf(purchase).getMessage().toString());
    }
}
