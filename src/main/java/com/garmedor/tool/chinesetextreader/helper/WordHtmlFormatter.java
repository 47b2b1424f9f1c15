/*
 * Builds the HTML snippets and the full reader page. The display mode decides which character
 * forms appear: 0 shows simplified, then traditional in brackets; 1 is the reverse; 2 shows
 * simplified only; 3 shows traditional only; any other value gives an empty string. formatWordLine
 * adds pinyin and a cleaned translation, while formatWordSummary does not. buildPageHtml wraps
 * rendered text in a page with color classes and scripts that mark clicked words and send clicks
 * and actions to the app.
 */
package com.garmedor.tool.chinesetextreader.helper;

import android.content.Context;

import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dictionary.WordStat;

public class WordHtmlFormatter {
    public static String formatWordLine(int characterDisplayMode, String contextTextColor, WordStat word) {
        // Drops the first and last character and turns slashes into commas, so "/to eat/food/"
        // becomes "to eat, food". A translation shorter than two characters throws.
        String translation = word.getTranslation().substring(1, word.getTranslation().length() - 1).replaceAll("/", ", ");
        switch (characterDisplayMode) {
            case 0:
                return wrapColor(word.getSimplified(), contextTextColor) + " [" + wrapColor(word.getTraditional(), contextTextColor) + "] (" + word.getPinyin() + "): " + translation;
            case 1:
                return wrapColor(word.getTraditional(), contextTextColor) + " [" + wrapColor(word.getSimplified(), contextTextColor) + "] (" + word.getPinyin() + "): " + translation;
            case 2:
                return wrapColor(word.getSimplified(), contextTextColor) + " (" + word.getPinyin() + "): " + translation;
            case 3:
                return wrapColor(word.getTraditional(), contextTextColor) + " (" + word.getPinyin() + "): " + translation;
            default:
                return "";
        }
    }

    /**
     * Colors come from string resources. The scripts call window.chinesetextreader, so the hosting
     * WebView has to expose an object under that name.
     */
    public static String buildPageHtml(String renderedText, Context ctx, String fontSize) {
        // On a click, the last clicked word and the context range highlightContext set around it
        // return to c_asked. The new word then takes c_display, and the app is told its id.
        // highlightContext colors the neighbours from id minus offset_before to id plus
        // offset_after, so word element ids have to be consecutive numbers. Each % in the text is
        // written as &#37;.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + "<html><head>" + "<style TYPE=\"text/css\"><!--" + "body, a {     " + " text-decoration: none;    " + " font-size:" + fontSize + ";    " + " text-align:justify;   " + " word-wrap:break-word;   " + " text-justify:inter-word;}" + ".c_car {   " + " text-decoration: none;   " + " color: " + ctx.getResources().getString(R.string.HTMLColorText) + ";" + "}" + ".c_asked {   " + " text-decoration: none;   " + " color: " + ctx.getResources().getString(R.string.HTMLColorTextPrevious) + ";" + "}" + ".c_display {   " + " text-decoration: none;   " + " color: " + ctx.getResources().getString(R.string.HTMLColorTextSelected) + ";" + "}" + ".c_context {   " + " text-decoration: none;   " + " color: " + ctx.getResources().getString(R.string.HTMLColorTextContext) + ";" + "}" + ".c_tone {   " + " text-decoration: none;   " + " font-size:x-small;    " + " color: " + ctx.getResources().getString(R.string.HTMLColorTextTone) + ";" + "}" + ".bouton_control {   " + " margin:15px 0px 15px 0px;   " + " color: " + ctx.getResources().getString(R.string.HTMLColorText) + ";   " + " background-color: " + ctx.getResources().getString(R.string.HTMLColorBackgroundLightGray) + ";   " + " border:1px solid #dedede;   " + " border-top:1px solid #eee;   " + " border-left:1px solid #eee;   " + " padding:0px 0px 0px 0px;" + "    width:100%;" + "    font-size:medium; " + "    text-align:center;" + " " + "}" + ".bouton_control p {   " + " padding:9px 7px 9px 7px;   " + " margin:0px 0px 0px 0px;" + "}" + ".wrapper {   " + " width: 100%;   " + " border:5px solid;" + "}" + "img {" + "    max-width: 100% !important;" + "}" + "--></style>" + "<script language=\"javascript\">" + "var prev_c_id = null;" + "var prev_offset_before=0;" + "var prev_offset_after=0;" + "function wordClicked(wordId) {" + "    if (prev_c_id!=null) {" + "        for (i=0;i<prev_offset_before+prev_offset_after+1;i++) {" + "            changeClass(Number(prev_c_id)-Number(prev_offset_before)+Number(i),\"c_asked\"); " + "        }" + "    }" + "\tprev_c_id=wordId;" + "    changeClass(wordId,\"c_display\");" + "    window.chinesetextreader.wordClicked(wordId);" + "}" + "function changeClass(wordId,newclass) {" + "\tdocument.getElementById(wordId).className = newclass;" + "}" + "function markClicked(wordId) {" + "\tchangeClass(wordId,\"c_asked\");" + "}" + "function highlightContext(offset_before,offset_after) {" + "    for (i=0;i<offset_before+offset_after+1;i++) {" + "        if (Number(prev_c_id)-Number(offset_before)+Number(i)!=prev_c_id) {" + "            changeClass(Number(prev_c_id)-Number(offset_before)+Number(i),\"c_context\"); " + "        }" + "    }" + "    prev_offset_before=offset_before;" + "    prev_offset_after=offset_after;" + "}" + "function actionDeleteText() {" + "    window.chinesetextreader.actionDeleteText();" + "}" + "function actionPagePrevious() {" + "    window.chinesetextreader.actionPagePrevious();" + "}" + "function actionPageNext() {" + "    window.chinesetextreader.actionPageNext();" + "}" + "function actionSwitchTones() {" + "    window.chinesetextreader.actionSwitchTones();" + "}" + "</script>" + "" + "</head>" + "<body>" + renderedText.replace("%", "&#37;") + "</body></html>";
    }

    public static String wrapColor(String strText, String colorNumber) {
        // The color goes in unquoted, so "#FF0000" and "ni" give <font color=#FF0000>ni</font>.
        return "<font color=" + colorNumber + ">" + strText + "</font>";
    }

    /**
     * Same display modes as formatWordLine, but without pinyin and translation.
     */
    public static String formatWordSummary(int characterDisplayMode, String colorDef, WordStat stat) {
        switch (characterDisplayMode) {
            case 0:
                return wrapColor(stat.getSimplified(), colorDef) + " [" + wrapColor(stat.getTraditional(), colorDef) + "]";
            case 1:
                return wrapColor(stat.getTraditional(), colorDef) + " [" + wrapColor(stat.getSimplified(), colorDef) + "]";
            case 2:
                return wrapColor(stat.getSimplified(), colorDef);
            case 3:
                return wrapColor(stat.getTraditional(), colorDef);
            default:
                return "";
        }
    }

    public static String buildButton(String text, String jsFunction) {
        // jsFunction is placed in onclick, so it is script such as actionPageNext(), one of the
        // functions buildPageHtml defines.
        return "<div class=\"bouton_control\" onclick=\"" + jsFunction + "\"><p>" + text + "</p></div>";
    }

    public static String buildLink(String text, String jsFunction) {
        // Unlike buildButton, the function string becomes the link's href rather than an onclick
        // handler.
        return "<a href=\"" + jsFunction + "\">" + text + "</a>";
    }
}
