package com.common.lib;

import com.garmedor.tool.chinesetextreader.R;

/**
 * Resource ids that the shared library's dialogs take from the app.
 */
public class AppResources {
    public static class LayoutIds {
        public static final int genericdialog = R.layout.genericdialog;
    }

    public static class ViewIds {
        public static final int genericDialogText = R.id.genericDialogText;
    }
}
