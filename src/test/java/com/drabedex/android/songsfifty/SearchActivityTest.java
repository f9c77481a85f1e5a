/*
 * Checks the search screen against the song database that SongData fills before each test. Typing
 * alone runs the search, with no submit step. The adapter and the player intent must list the
 * matches in the same order, so a tap on result 2 passes all four results with pos 2. The second
 * test covers a keyword that matches nothing and an empty keyword; each gets its own toast, and
 * the screen switches between the list and the no-results panel.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Rebuilt in setUp for each test, so no typed text carries over between tests.
     */
    SearchActivity activity;
    EditText edit;
    ListView list;

    @Before
    public void setUp() throws Exception {
        // Fills the database before the screen is built.
        SongData.load();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        edit = (EditText) activity.findViewById(R.id.search_edit);
        list = (ListView) activity.findViewById(R.id.listview);
    }

    @Test
    public void typingSearchesTheTitlesAndATapPlaysTheResults() {
        // setText alone triggers the search, so the screen must react to text changes; 小 matches
        // four titles, and 小燕子 is third.
        edit.setText("小");
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("小燕子", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        row.performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        List<FileModel> files = ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist();
        assertEquals(4, files.size());
        assertEquals("小燕子", files.get(2).getName());
        assertEquals(2, played.getIntExtra("pos", -1));

        // The top-right button must put 1234567890 on the clipboard.
        activity.findViewById(R.id.rl_right_top).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1234567890", clipboard.getText().toString());
    }

    @Test
    public void noResultAndAnEmptyKeywordAreTold() {
        // The trailing quote yields no match; the toast, the visible no-data panel and the hidden
        // list are all required.
        edit.setText("小'");
        assertEquals("没有相关数据！", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_txt_rl).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Empty text gives a different toast and hides the no-data panel again.
        edit.setText("");
        assertEquals("关键字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.no_txt_rl).getVisibility());
    }
}
