package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

/**
 * Model for the text manipulation. Handles all the text manipulation.
 * Handles the presentation intense operations of generating pinyin, etc. in separate threads.
 */
public class TextModel {
	private Context context;
	private DictionaryManager dictionary;
	private TextListDao textList;

	private String textId;
	private String text;
	private String title;
	private String htmlText;
	private String htmlWithTone;

	// The list of hits and the user's study list
	private String hitList;
	private String vocabulary;

	private int finished;

	private int toneProgress = 0;
	/**
	 * Both indexes count characters of text already rendered. htmlText and htmlWithTone must hold
	 * exactly the output for that prefix, since the tasks append from these indexes.
	 */
	private int toneIndex = 0;
	private int htmlIndex = 0;

	AsyncTask<Void, Void, Void> htmlTask;
	AsyncTask<Void, Void, Void> toneTask;

	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so TextModel must be
	 * created on a thread that has one.
	 */
	Handler uiHandler = new Handler();

	/**
	 * Constructor. Opens the dictionary.
	 * @param context The activity context.
	 */
	public TextModel(Context context) {
		this.context = context;
		dictionary = new DictionaryManager(this.context);
		dictionary.open();
		textList = new TextListDao(this.context);
		// hitList, vocabulary and htmlWithTone stay null until loadText or setText.
		textId = "";
		text = "";
		htmlText = "";
		title = "";
		finished = 0;
	}

	/**
	 * Background parser code: generates the HTML of the text while the
	 * user is working.
	 */
	private class HtmlTask extends AsyncTask<Void, Void, Void> {

		protected Void generateHtml(Void... v) {
			// Resumes at htmlIndex. For "a中\n" starting from 0, the output is "a", then an anchor
			// with id "1" around 中 plus a space, then "<br />".
			int L = text.length();
			while (htmlIndex < L) {
				if (isCancelled()) {
					return null;
				}

				char ch = text.charAt(htmlIndex);

				if (isCjk(ch)) {
					htmlText = htmlText + "<a id=\"" + htmlIndex + "\" class=\"c_car\" href=\"javascript:wordClicked('" + htmlIndex + "')\">" + ch + "</a> ";
				} else if (ch == '\n') {
					htmlText = htmlText + "<br />";
				} else {
					htmlText = htmlText + escapeMarkupChar(ch);
				}

				// Cancellation is checked before each character, so htmlIndex always points to the
				// first character not yet written.
				htmlIndex++;
			}

			return null;
		}

		@Override
		protected Void doInBackground(Void... v) {
			return generateHtml(v);
		}
	}

	/**
	 * Background parser code: generates the HTML of the text with the tones.
	 */
	private class ToneTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Get the tone of one character.
		 * @param hanzi The character.
		 * @return The string with the tone.
		 */
		private String lookupTone(String hanzi) {
			Cursor cr;
			String tone;
			int i;
			String toneStr;

			cr = dictionary.queryWords(hanzi, DictionaryManager.MODE_SEARCH_EXACT);

			tone = "";
			for (i=0; i<cr.getCount(); i++) {
				cr.moveToPosition(i);
				// Takes the last character of column 6 of each match, so each column-6 value must
				// be non-empty. Distinct endings are joined: endings 3, 3, 1 give "3/1".
				toneStr = String.valueOf(cr.getString(6).charAt(cr.getString(6).length()-1));
				if (tone.length() == 0) {
					tone = toneStr;
				} else if (tone.indexOf(toneStr) < 0) {
					tone += "/" + toneStr;
				}
			}
			cr.close();

			return tone;
		}

		protected Void generateTones(Void... v) {
			int L = text.length();
			char ch;
			String chTone;

			while (toneIndex < L) {
				if (isCancelled()) {
					return null;
				}

				ch = text.charAt(toneIndex);

				if (isCjk(ch)) {
					chTone = lookupTone(String.valueOf(ch));
					if (!chTone.equals("")) {
						chTone = "<sub class=\"c_tone\">" + chTone + "</sub>";
					}
					// Same anchor ids as HtmlTask, so findAnchorOffset works on either HTML.
					textItem = "<a id=\"" + toneIndex + "\" class=\"c_car\" href=\"javascript:wordClicked('" + toneIndex + "')\">" + ch + "</a>" + chTone + " ";
				} else if (ch == '\n') {
					textItem = "<br />";
				} else {
					textItem = escapeMarkupChar(ch);
				}

				// A character processed during cancellation is dropped and redone on the next run,
				// keeping toneIndex in step with htmlWithTone.
				if (!isCancelled()) {
					toneIndex++;
					htmlWithTone = htmlWithTone + textItem;
				}
			}

			Log.d("CTR_TEXT_MODEL", "Tones generated.");

			return null;
		}

		@Override
		protected Void doInBackground(Void... v) {
			return generateTones(v);
		}

		private String textItem;
	}

	/**
	 * @return The title of the text.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @return The ID of the text in the data base.
	 */
	public String getTextId() {
		return textId;
	}

	/**
	 * @return The HTML without pinyin.
	 */
	public String getHtml() {
		return htmlText;
	}

	/**
	 * @return The HTML with the pinyin.
	 */
	public String getHtmlWithTone() {
		return htmlWithTone;
	}

	/**
	 * @return The index to the text HTML generation.
	 */
	public int getHtmlIndex() {
		return htmlIndex;
	}

	/**
	 * @return The index to the tone HTML generation.
	 */
	public int getToneIndex() {
		return toneIndex;
	}

	/**
	 * @return The progress value of the tone HTML generation.
	 */
	public int getToneProgress() {
		return toneProgress;
	}

	/**
	 * @return The list of studied words.
	 */
	public String getHitList() {
		return hitList;
	}

	/**
	 * @return The plain text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * @return The vocabulary (user's study list).
	 */
	public String getVocabulary() {
		return vocabulary;
	}

	/**
	 * @return The finished state of the text.
	 */
	public int getFinished() {
		return finished;
	}

	/**
	 * Loads the text from the data base.
	 * @param idText The id of the record in the data base.
	 */
	public void loadText(String idText) {
		Cursor cr;

		textId = idText;

		textList.open();

		cr = textList.getText(idText);
		cr.moveToFirst();
		title = cr.getString(1);
		// Every "%" becomes the five-character entity "&#37;", which shifts later indexes: in
		// "5%中" the 中 moves from index 2 to 6. escapeMarkupChar leaves '&' alone, so the entity
		// survives.
		text = cr.getString(2).replace("%", "&#37;");
		hitList = cr.getString(6);
		htmlText = cr.getString(3);
		htmlWithTone = cr.getString(4);
		// Saved progress. The tasks continue from here instead of starting over.
		htmlIndex = cr.getInt(7);
		toneIndex = cr.getInt(8);
		finished = cr.getInt(9);
		vocabulary = textList.queryField(idText, "text_vocabulary");
		cr.close();

		textList.close();

		dictionary.open();

		// execute() queues both tasks on AsyncTask's default serial executor, so the tone pass
		// starts only after the HTML pass returns.
		htmlTask = new HtmlTask().execute();
        toneTask = new ToneTask().execute();
	}

	/**
	 * Sets the Text to be displayed.
	 * @param t The Text.
	 */
	public String setText(String t) {
		Log.d("CTR_TEXT_MODEL", "Set a new text");

		// The same text leaves all state and the stored row untouched.
		if (!text.equals(t)) {
			text = t;
			title = "";
			updateTitle();
			hitList = "";
			vocabulary = "";
			finished = 0;
			htmlIndex = 0;
			toneIndex = 0;
			htmlText = "";
			htmlWithTone = "";

			// saveText below nests its own beginTransaction and close, taking the count to 2 and
			// back to 1, so the database stays open until the close after it.
			textList.beginTransaction();

			if (textId.equals("")) {
				Log.d("CTR_TEXT_MODEL", "Create a new entry");
				// A failed insert gives textId "-1".
				textId = String.valueOf(textList.insertText(title, text, htmlText, htmlWithTone));
			} else {
				Log.d("CTR_TEXT_MODEL", "Update an existing entry");
				textList.resetText(textId, title, text);
				saveText();
			}

			textList.close();
		}

		return textId;
	}

	/**
	 * The title is the first line (not more than 20 chars). This updates it.
	 */
	private void updateTitle() {
		// The "> 0" test sends text starting with a newline to the else branch. "你好\n世界" gives
		// "你好"; "\nabc" gives "\nabc".
		if (text.indexOf('\n') > 0) {
			title = text.substring(0, Math.min(text.indexOf('\n'), 20));
		} else {
			title = text.substring(0, Math.min(20, text.length()));
		}
	}

	/**
	 * Saves the current vocabulary in the DB.
	 * @param v The vocabulary.
	 */
	public void setVocabulary(String v) {
		vocabulary = v;
		textList.beginTransaction();
		textList.updateStringField(textId, "text_vocabulary", v);
		textList.close();
	}

	/**
	 * Adds a new word to the list of studied words.
	 * @param word The word.
	 */
	public void addVocabularyWord(String word) {
		// Entries are wrapped in semicolons, as in ";书;笔;", so searching ";word;" matches whole
		// entries only, and a word containing ';' breaks this. A duplicate is not appended but is
		// still saved.
		if (vocabulary.indexOf(";" + word + ";") < 0) {
			// Initialize the string
			if (vocabulary.trim().equals(""))
				vocabulary = ";";

			vocabulary += word + ";";
		}

		textList.beginTransaction();
		textList.updateStringField(textId, "text_vocabulary", vocabulary);
		textList.close();
	}

	/**
	 * Adds a new word to the list of searches.
	 * @param hanzi The caracter.
	 */
	public void addHitWord(String hanzi) {
		// Same format as the vocabulary, kept in memory only until setHitList or saveText.
		if (hitList.indexOf(";" + hanzi + ";") < 0) {
			// Initialize the string
			if (hitList.trim().equals(""))
				hitList = ";";

			hitList += hanzi + ";";
		}
	}

	/**
	 * Saves the hit list of the text in the DB.
	 * @param v The list of words.
	 */
	public void setHitList(String v) {
		hitList = v;
		textList.beginTransaction();
		textList.updateStringField(textId, "text_hit_list", v);
		textList.close();
	}

	/**
	 * Sets the finished status.
	 * @param f Finished status.
	 */
	public void saveProgress(int f) {
		Log.d("CTR_TEXT_MODEL", "Save Progress: " + f);

		textList.beginTransaction();
		textList.updateIntField(textId, "text_finished", f);
		textList.close();
		finished = f;
	}

	/**
	 * Saves the text and all the updates.
	 */
	public void saveText() {
		Log.d("CTR_TEXT_MODEL", "Save Text");

		// Each call is a separate update that rewrites the timestamp. textId must name an existing
		// row, or nothing is written.
		textList.beginTransaction();
		textList.updateStringField(textId, "text_vocabulary", vocabulary);
		textList.updateIntField(textId, "text_finished", finished);
		textList.updateStringField(textId, "text_hit_list", hitList);
		textList.updateStringField(textId, "text_html", htmlText);
		textList.updateIntField(textId, "text_html_last_computed", htmlIndex);
		textList.updateStringField(textId, "text_html_with_tone", htmlWithTone);
		textList.updateIntField(textId, "text_tone_last_computed", toneIndex);
		textList.close();
	}

	/**
	 * Deletes the current text from the DB.
	 */
	public void deleteText() {
		textList.beginTransaction();
		stopProcessing();
		textList.deleteText(textId);
		textList.close();
	}

	/**
	 * Stops all the text processing operations (HTML format generation, tone
	 * adding).
	 */
	public void stopProcessing() {
		Log.d("CTR_TEXT_MODEL", "Stop all processing");

		if (htmlTask != null) {
			// cancel(true) interrupts the thread. The loops also poll isCancelled.
			htmlTask.cancel(true);
			htmlTask = null;
		}

		if (toneTask != null) {
			toneTask.cancel(true);
			toneTask = null;
		}

		// Close the dictionary connection after a 1 second delay
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dictionary.close();
				textList.close();
			}
		}, 1000);
	}

	/**
	 * Check if character is cjk.
	 * @param c The character.
	 * @return True if yes.
	 */
    public static boolean isCjk(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        // Matches only the basic CJK Unified Ideographs block. Extension blocks, compatibility
        // ideographs and characters outside the BMP, which arrive as surrogate halves, count as
        // other text.
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS;
    }

    /**
     * Encodes a plain text character so that it is shown as text in the HTML.
     * @param c The character.
     * @return The HTML representation of the character.
     */
    private static String escapeMarkupChar(char c) {
        // Only '<' and '>' are escaped; '&' and quotes pass through.
        switch (c) {
            case '<':
                return "&lt;";
            case '>':
                return "&gt;";
            default:
                return String.valueOf(c);
        }
    }

    /**
     * Finds the anchor on the HTML
     * @param idx Index on the text.
     * @param isTone False for the normal HTML, true for the tone supplemented HTML.
     * @return The offset on the HTML file where the anchor is located.
     */
    public int findAnchorOffset(int idx, boolean isTone) {
    	// Returns the offset of the id attribute of the anchor for idx, or of the nearest earlier
    	// anchor. For htmlText "a<a id=\"1\" ..." and idx 1, the result is 4, where "id" starts.
    	if (idx == 0) {
    		return 0;
    	}

    	String curHtml;
    	if (isTone) {
    		curHtml = htmlWithTone;
    	} else {
    		curHtml = htmlText;
    	}

    	if (idx > text.length()) {
    		return curHtml.length();
    	}

    	int ndx = -1;
    	int cur = 0;
    	boolean found = false;
    	while (!found) {
    		// The closing quote is part of the pattern, so id="1" does not match id="12". Tries
    		// idx, idx-1, and so on down to 0.
    		ndx = curHtml.indexOf("id=\"" + (idx - cur) + "\"");
    		if (ndx > 0) {
    			found = true;
    			break;
    		}

			// With no anchor at or before idx, the result falls back to idx itself.
			if (idx == cur) {
    			found = true;
    			ndx = idx;
    			break;
    		}

    		cur++;
    	}

    	// If "</a>" appears within the 100 characters before the match, the offset moves to just
    	// after its first occurrence there.
    	int ndxSafe = ndx - 100;
    	// Check if within a tag
    	int ndxEndTag = curHtml.substring(Math.max(ndxSafe, 0), ndx).indexOf("</a>");
    	if (ndxEndTag > 0) {
    		ndx = Math.max(ndxSafe, 0) + ndxEndTag + 4;
    	}

    	return ndx;
    }
}
