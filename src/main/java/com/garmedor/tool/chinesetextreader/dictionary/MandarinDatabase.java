/*
 * Names the Mandarin dictionary file and gives its SQLite version, which WordDatabase passes to
 * its open helper.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;

public class MandarinDatabase extends WordDatabase {

    public MandarinDatabase(Context context) {
        super(context);
    }

    @Override
    public String getDatabaseName() {
        return "dictionary_mandarin";
    }

    @Override
    public int getVersion() {
        return 10;
    }
}
