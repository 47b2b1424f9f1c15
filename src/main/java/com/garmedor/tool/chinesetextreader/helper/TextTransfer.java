/*
 * Moves a text, with its hit list and vocabulary, into and out of the app as plain text. shareText
 * writes the text, then hits and vocabulary blocks wrapped in tags, and passes it to the share
 * chooser. importText takes such a string, or a URL whose page text it downloads. It then splits
 * the blocks back out and stores all three on a TextModel.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.TextModel;

import org.jsoup.Jsoup;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class TextTransfer {
    private static String hitsTag = "hits";
    private static String vocabularyTag = "vocabulary";

    public static String importText(TextModel storedText, String newStoredData) {
        boolean urlOk;
        try {
            // Only input that parses both as a URL and as a URI counts as a link; anything else is
            // imported as text.
            new URL(newStoredData).toURI();
            urlOk = true;
            Log.i("CTR_TEXTIMPORTEXPORT", "Text is an URL");
        } catch (URISyntaxException | MalformedURLException e) {
            urlOk = false;
        }
        // A URL is replaced by the text content of the page it points to
        if (urlOk) {
            try {
                newStoredData = Jsoup.connect(newStoredData).get().text();
            } catch (IOException e) {
                Log.i("CTR_TEXTIMPORTEXPORT", "URL can't be loaded. " + e);
                // If loading fails, the URL itself plus a note becomes the text.
                newStoredData = newStoredData + "\n (Can not load URL content)";
            }
        }
        String vocabulary = extractTag(newStoredData, vocabularyTag);
        String hits = extractTag(newStoredData, hitsTag);
        // Removes both blocks; trailing line breaks are then cut, which drops the blank lines that
        // wrapTag puts before each block. For example, "你好\n\n<hits>1, 2</hits>" gives the text
        // "你好" and the hits "1,2".
        String text = removeTag(removeTag(newStoredData, vocabularyTag), hitsTag);
        String textId = storedText.setText(text.replaceAll("[\r\n]+$", ""));
        storedText.setHitList(hits.replaceAll(" ", ""));
        storedText.setVocabulary(vocabulary.replaceAll(" ", ""));
        return textId;
    }

    private static String wrapTag(String data, String tag) {
        // An empty value writes no block, so importText finds no tag and reads the value back as
        // empty.
        if (data.length() == 0) {
            return "";
        }
        return "\n\n<" + tag + ">" + data + "</" + tag + ">";
    }

    public static void shareText(TextModel currentStoredText, Context ctx) {
        // Writes the text, then the hits block, then the vocabulary block, which are the tags
        // importText reads back. The text holds "%" as "&#37;" for the page; the export holds "%".
        String exportedData = currentStoredText.getText().replace("&#37;", "%") + wrapTag(currentStoredText.getHitList(), hitsTag)
                + wrapTag(currentStoredText.getVocabulary(), vocabularyTag);
        String title = currentStoredText.getTitle();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, exportedData);
        ctx.startActivity(Intent.createChooser(sendIntent, ctx.getString(R.string.MsgExportTo)));
    }

    private static String extractTag(String text, String tagname) {
        int openTag = text.indexOf("<" + tagname + ">");
        int closeTag = text.indexOf("</" + tagname + ">");
        if (openTag < 0 || closeTag < 0) {
            return "";
        }
        // Starts after the opening tag: for "hits" the start is openTag + 4 + 2, which is the
        // length of "<hits>".
        return text.substring(tagname.length() + openTag + "<>".length(), closeTag);
    }

    private static String removeTag(String text, String tagname) {
        int openTag = text.indexOf("<" + tagname + ">");
        int closeTag = text.indexOf("</" + tagname + ">");
        if (openTag < 0) {
            return text;
        }
        if (closeTag < 0) {
            return text;
        }
        // Cuts from the opening tag through the end of the closing tag, whose length is the name's
        // length plus 3 for "</>".
        return text.substring(0, openTag) + text.substring(closeTag + tagname.length() + "</>".length(), text.length());
    }
}
