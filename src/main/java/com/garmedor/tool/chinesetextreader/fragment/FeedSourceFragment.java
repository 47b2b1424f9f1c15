/*
 * Lists the stored feed sources as tappable rows, tells a listener the URL of the tapped source
 * and highlights that row. reloadSources reads every source row through FeedSourceDao and rebuilds
 * the row views. highlightSelected then colours the row at selectedIndex, so after any change the
 * two are called in that order. A long press opens FeedSourceDialog on that source, and the add
 * button opens it empty for premium users only; a save or removal reported by either dialog
 * reloads and recolours the list. The listener and premium manager must be set before the activity
 * is created.
 */
package com.garmedor.tool.chinesetextreader.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.base.PremiumManager;
import com.garmedor.tool.chinesetextreader.R;
import com.garmedor.tool.chinesetextreader.dialog.FeedSourceDialog;
import com.garmedor.tool.chinesetextreader.feeds.FeedSourceDao;

import java.util.ArrayList;

public class FeedSourceFragment extends Fragment{

    private LinearLayout container;
    private PremiumManager premiumManager;
    private SourceSelectListener listener;
    private boolean loaded = false;
    private ArrayList<FeedSource> sources;
    private int selectedIndex;

    /**
     * A fresh list is created before loadSources fills it, so repeated reloads never duplicate
     * entries. The old row views are removed before the new ones are added.
     */
    private void reloadSources(){
        sources = new ArrayList<FeedSource>();
        loadSources();

        container = getView().findViewById(R.id.lFeedSelectItemList);
        container.removeAllViews();
        for (int i=0;i<sources.size();i++){
            LinearLayout ll = (LinearLayout) getActivity().getLayoutInflater()
                                  .inflate(R.layout.fragment_feedreader_sourceselect_item, null);
            TextView item = ll.findViewById(R.id.bFeedSourceItem);
            item.setText(sources.get(i).name);
            // The view id is the row's position in sources, so the third row gets id 2; both click
            // handlers read it back through v.getId() to find their source.
            item.setId(i);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener gets the URL before selectedIndex moves, then every row is
                    // recoloured.
                    listener.onSourceSelected(sources.get(v.getId()).url);
                    selectedIndex = v.getId();
                    highlightSelected();
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    FeedSourceDialog dialog = new FeedSourceDialog(getActivity(),
                            sources.get(v.getId()), new FeedSourceDialog.FeedSourceListener() {
                        @Override
                        public void onFeedRemoved(String name) {
                            // selectedIndex keeps its number across the reload, so after a removal
                            // it can point at a different source, or past the end, where no row is
                            // highlighted.
                            reloadSources();
                            highlightSelected();
                        }

                        @Override
                        public void onFeedSaved(String name, String url, int id) {
                            reloadSources();
                            highlightSelected();
                        }
                    });
                    dialog.show();

                    // Returns false, reporting the long press as not consumed.
                    return false;
                }
            });
            container.addView(ll);
        }
    }

    /**
     * Columns are read by position: 0 as id, 1 as name, 2 as url. The loop runs getCount times
     * from the first row, so an empty table adds nothing; the cursor and the DAO are closed
     * afterwards.
     */
    private void loadSources(){
        FeedSourceDao db = new FeedSourceDao(getActivity());
        db.open();
        Cursor rs = db.queryAllSources();
        rs.moveToFirst();

        for (int i=0;i<rs.getCount();i++){
            FeedSource feedSource = new FeedSource();
            feedSource.id = rs.getInt(0);
            feedSource.name = rs.getString(1);
            feedSource.url = rs.getString(2);
            sources.add(feedSource);
            rs.moveToNext();
        }
        rs.close();

        db.close();
    }

    /**
     * Assumes container holds one child per source in the same order, which reloadSources builds.
     * A selectedIndex of -1, or one past the end, leaves every row transparent.
     */
    private void highlightSelected(){
        for(int i=0;i<sources.size();i++){
            if (i==selectedIndex){
                container.getChildAt(i).findViewById(R.id.bFeedSourceItemUnder).setBackgroundColor(getActivity()
                        .getResources().getColor(R.color.ColorTextSelected));
            }else{
                container.getChildAt(i).findViewById(R.id.bFeedSourceItemUnder).setBackgroundColor(getActivity()
                        .getResources().getColor(R.color.ColorBackgroundTransparent));
            }
        }
    }

    public interface SourceSelectListener{
        void onSourceSelected(String url);
    }

    /**
     * Non-static holder of one source row; it is passed whole to FeedSourceDialog for editing.
     */
    public class FeedSource{
        public int id;
        public String name;
        public String url;
    }

    public void setPremiumManager(PremiumManager premiumManager) {
        this.premiumManager = premiumManager;
    }

    public void setListener(SourceSelectListener listener){
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without a listener nothing is loaded and the add button gets no handler.
        if (listener==null) return;

        reloadSources();

        // The first source, if any, is selected on start; with none, nothing is selected.
        if (!sources.isEmpty()) listener.onSourceSelected(sources.get(0).url);
        // -1 marks "nothing selected" so that highlightSelected colours no row.
        selectedIndex = sources.isEmpty() ? -1 : 0;

        highlightSelected();

        getView().findViewById(R.id.fm_addFeed).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // premiumManager must have been set through setPremiumManager before this click.
                // Non-premium users get requirePremium instead of the dialog.
                if(!premiumManager.isPremium()){
                    premiumManager.requirePremium();
                }else{
                    (new FeedSourceDialog(getActivity(), new FeedSourceDialog.FeedSourceListener() {
                        @Override
                        public void onFeedRemoved(String name) {
                            reloadSources();
                            highlightSelected();
                        }

                        @Override
                        public void onFeedSaved(String name, String url, int id) {
                            reloadSources();
                            highlightSelected();
                        }
                    })).show();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedreader_sourceselect, null);
    }
}
