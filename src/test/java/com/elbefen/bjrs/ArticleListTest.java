/*
 * Drives the article screens against the replacement server: category lists, the FAQ search and
 * the search over all articles. Each test starts from fresh process statics, an empty clickLink
 * and no observers, then reaches Activity_Main through the splash and taps into Activity_NewsList,
 * Activity_Search_Question or Activity_Search. It waits on adapter counts and toasts with
 * idleUntil. The server's data file supplies fixed articles, and tests add more with addArticle
 * before the screens fetch. Title colours are compared with GREY to tell which rows the list marks
 * as read.
 */
package com.elbefen.bjrs;

import static com.elbefen.bjrs.AppRun.findText;
import static com.elbefen.bjrs.AppRun.pullToRefresh;
import static com.elbefen.bjrs.AppRun.tap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elbefen.bjrs.activity.Activity_Main;
import com.elbefen.bjrs.activity.Activity_NewsList;
import com.elbefen.bjrs.activity.Activity_Search;
import com.elbefen.bjrs.activity.Activity_Search_Question;
import com.elbefen.bjrs.activity.Activity_ShareWebView;
import com.elbefen.bjrs.lib.AppObserverManager;
import com.elbefen.bjrs.newslist.New_NewList_Adapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import stubserver.ReplacementServer;

/** Article lists by type, FAQ search and search over all articles, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ArticleListTest {
    /**
     * A title drawn in this colour counts as read in the checks below; any other colour counts as
     * unread.
     */
    private static final int GREY = Color.parseColor("#a5a5a5");
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        AppRun.newProcess();
        // clickLink and the observer list are statics that newProcess does not reset, so each test
        // clears them here.
        ApplicationApp.clickLink = new JSONObject();
        AppObserverManager.observerInterface.clear();
        AppRun.grantStorage();
        // The server starts after the grants; tearDown stops it even when a test fails.
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A category opens its list, pages on, greys the article read and restarts on pull-to-refresh. */
    @Test
    public void categoryListPagesOpensArticleAndGreysItAfterRefresh() throws Exception {
        // Six articles of typeid "3" with ids 31 to 36, all higher than the data file's ids of
        // that type, so they lead the newest-first list.
        for (int id = 31; id <= 36; id++) {
            server.addArticle(article(id, "3", "通知" + id));
        }
        Activity_Main main = toMain();
        tap(findText(main.getWindow().getDecorView(), "通知公告"));
        ActivityController<Activity_NewsList> listScreen = AppRun.nextController(Activity_NewsList.class, 5000);
        assertNotNull(listScreen);
        Activity_NewsList list = listScreen.get();
        assertEquals("通知公告", list.titletext.getText().toString());
        // This category's list keeps its right-hand search icon hidden.
        assertTrue(list.rightView.getVisibility() != View.VISIBLE);
        ListView lv = (ListView) list.findViewById(R.id.mynewsmainlist);
        New_NewList_Adapter adapter = (New_NewList_Adapter) lv.getAdapter();
        // 6 added + 5 in the data file: a first page of 10, then the last one, then an empty page ends paging.
        assertTrue(AppRun.idleUntil(() -> adapter.getCount() == 11, 10000));
        // Newest ids first: the six added, then the five from the data file, with 3 last at
        // position 10.
        assertEquals("[36,35,34,33,32,31,29,26,19,11,3]", ids(adapter.getListData()));
        assertEquals("系统维护公告", rowTitle(lv, 10).getText().toString());

        // Scrolls so rows 8 and 9 both have views on screen, since shownTitle reads on-screen
        // children and both rows are checked below.
        lv.setSelection(8);
        assertTrue(AppRun.idleUntil(() -> lv.getFirstVisiblePosition() <= 8 && lv.getLastVisiblePosition() >= 9, 2000));
        // Position 8 holds id 19 in the order above. The list is paused while the article opens
        // over it, so resume later runs as a return from the article.
        lv.performItemClick(null, 8, 8);
        listScreen.pause();
        Activity_ShareWebView page = AppRun.nextActivity(Activity_ShareWebView.class, 5000);
        assertNotNull(page);
        assertEquals("关于开展线上知识竞赛的通知", page.titletext.getText().toString());
        page.finish();
        // back on the list: the row read is grey at once, the next is not
        listScreen.resume();
        // The on-screen row turns grey after resume without a refetch; the wait gives the list up
        // to 2 s to redraw.
        assertTrue(AppRun.idleUntil(() -> shownTitle(lv, 8).getCurrentTextColor() == GREY, 2000));
        assertTrue(shownTitle(lv, 9).getCurrentTextColor() != GREY);

        // Id 37 is the highest, so after the refresh it is row 0 and every older row moves down
        // one: the read id 19 goes from 8 to 9 and id 11 from 9 to 10.
        server.addArticle(article(37, "3", "新通知"));
        // The refresh reloads from the first page, so the count becomes 12, the new article plus
        // the eleven already listed, with no duplicates.
        pullToRefresh((SwipeRefreshLayout) list.findViewById(R.id.uprefresh1));
        assertTrue(AppRun.idleUntil(() -> adapter.getCount() == 12, 10000));
        assertEquals("新通知", rowTitle(lv, 0).getText().toString());
        // rowTitle builds a fresh row from the adapter, so this shows that the read mark follows
        // the article through the reload and is not only left on a recycled view.
        assertEquals(GREY, rowTitle(lv, 9).getCurrentTextColor());
        assertTrue(rowTitle(lv, 10).getCurrentTextColor() != GREY);
    }

    /** The FAQ list's search icon opens the FAQ search, which finds FAQ articles by word only. */
    @Test
    public void faqSearchFindsFaqArticlesAndShowsItsEmptyAndNoResultViews() {
        Activity_Main main = toMain();
        tap(findText(main.getWindow().getDecorView(), "查看更多常见问题"));
        Activity_NewsList list = AppRun.nextActivity(Activity_NewsList.class, 5000);
        assertNotNull(list);
        assertEquals("常见问题", list.titletext.getText().toString());
        // On the FAQ list rightView is the search icon, which the other category list keeps
        // hidden.
        list.rightView.performClick();
        Activity_Search_Question search = AppRun.nextActivity(Activity_Search_Question.class, 5000);
        assertNotNull(search);
        ListView lv = (ListView) search.findViewById(R.id.mynewsmainlist);
        View emptyView = search.findViewById(R.id.empty_view);
        View noResult = search.findViewById(R.id.no_search_img);

        search.findViewById(R.id.search).performClick();
        // An empty box gives the toast at once, with no wait and no request.
        assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());

        searchFor(search, "密码");
        // Only FAQ articles count: ids 9 and 1, newest first.
        assertTrue(AppRun.idleUntil(() -> lv.getAdapter().getCount() == 2, 10000));
        assertEquals("[9,1]", ids(((New_NewList_Adapter) lv.getAdapter()).getListData()));
        assertEquals(View.GONE, emptyView.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());

        // 服务 is in other types' titles only.
        searchFor(search, "服务");
        assertTrue(AppRun.idleUntil(() -> noResult.getVisibility() == View.VISIBLE, 10000));
        // No rows and the no-result image shows; the empty view stays hidden because a search was
        // made.
        assertEquals(0, lv.getAdapter().getCount());
        assertEquals(View.GONE, emptyView.getVisibility());

        // Clearing the query brings back the start state: the empty view shows, the no-result
        // image hides and the box is empty.
        search.findViewById(R.id.delete_search_iv).performClick();
        assertEquals(View.VISIBLE, emptyView.getVisibility());
        assertEquals(View.GONE, noResult.getVisibility());
        assertEquals("", ((EditText) search.findViewById(R.id.search_view)).getText().toString());
    }

    /** The main screen's search icon opens the search over all articles, paged without duplicates. */
    @Test
    public void mainSearchPagesThroughAllArticles() {
        Activity_Main main = toMain();
        main.rightView.performClick();
        Activity_Search search = AppRun.nextActivity(Activity_Search.class, 5000);
        assertNotNull(search);
        ListView lv = (ListView) search.findViewById(R.id.mynewsmainlist);
        // A character common to many titles and bodies, so the results span at least three pages.
        searchFor(search, "的");
        // Two pages fill the screen; the third comes as the user scrolls to the end.
        assertTrue(AppRun.idleUntil(() -> lv.getAdapter().getCount() == 20, 15000));
        // Selecting the last loaded row brings the list to its end, which is what fetches the
        // third page.
        lv.setSelection(19);
        assertTrue(AppRun.idleUntil(() -> lv.getAdapter().getCount() == 30, 15000));
        Set<String> seen = new HashSet<>();
        JSONArray rows = ((New_NewList_Adapter) lv.getAdapter()).getListData();
        for (int i = 0; i < rows.length(); i++) {
            seen.add(rows.optJSONObject(i).optString("id"));
        }
        // 30 distinct ids from 30 rows show that no page repeated rows from another.
        assertEquals(30, seen.size());
        assertEquals("如何查看练习记录？", rowTitle(lv, 0).getText().toString());
    }

    /** A list that cannot reach the server says so. */
    @Test
    public void categoryListWithoutServerShowsNetworkToast() {
        Activity_Main main = toMain();
        // The server stops only after the main screen has its data, so only the list's own fetch
        // fails.
        server.stop();
        tap(findText(main.getWindow().getDecorView(), "政策法规"));
        Activity_NewsList list = AppRun.nextActivity(Activity_NewsList.class, 5000);
        assertNotNull(list);
        assertTrue(AppRun.idleUntil(() -> "更新数据失败，请检查网络配置！".equals(ShadowToast.getTextOfLatestToast()), 15000));
        // The failed fetch leaves the list empty rather than filling it from elsewhere.
        assertEquals(0, ((ListView) list.findViewById(R.id.mynewsmainlist)).getAdapter().getCount());
    }

    // ---- helpers ----

    private Activity_Main toMain() {
        Activity_Main main = AppRun.startMain().get();
        // The FAQ link appears only once the home tab is filled, so the labels the tests tap exist
        // from here on.
        assertTrue(AppRun.idleUntil(() -> findText(main.getWindow().getDecorView(), "查看更多常见问题") != null, 10000));
        return main;
    }

    private static JSONObject article(int id, String typeid, String title) throws Exception {
        // An article in the shape the tests give the server; the body is built from the title,
        // visit is 0 and the image is empty.
        return new JSONObject().put("id", id).put("typeid", typeid).put("title", title)
                .put("body", "本文介绍“" + title + "”的有关内容。").put("createtime", "2024-06-01 10:00").put("visit", 0)
                .put("image", "");
    }

    private static void searchFor(Activity search, String word) {
        ((EditText) search.findViewById(R.id.search_view)).setText(word);
        search.findViewById(R.id.search).performClick();
    }

    private static String ids(JSONArray rows) {
        // Gives the ids as "[a,b]" with no spaces, so whole lists compare as single strings.
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < rows.length(); i++) {
            sb.append(i > 0 ? "," : "").append(rows.optJSONObject(i).optString("id"));
        }
        return sb.append(']').toString();
    }

    /** The title of the row at position as the list shows it now. */
    private static TextView shownTitle(ListView lv, int position) {
        // The child index is relative to the first visible row, so the position must be on screen;
        // otherwise getChildAt returns null and the call throws.
        return (TextView) lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.item_normal_content);
    }

    /** The title of the row at position as the list draws it. */
    private static TextView rowTitle(ListView lv, int position) {
        // A null convertView makes the adapter build a new row, so this works for any position, on
        // screen or not.
        return (TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.item_normal_content);
    }

    /** A short press, as the home labels read it (their touch listeners open on ACTION_UP). */

    /** What the widget does when the user pulls the list down: it shows the spinner and tells its listener. */
}
