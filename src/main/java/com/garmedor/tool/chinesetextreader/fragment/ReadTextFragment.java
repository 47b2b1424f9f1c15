/*
 * Shows a TextModel one page at a time in a WebView. A page is a range of pageSize characters, and
 * pageSize comes from the font size preference. renderPage checks whether the model's current
 * index has passed the end of the page. If it has not, renderPage shows a percentage message and
 * polls itself every second on a Timer thread; otherwise displayPage cuts the page out of the
 * model's HTML, loads it, saves progress and re-marks hit words. The page calls back through
 * JsBridge, whose methods post to handler to change pages, switch tones, delete the text or report
 * a clicked word. setReader and setListener must be called before the activity is created.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.AppPreferences;
import com.garmedor.tool.chinesetextreader.dictionary.TextModel;
import com.garmedor.tool.chinesetextreader.helper.WordHtmlFormatter;

import java.util.Timer;
import java.util.TimerTask;

public class ReadTextFragment extends Fragment {

    private ReadTextListener listener;
    /**
     * Bound to the thread that constructs the fragment; JsBridge posts through it so page actions
     * leave the WebView's JavaScript thread.
     */
    private final Handler handler = new Handler();
    /**
     * Self reference set in onActivityCreated, used by JsBridge to reach the private paging
     * methods.
     */
    private ReadTextFragment fragment;
    private WebView webView;
    private TextModel reader;

    private String textSizeName;
    private String highlightedWords;
    private boolean showTones;
    private int pageNumber;
    /**
     * Characters per page; onActivityCreated replaces the 500 with a resource value chosen by font
     * size.
     */
    private int pageSize = 500;

    public interface ReadTextListener{
        void onSwitchTones();
        void onWordClicked(int position);

        void onPagePrevious();
        void onPageNext();
        void onDeleteText();
    }

    private void renderPage(){
        Log.d("CTR_READTEXT_FRAGMENT", "check");

        try{

            // How far the model has got in the version being shown, with tones or without.
            int currPos;
            if (showTones){
                currPos = reader.getToneIndex();
            }else{
                currPos = reader.getHtmlIndex();
            }


            // The page is not ready while the index is below the page end and still inside the
            // text. For example, page 2 at 500 per page waits until the index reaches 1000 or the
            // end of the text.
            if (currPos<pageNumber*pageSize && currPos<reader.getText().length()){
                listener.onPagePrevious();

                String progressStr = "";
                // Percent of the current page already prepared. On page 3 at 500 per page with
                // index 1200, this is 100*(1200-1000)/500 = 40. An index before the page start
                // gives zero or less, which is shown as not started.
                int progress = (100 * (currPos-((pageNumber-1)*pageSize))) / pageSize;
                if (progress >0){
                    progressStr = buildTopBar() + getString(R.string.MsgPageGeneration) + " "
                            + progress + "%";
                }else{
                    progressStr = buildTopBar() + getString(R.string.MsgPageGenerationNotStarted);
                }
                // renderPage can run on a Timer thread, so the WebView load is posted to the UI
                // thread.
                getActivity().runOnUiThread(new LoadPageRunnable(progressStr));

                // Check again in 1 Sec
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Each poll runs on a new Timer thread. The loop ends when the page is
                        // ready, or when a detached fragment throws from getString or
                        // getActivity(); the catch then stops it without scheduling another poll.
                        renderPage();
                    }
                }, 1000);

            }else{
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayPage();
                    }
                });
            }
        }catch(IllegalStateException | NullPointerException ex){
            // The fragment left its activity while a page was pending: nothing is shown.
        }
    }

    private void displayPage(){
        String text;
        if (showTones) text = reader.getHtmlWithTone();
        else text = reader.getHtml();
        // Converts the character bounds of the page into offsets in the chosen HTML string; page 2
        // at 500 per page asks for the anchors at 500 and 1000.
        int startIdx = reader.findAnchorOffset((pageNumber-1)*pageSize, showTones);
        int endIdx = reader.findAnchorOffset((pageNumber)*pageSize, showTones);

        // Scrolls to the top before loading, so a new page does not keep the previous scroll
        // offset.
        this.webView.scrollTo(0, 0);
        String html = WordHtmlFormatter.buildPageHtml(buildTopBar() + text.substring(startIdx, endIdx)
                +buildBottomBar(), getActivity(), textSizeName);

        this.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8",
                null);

        //Record last page save
        reader.saveProgress((pageNumber-1)*pageSize+1);

        // Re-apply highlighted words
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                try{
                    // The hit list is read on the Timer thread a second after loading. It is split
                    // on semicolons, and each non-empty token is passed as is as the argument of
                    // the page's markClicked function.
                    highlightedWords = reader.getHitList();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("CTR_READTEXT_FRAGMENT", "Highlight the hit words: " + highlightedWords);
                            String[] tokens = highlightedWords.split(";");
                            for (int i=0; i<tokens.length; i++){
                                if (tokens[i].length()>0){
                                    webView.loadUrl("javascript:markClicked(" + tokens[i] + ")");
                                }
                            }
                        }
                    });
                }catch (NullPointerException ex){
                }
            }
        }, 1000);

        // Runs after every displayed page, including re-renders from toggleTones.
        listener.onPageNext();
    }

    private void previousPage() {
        Log.d("CTR_READTEXT_FRAGMENT", "Previous Page");
        // The number changes first; renderPage then waits for that page or shows it.
        pageNumber--;
        renderPage();
    }

    private void nextPage() {
        Log.d("CTR_READTEXT_FRAGMENT", "Next Page");
        pageNumber++;
        renderPage();
    }

    /**
     * On page 1 the top button switches tones, with a label chosen by showTones; on later pages it
     * goes back one page.
     */
    private String buildTopBar (){
        String label, command;

        if (pageNumber==1){
            if (showTones)
                label = getString(R.string.VersionNoTones);
            else
                label = getString(R.string.VersionTones);
            command = "javascript:actionSwitchTones()";
        }else{
            label = getString(R.string.PreviousPage);
            command = "javascript:actionPagePrevious()";
        }

        return WordHtmlFormatter.buildButton(label, command);
    }

    private String buildBottomBar(){
        String label, command;

        // The last page is (length-1)/pageSize + 1. For example, 1200 characters at 500 per page
        // gives page 3, and 1000 gives page 2, which offers deleting the text instead of "next".
        if (pageNumber == (reader.getText().length() - 1)/ pageSize + 1){
            label = getString(R.string.DeleteText);
            command = "javascript:actionDeleteText()";
        }else{
            label = getString(R.string.NextPage);
            command = "javascript:actionPageNext()";
        }

        return WordHtmlFormatter.buildButton(label, command);
    }

    /**
     * Returns the plain characters of the current page, clipped at the end of the text. For page 3
     * of 1200 characters at 500 per page, this is the range 1000 to 1200.
     */
    public String getPageText(){
        int endpoint = Math.min(pageNumber*pageSize, reader.getText().length());
        return reader.getText().substring((pageNumber-1)*pageSize, endpoint);
    }

    /**
     * Wraps a status message as a full page in the WebView; it is built on the polling thread and
     * run on the UI thread.
     */
    private class LoadPageRunnable implements Runnable{

        String html;

        public LoadPageRunnable(String html){
            this.html = html;
        }

        @Override
        public void run() {
            webView.loadDataWithBaseURL(null,
                    WordHtmlFormatter.buildPageHtml(html, getActivity(), textSizeName), "text/html", "utf-8", null);
        }
    }

    private class HighlightRunnable implements Runnable{
        int startIndex, endIndex;

        public HighlightRunnable(int startIdx, int endIndex){
            this.startIndex = startIdx;
            this.endIndex = endIndex;
        }

        @Override
        public void run() {
            webView.loadUrl("javascript:highlightContext(" + startIndex + "," + endIndex + ")");
        }

    }

    /**
     * Calls the page's highlightContext script with the range. The call is posted to the UI
     * thread, so it works from any thread while the fragment is attached.
     */
    public void highlightContext(int startIndex, int endIndex){
        getActivity().runOnUiThread(new HighlightRunnable(startIndex, endIndex));
    }

    public void setListener(ReadTextListener listener){
        this.listener = listener;
    }

    public void setReader(TextModel reader){
        this.reader = reader;
    }

    public void toggleTones(){
        // Re-renders the same page number in the other version, which waits again if that version
        // has not reached the page yet.
        showTones = !showTones;
        renderPage();
    }

    public void resetPageNumber(){
        // Moves to the page holding the finished position: 1200 finished characters at 500 per
        // page gives 1200/500+1 = 3. Rendering follows one second later on a Timer thread.
        pageNumber = reader.getFinished() / pageSize + 1;
        // Render Page in second
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                renderPage();
            }
        }, 1000);
    }

    //**********************************************************************************************
    // Android Functions
    //**********************************************************************************************

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a reader the WebView is not set up and nothing renders.
        if (reader == null) return;
        this.fragment = this;

        webView = getView().findViewById(R.id.textReview);
        WebSettings settings = webView.getSettings();
        settings.setSaveFormData(false);
        // JavaScript is needed for the page buttons and word clicks, which reach Java through the
        // bridge registered under the name chinesetextreader.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.addJavascriptInterface(new JsBridge(), "chinesetextreader");

        // FontSize
        int fontSize = AppPreferences.getFontSize(getActivity());
        // pageSize must be set here, before pageNumber is derived from it below. Preference 0
        // picks medium, 1 picks big, and any other value picks small.
        if (fontSize==0){
            this.pageSize = getResources().getInteger(R.integer.page_size_mediumfont);
            textSizeName = getResources().getString(R.string.HTMLTextSizeRead_medium);
        }else if(fontSize==1){
            this.pageSize = getResources().getInteger(R.integer.page_size_bigfont);
            textSizeName = getResources().getString(R.string.HTMLTextSizeRead_big);
        }else{
            this.pageSize = getResources().getInteger(R.integer.page_size_smallfont);
            textSizeName = getResources().getString(R.string.HTMLTextSizeRead_small);
        }

        // Render Html
        pageNumber = reader.getFinished()/pageSize + 1;
        // Tones are shown at start only when the stored preference equals "Y".
        if (AppPreferences.getDisplayTonesAuto(getActivity()).equals("Y")){
            showTones = true;
        }else{
            showTones = false;
        }

        Log.d("CTR_READTEXT_FRAGMENT", "Position: " + reader.getFinished());
        renderPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_readtext, null);
    }

    /**
     * Its methods are called from the page's JavaScript on a WebView thread; each only posts its
     * work to handler.
     */
    final class JsBridge{

        @JavascriptInterface
        public void actionPagePrevious() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the self reference, which onActivityCreated sets before the bridge is
                    // added.
                    fragment.previousPage();
                }
            });
        }

        @JavascriptInterface
        public void actionPageNext() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.nextPage();
                }
            });
        }

        @JavascriptInterface
        public void actionSwitchTones() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The tone switch goes to the listener rather than straight to toggleTones.
                    listener.onSwitchTones();
                }
            });
        }

        @JavascriptInterface
        public void actionDeleteText() {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    listener.onDeleteText();
                }
            });
        }

        @JavascriptInterface
        public void wordClicked(final String index) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Integer.parseInt throws NumberFormatException if the page passes a
                    // non-numeric index.
                    listener.onWordClicked(Integer.parseInt(index));
                }
            });
        }
    }

}
