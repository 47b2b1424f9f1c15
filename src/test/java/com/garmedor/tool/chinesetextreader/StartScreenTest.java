package com.garmedor.tool.chinesetextreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the launcher opens as Android starts it, shows the database update on the first
 * start, then the library with its add row. Writes target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest {

    @Test
    public void firstStartShowsTheUpdateThenTheLibrary() throws Exception {
        TestSupport.resetProcess();
        ChineseTextReaderActivity a = org.robolectric.Robolectric
                .buildActivity(ChineseTextReaderActivity.class).setup().get();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        ListView list = TestSupport.library(a);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(a.getString(R.string.MsgTextAdd),
                ((TextView) row.findViewById(R.id.TextTitle)).getText().toString());

        View decor = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        File out = new File("target/screens/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            assertTrue(bmp.compress(Bitmap.CompressFormat.PNG, 100, fos));
        }
    }
}
