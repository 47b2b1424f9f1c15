/*
 * Names the Cantonese dictionary file and gives its SQLite version, which WordDatabase passes to
 * its open helper.
 */
package com.garmedor.tool.chinesetextreader.dictionary;

import android.content.Context;

public class CantoneseDatabase extends WordDatabase {

    public CantoneseDatabase(Context context) {
        super(context);
    }

    @Override
    public String getDatabaseName() {
        return "dictionary_cantonese";
    }

    @Override
    public int getVersion() {
        return 8;
    }
}
