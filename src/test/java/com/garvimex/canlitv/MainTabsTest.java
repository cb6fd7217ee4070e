/*
 * These Robolectric tests run the Main activity against stubbed servers and check its channel
 * lists, search, favorites, category visibility, drawer links and back-button handling. setUp
 * writes a device identity and media server URL into the "DB" preferences, and start builds Main
 * and waits for the first channel load. The helpers read the names shown in a list's attached rows
 * and pump the main looper until those names match. They can also click a button inside the row
 * whose number matches. Each test checks the rendered lists and also the JSON strings saved under
 * keys such as "Favorites", "InvisibleCategory" and "ListVersion".
 */
package com.garvimex.canlitv;

import static com.garvimex.canlitv.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import app.listing.CardAdapter;
import app.listing.ChannelTouchCallback;
import com.garvimex.canlitv.activity.DMCA;
import com.garvimex.canlitv.activity.Main;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * Eight channel names in display order, as the default stub list yields them; tests compare
     * against this when no search, hidden category or stored list narrows the view.
     */
    private static final List<String> ALL = List.of("Kanal Bir", "Haber İki", "Spor Üç", "Belgesel Dört",
            "Müzik Beş", "Radyo Altı", "Web Yedi", "Sabit Sekiz");
    /**
     * List ids passed to rv, expect and clickInto; passing CAT also makes those helpers read the
     * category name and number views instead of the media ones.
     */
    private static final int MEDIA = R.id.mediaRecyclerView, FAV = R.id.favoriteRecyclerView, CAT = R.id.categoryRecyclerView;
    private SharedPreferences db;
    private ActivityController<Main> controller;
    private Main main;

    /**
     * Builds one media-list JSON object from the four given fields and sets every other listed key
     * to an empty string. Multiple tags are joined with "|", e.g. cats "1|9" with catNames
     * "Ulusal|Yeni". Values are concatenated without escaping, so arguments must not contain
     * double quotes.
     */
    private static String channel(String no, String name, String cats, String catNames) {
        StringBuilder s = new StringBuilder("{\"MediaNo\":\"" + no + "\",\"MediaName\":\"" + name + "\",\"CategoryNo\":\"" + cats
                + "\",\"CategoryName\":\"" + catNames + "\"");
        for (String k : "Description MediaLogo MediaUrl MediaType PlayerType PlayerControl OpenType PatternText StaticText LinkIndex Headers UserAgent LastUpdate".split(" ")) {
            s.append(",\"").append(k).append("\":\"\"");
        }
        return s + "}";
    }

    /**
     * A one-channel list (number 9, "Eski Kanal") stored ahead of launch, so a test can tell a
     * kept stored list from the eight-channel server list.
     */
    private static final String OLD = "[" + channel("9", "Eski Kanal", "1", "Ulusal") + "]";

    @Before
    public void setUp() throws Exception {
        servers();
        db = RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
        // commit writes synchronously, so the activity built later in the test already sees these
        // values.
        db.edit().putLong("DeviceNo", 1).putString("DeviceHash", "h")
                .putString("MediaServerUrl", "http://garvimex.com/api/media.php").commit();
    }

    /**
     * Runs Main through create, start and resume, then polls for up to 20000 ms. The wait ends
     * only when the pager has an adapter, the static Main.mediaItems holds exactly the given count
     * and the media list is in the view tree. If the wait times out, the test fails.
     */
    private void start(int channels) throws Exception {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(waitFor(() -> pager.getAdapter() != null && Main.mediaItems.size() == channels
                && rv(MEDIA) != null, 20000));
    }

    /**
     * Returns null while the pager's pages are not yet inflated.
     */
    private RecyclerView rv(int id) {
        return main.findViewById(id);
    }

    /**
     * Reads only the rows currently attached to the RecyclerView, not the adapter data, so rows
     * outside the laid-out area are missing. Every row must contain a TextView with the given id,
     * or this throws NullPointerException.
     */
    private static List<String> texts(RecyclerView rv, int id) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return names;
    }

    /**
     * Advances the main looper five times by 100 ms, with a 30 ms real sleep after each step. The
     * sleeps give background loads time to post their results, and the following idle step runs
     * them.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Retries up to 50 settle rounds, about 25 s of looper time, until the names match in order.
     * The final assertEquals then reports both lists if they still differ.
     */
    private void expect(int list, List<String> names) throws Exception {
        int id = list == CAT ? R.id.CategoryName : R.id.MediaName;
        for (int i = 0; i < 50 && !texts(rv(list), id).equals(names); i++) settle();
        assertEquals(names, texts(rv(list), id));
    }

    /**
     * Clicks idView in every attached row whose number text equals no, so it clicks nothing if no
     * row matches. It then settles so the click's effects reach all lists.
     */
    private void clickInto(int list, int idView, String no) throws Exception {
        RecyclerView rv = rv(list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            TextView number = child.findViewById(list == CAT ? R.id.CategoryNo : R.id.MediaNo);
            if (number.getText().toString().equals(no)) child.findViewById(idView).performClick();
        }
        settle();
    }

    /**
     * On a first launch with nothing stored, the request carries UpdateTime "0", an empty
     * ListVersion and a ten-digit UnixTime in seconds; afterwards the version returned by the stub
     * is saved.
     */
    @Test
    public void mediaTabShowsTheServersChannels() throws Exception {
        start(8);
        Map<String, String> post = StubServers.posts("media.php").get(0);
        assertEquals("0", post.get("UpdateTime"));
        assertEquals("", post.get("ListVersion"));
        assertTrue(post.get("UnixTime").matches("\\d{10}"));
        expect(MEDIA, ALL);
        assertEquals("1.2", db.getString("ListVersion", ""));
    }

    @Test
    public void passKeepsStoredList() throws Exception {
        // A stored list with version "1.2" and LastUpdate at the current second: exactly one media
        // request is made, yet only the stored channel shows.
        db.edit().putString("MediaListData", OLD).putString("ListVersion", "1.2")
                .putLong("LastUpdate", System.currentTimeMillis() / 1000).commit();
        start(1);
        expect(MEDIA, List.of("Eski Kanal"));
        assertEquals(1, StubServers.posts("media.php").size());
    }

    @Test
    public void unchangedHashKeepsStoredList() throws Exception {
        start(8);
        // Tearing down the first activity lets start build a fresh one; the stored list is then
        // swapped for OLD with an empty version before the second launch.
        controller.pause().stop().destroy();
        db.edit().putString("MediaListData", OLD).putString("ListVersion", "").commit();
        start(1);
        expect(MEDIA, List.of("Eski Kanal"));
        // One media request per launch, and the second launch still shows the stored single
        // channel.
        assertEquals(2, StubServers.posts("media.php").size());
    }

    @Test
    public void serverErrorShowsToastAndStoredList() throws Exception {
        // A server path the stub does not serve, combined with a stored list, must give the error
        // toast and still show the stored channel.
        db.edit().putString("MediaListData", OLD).putString("MediaServerUrl", "http://garvimex.com/api/none.php").commit();
        start(1);
        assertEquals(main.getString(R.string.main_server_error), ShadowToast.getTextOfLatestToast());
        expect(MEDIA, List.of("Eski Kanal"));
    }

    @Test
    public void searchFiltersMediaAndFavoritesWithTurkishCase() throws Exception {
        // Favorites are stored as a JSON array of media numbers; the order given here is the order
        // the favorites list shows.
        db.edit().putString("Favorites", "[\"5\",\"2\"]").commit();
        start(8);
        MenuItem search = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_Search);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        // Upper-case "İKİ" with a dotted capital İ matches "Haber İki", so matching folds case by
        // Turkish rules. "DESENLE" then matches two channels whose names do not contain it, so the
        // filter looks at more than the name.
        view.setQuery("İKİ", false);
        expect(MEDIA, List.of("Haber İki"));
        expect(FAV, List.of("Haber İki"));
        view.setQuery("DESENLE", false);
        expect(MEDIA, List.of("Müzik Beş", "Sabit Sekiz"));
        expect(FAV, List.of("Müzik Beş"));
        // Selecting the tab at index 2 keeps the search open, but the tab at index 3 collapses it
        // and the media list returns to all eight channels.
        tabs.getTabAt(2).select();
        assertTrue(search.isActionViewExpanded());
        tabs.getTabAt(3).select();
        assertFalse(search.isActionViewExpanded());
        expect(MEDIA, ALL);
    }

    @Test
    public void heartAddsRemovesAndDragReordersFavorites() throws Exception {
        db.edit().putString("Favorites", "[\"4\",\"2\"]").commit();
        start(8);
        expect(FAV, List.of("Belgesel Dört", "Haber İki"));
        // The heart on a non-favorite appends its number at the end ("1" after "4","2"). The heart
        // on an existing favorite removes it and keeps the order of the rest.
        clickInto(MEDIA, R.id.FavoriteButton, "1");
        assertEquals(main.getString(R.string.main_favorite_Added), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"4\",\"2\",\"1\"]", db.getString("Favorites", ""));
        expect(FAV, List.of("Belgesel Dört", "Haber İki", "Kanal Bir"));
        clickInto(MEDIA, R.id.FavoriteButton, "4");
        assertEquals(main.getString(R.string.main_favorite_Removed), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"2\",\"1\"]", db.getString("Favorites", ""));
        expect(FAV, List.of("Haber İki", "Kanal Bir"));

        RecyclerView fav = rv(FAV);
        // onMove is called directly with holders at adapter positions 1 and 0 to stand for a drag.
        // It swaps the two rows and rewrites the stored order to ["1","2"].
        new ChannelTouchCallback((CardAdapter) fav.getAdapter())
                .onMove(fav, fav.findViewHolderForAdapterPosition(1), fav.findViewHolderForAdapterPosition(0));
        expect(FAV, List.of("Kanal Bir", "Haber İki"));
        assertEquals("[\"1\",\"2\"]", db.getString("Favorites", ""));
    }

    @Test
    public void categoryEyeHidesAndShowsItsChannelsEverywhere() throws Exception {
        db.edit().putString("Favorites", "[\"5\",\"1\",\"3\"]").commit();
        start(8);
        expect(CAT, List.of("Ulusal", "Haber", "Radyo"));
        // The eye on category 2 adds its number to InvisibleCategory. Its channels disappear from
        // both the media and favorites lists, so favorite "5" drops out.
        clickInto(CAT, R.id.VisibilityButton, "2");
        assertEquals("[\"2\"]", db.getString("InvisibleCategory", ""));
        expect(MEDIA, List.of("Kanal Bir", "Spor Üç", "Belgesel Dört", "Radyo Altı"));
        expect(FAV, List.of("Kanal Bir", "Spor Üç"));
        RecyclerView fav = rv(FAV);
        // Dragging the two visible favorites changes only their relative order. Hidden "5" keeps
        // its front slot in storage, so ["5","1","3"] becomes ["5","3","1"].
        new ChannelTouchCallback((CardAdapter) fav.getAdapter())
                .onMove(fav, fav.findViewHolderForAdapterPosition(1), fav.findViewHolderForAdapterPosition(0));
        assertEquals("[\"5\",\"3\",\"1\"]", db.getString("Favorites", ""));
        // A second click on the same eye removes the category again, and favorite 5 ("Müzik Beş")
        // returns in its stored place.
        clickInto(CAT, R.id.VisibilityButton, "2");
        assertEquals("[]", db.getString("InvisibleCategory", ""));
        expect(MEDIA, ALL);
        expect(FAV, List.of("Müzik Beş", "Spor Üç", "Kanal Bir"));
    }

    @Test
    public void channelTagsAddTheirCategoriesAndAnyHiddenTagHides() throws Exception {
        // A custom list declares only category 1. Channel B also carries tag 9, which adds "Yeni"
        // to the category list, and channel C has no tags.
        StubServers.setData("medialist.json", "{\"CategoryList\":[{\"CategoryNo\":\"1\",\"CategoryName\":\"Ulusal\","
                + "\"Description\":\"\",\"CategoryLogo\":\"\"}],\"MediaList\":[" + channel("1", "A", "1", "Ulusal") + ","
                + channel("2", "B", "1|9", "Ulusal|Yeni") + "," + channel("3", "C", "", "") + "]}");
        db.edit().putString("InvisibleCategory", "[\"9\"]").commit();
        // With tag 9 hidden, B disappears even though its other tag is visible, and untagged C
        // stays. Main.mediaItems then counts only the two shown channels.
        start(2);
        expect(CAT, List.of("Ulusal", "Yeni"));
        expect(MEDIA, List.of("A", "C"));
    }

    @Test
    public void drawerOpensDmcaRateMeAndFacebook() throws Exception {
        start(8);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        menu.performIdentifierAction(R.id.nav_DMCA, 0);
        // Opening the intent's target through its own controller confirms that the DMCA screen
        // shows its message exactly once.
        Intent dmca = shadowOf(main).getNextStartedActivity();
        assertEquals(DMCA.class.getName(), dmca.getComponent().getClassName());
        ArrayList<View> found = new ArrayList<>();
        Robolectric.buildActivity(DMCA.class, dmca).setup().get().getWindow().getDecorView()
                .findViewsWithText(found, main.getString(R.string.dmca_Message), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        menu.performIdentifierAction(R.id.nav_Facebook, 0);
        // Each menu action starts a VIEW intent, and getNextStartedActivity consumes it, so the
        // next assertion sees only the following launch.
        assertEquals("https://www.facebook.com/example.page", shadowOf(main).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_RateMe, 0);
        assertEquals("market://details?id=com.garvimex.canlitv", shadowOf(main).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.garvimex.canlitv";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
        // With activity checking on and only the web store address registered, the market intent
        // has no handler, so RateMe falls back to the web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.performIdentifierAction(R.id.nav_RateMe, 0);
        assertEquals(web, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void liteVersionHasThreeTabsAndFewerDrawerItems() throws Exception {
        db.edit().putBoolean("isLiteVersion", true).commit();
        // Built directly instead of with start, because this test only checks tab and drawer setup
        // and not the channel load.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals(main.getString(R.string.maintab_horoscope), tabs.getTabAt(0).getText().toString());
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_Reminder).isVisible());
        assertFalse(menu.findItem(R.id.nav_Settings).isVisible());
        assertFalse(menu.findItem(R.id.nav_Facebook).isVisible());
        assertTrue(menu.findItem(R.id.nav_DMCA).isVisible());
    }

    @Test
    public void backClosesDrawerThenGoesToFirstTabThenAsksTwice() throws Exception {
        start(8);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The drawer opens without animation. Closing it after back is animated, so the looper is
        // idled and computeScroll is called repeatedly to drive the drag helper until it settles.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        tabs.getTabAt(2).select();
        // Back on a tab other than the first returns to tab 0 without finishing. The next back
        // only shows the exit toast, and a third back finishes the activity.
        main.onBackPressed();
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertEquals(main.getString(R.string.main_exit_Message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
