/*
 * Drives the charger finder, charger and charge point details, favourites and feedback through the
 * real activity under Robolectric, with one test per user task. Each test starts the app, sets a
 * location fix when it needs one, and changes charge point state by posting to StandInBackend over
 * HTTP. It then taps views and map elements, polling with waitUntil until the list, the pins or
 * the top screen reach the expected state. The nested Geocoder shadow answers address lookups from
 * a static list that the tests assign. MediaStoreProvider maps the content URIs it hands out to
 * files, so a test can write the camera's photo where the app asked. Helpers such as row, pins and
 * favourite read freshly built adapter views and markers rather than app internals.
 */
package com.miderex.emobility.ekwh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.miderex.emobility.ekwh.fragment.ChargePointBasicInfo;
import com.miderex.emobility.ekwh.fragment.ChargePointDetailScreen;
import com.miderex.emobility.ekwh.fragment.ChargePointFeaturesInfo;
import com.miderex.emobility.ekwh.fragment.ChargePointFeedbackScreen;
import com.miderex.emobility.ekwh.fragment.ChargerDetailScreen;
import com.miderex.emobility.ekwh.fragment.ChargerFinderScreen;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import backend.StandInBackend;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** J4 to J10. The test plays the device's fix, the map's taps, other apps and other users. */
@Config(shadows = FindJobsTest.GeocodingService.class)
public class FindJobsTest extends AppTest {

    /** The pin colours of map_marker.xml. */
    private static final int GREEN = 0xFF2E9E3E;
    /**
     * Both colours are compared with the marker icon's pixel at (1, 1), so that pixel must carry
     * the pin's fill colour.
     */
    private static final int RED = 0xFFD0021B;

    /** The geocoding service's part: the app's address lookups get the test's addresses. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        /**
         * Static, so its value carries over between tests in the same JVM; every test that
         * searches an address assigns the whole list before typing.
         */
        static List<Address> addresses = new ArrayList<Address>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int max, double s, double w, double n, double e) {
            // Ignores the name, the result limit and the bounding box, so every query gets the
            // same addresses; the copy keeps changes the app makes to the result out of the shared
            // list.
            return new ArrayList<Address>(addresses);
        }
    }

    /**
     * The media store's part: Android has it scan the file the app hands the camera (EXTRA_OUTPUT)
     * and passes on the content URI it answers, which stands for that file.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Keyed by the URI handed back from call, so feedbackWithPhoto can find the file behind
         * the app's EXTRA_OUTPUT URI and write the photo there.
         */
        final Map<Uri, File> files = new HashMap<Uri, File>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Numbered from the current size, so the first call gives .../file/1 and the second
            // .../file/2; repeating a path still gets a new URI.
            Uri uri = Uri.parse("content://media/external/file/" + (files.size() + 1));
            files.put(uri, new File(path));
            Bundle out = new Bundle();
            // The app reads the URI back under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, uri);
            return out;
        }

        /**
         * Returning true marks the provider as created; the data operations are inert because only
         * call is exercised.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void findChargePointsAroundTheFix() throws Exception {
        start();
        click(R.id.btn_skip);
        fix(52.52, 13.41);
        // Both state changes go to the backend before the finder opens, so the first search
        // already sees them.
        occupy("BER-0004-2");
        reserve("BER-0001-1");
        click(R.id.menu_find_charge_points);
        // Before the debounced search has answered, the list has nothing to open.
        click(R.id.btn_open_chargers_view);
        // Tapping the list button before any result arrives only raises the toast and opens
        // nothing.
        assertEquals(string(R.string.NSG_NO_CHARGERS_LOADED), toast());
        waitForChargers(2);

        // The default filter (free access), 30 km around the fix, nearest first; the list opens.
        assertEquals("Free access", text(R.id.tv_filter_criteria));
        assertEquals(View.VISIBLE, view(R.id.ll_charger_list_view_container).getVisibility());
        List<Marker> pins = pins();
        assertEquals("Friedrichstrasse 100", pins.get(0).getTitle());
        assertEquals("Invalidenstrasse 1", pins.get(1).getTitle());
        // Pin 1 stays green although BER-0001-1 is reserved, because its second point is still
        // free; occupying that point later turns the pin red.
        assertEquals(RED, pins.get(0).getIcon().getPixel(1, 1));
        assertEquals(GREEN, pins.get(1).getIcon().getPixel(1, 1));
        assertEquals("1.", text(row(0), R.id.charger_index));
        assertEquals("Friedrichstrasse 100", text(row(0), R.id.street));
        // Rows are numbered from 1 and ordered by distance from the fix.
        assertEquals("1.5 km", text(row(0), R.id.distance));

        // My location closes the list and brings the map back to the fix.
        map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.4, 13.2), 12));
        map().clickMyLocationButton();
        assertEquals(View.GONE, view(R.id.ll_charger_list_view_container).getVisibility());
        assertAt(52.52, 13.41, map().getCameraPosition().target);
        // Waits for the search results again before using the pin list that was captured earlier.
        waitForChargers(2);

        // The pin's info window: distance, address, one free and one occupied point.
        map().clickMarker(pins.get(1));
        // Lets the info window inflate before its views are read.
        idle();
        View window = map().getInfoWindow();
        assertEquals("2.1 km", text(window, R.id.tv_distance));
        assertEquals("Invalidenstrasse 1", text(window, R.id.tv_street));
        assertEquals("10115 Berlin", text(window, R.id.tv_zip_city));
        // The green and red rows count free and taken points separately; here one of each, the
        // reserved point counting as taken.
        assertEquals("1", text(window.findViewById(R.id.green), R.id.chrg_status_count));
        assertEquals("1", text(window.findViewById(R.id.red), R.id.chrg_status_count));

        // Reload shows the new state: the other point is taken now too.
        occupy("BER-0001-2");
        click(R.id.load_chargers);
        // Checking the size first keeps index 1 valid while the reload replaces the markers.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pins().size() == 2 && pins().get(1).getIcon().getPixel(1, 1) == RED;
            }
        });

        // The info window opens the charger.
        map().clickInfoWindow(pins().get(1));
        waitFor(ChargerDetailScreen.class);
        assertEquals("Invalidenstrasse 1, 10115 Berlin", text(R.id.tv_chrg_address));
    }

    @Test
    public void theFinderFollowsTheFixAfterThePauseOfTheApp() {
        // J4: the finder's own location updates come again after a pause.
        openFinderAt(52.52, 13.41, 2);
        // The first fix arrives before the pause; only the fix sent after resume can move the
        // result.
        fix(52.52, 13.41);
        controller.pause().resume();
        idle();
        fix(52.5200, 13.3880);
        click(R.id.load_chargers);
        settle();
        assertEquals("Friedrichstrasse 100", text(row(0), R.id.street));
        // The new fix lies on the first charger, so a distance of 0.0 km shows that the finder
        // measured from the update received after resume.
        assertEquals("0.0 km", text(row(0), R.id.distance));
    }

    @Test
    public void theFinderOpensAtTheFixAfterTheAppWasLeft() {
        // J4: the app's location updates come again when the user returns to the app.
        start();
        click(R.id.btn_skip);
        fix(52.52, 13.41);
        // A full leave and return, not just a pause, so the activity's own location updates must
        // restart in onStart or onResume.
        controller.pause().stop().restart().start().resume();
        idle();
        fix(52.5310, 13.3840);
        click(R.id.menu_find_charge_points);
        // The finder centres on the second fix, which only arrives if updates came back after the
        // restart.
        assertAt(52.5310, 13.3840, map().getCameraPosition().target);
    }

    @Test
    public void filterTheSearch() {
        openFinderAt(52.52, 13.41, 2);
        click(R.id.tv_filter);
        ViewPager pages = (ViewPager) view(R.id.filter_view_pager);
        // The filter has two pages; cb_dc is on the first page and the access boxes on the second.
        assertEquals(2, pages.getAdapter().getCount());
        click(R.id.cb_dc);
        pages.setCurrentItem(1);
        idle();
        // Paging to the second page fills the indicator's second circle (index 1).
        assertEquals(1, filledCircle(view(R.id.filter_indicator)));
        // Free access is ticked by default, so ticking paid access gives both access types.
        assertTrue(((CheckBox) view(R.id.cb_acc_free)).isChecked());
        click(R.id.cb_acc_paid);
        click(R.id.btn_flr_filter);

        // Only DC points at free or paid access: one of Alexanderplatz's two points.
        waitForChargers(1);
        // The criteria are joined with commas in the order plug type, then access types.
        assertEquals("DC,Free access,Paid access", text(R.id.tv_filter_criteria));
        assertEquals("Alexanderplatz 5", text(row(0), R.id.street));
        // Only the charge point that passes the filter is listed under the charger.
        assertEquals(1, ((ViewGroup) row(0).findViewById(R.id.ll_charge_points)).getChildCount());

        // The criteria are stored: the finder opened again searches with them.
        back();
        click(R.id.menu_find_charge_points);
        assertEquals("DC,Free access,Paid access", text(R.id.tv_filter_criteria));
        waitForChargers(1);

        // Clearing searches without a filter again.
        click(R.id.clear_criteria);
        // Clearing leaves an empty label and drops every filter, so all four chargers in range
        // come back.
        assertEquals("", text(R.id.tv_filter_criteria));
        waitForChargers(4);
    }

    @Test
    public void jumpToATypedAddress() {
        start();
        click(R.id.btn_skip);
        click(R.id.menu_find_charge_points);
        // No fix: the map frames Germany.
        waitForChargers(3);

        // Input made only of spaces counts as empty and raises the notice without a lookup.
        searchAddress("   ");
        assertEquals(string(R.string.MSG_INPUT_EMPTY), dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);

        GeocodingService.addresses = new ArrayList<Address>();
        searchAddress("Atlantis");
        waitForDialog();
        // An empty geocoder result gets its own notice once the lookup has finished.
        assertEquals(string(R.string.MSG_SEARCH_RESULT_EMPTY), dialogMessage());
        press(DialogInterface.BUTTON_NEUTRAL);

        // A result with a single address line is left out of the choice.
        GeocodingService.addresses = Arrays.asList(address(52.41, 12.6, "Brandenburg"),
                address(52.412, 12.55, "Neustaedtischer Markt 5", "14776 Brandenburg an der Havel"));
        searchAddress("Neustaedtischer Markt");
        // The choice dialog appears only after the lookup finishes, so the test polls for its list
        // view.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return dialog() != null && dialog().getListView() != null;
            }
        });
        ListView choice = dialog().getListView();
        assertEquals(1, choice.getAdapter().getCount());
        // The single row shows the address's second line as its zip and city.
        assertEquals("14776 Brandenburg an der Havel", text(choice.getAdapter().getView(0, null, choice), R.id.tv_zip_city));
        choice.performItemClick(choice.getAdapter().getView(0, null, choice), 0, 0);
        idle();
        assertAt(52.412, 12.55, map().getCameraPosition().target);
        // A chosen address is framed at zoom 10.
        assertEquals(10f, map().getCameraPosition().zoom, 0f);

        // With no fix, a search there measures from the map centre.
        click(R.id.load_chargers);
        waitForChargers(1);
        assertEquals("Neustaedtischer Markt 1", text(row(0), R.id.street));
        // The distance is measured from the map centre that the address choice set, since there is
        // no fix.
        assertEquals("0.8 km", text(row(0), R.id.distance));
    }

    /** J5, J6: a notice, the address choice or the filter shown as the device turns closes; the finder goes on. */
    @Test
    public void dialogsCloseAsTheDeviceTurns() {
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        click(R.id.menu_find_charge_points);
        waitForChargers(3);
        // Opens the empty-input notice; turn() then asserts that no dialog survives re-creation.
        searchAddress("   ");
        turn();
        GeocodingService.addresses = Arrays.asList(address(52.412, 12.55, "Neustaedtischer Markt 5", "14776 Brandenburg an der Havel"));
        searchAddress("Neustaedtischer Markt");
        waitForDialog();
        turn();
        click(R.id.tv_filter);
        turn();
        // The filter still opens with both pages after the re-creations.
        click(R.id.tv_filter);
        assertEquals(2, ((ViewPager) view(R.id.filter_view_pager)).getAdapter().getCount());
    }

    @Test
    public void chargerDetailsAndRoute() {
        openFinderAt(52.52, 13.41, 2);
        openListRow(1);
        assertEquals("Invalidenstrasse 1, 10115 Berlin", text(R.id.tv_chrg_address));
        assertEquals("Stadtwerke Beispiel", text(R.id.tv_provider_name));
        // The distance text is the measured distance followed by the label string.
        assertEquals("2.1 km " + string(R.string.SEA_LBL_DISTANCE), text(R.id.tv_distance));
        ListView points = (ListView) view(R.id.lv_cp_list);
        assertEquals(2, points.getAdapter().getCount());
        assertEquals("BER-0001-2", text(points.getAdapter().getView(1, null, points), R.id.charge_point_name));

        // The small map shows the charger and the user, both in view.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return map().getMarkers().size() == 2;
            }
        });
        // Marker 0 is the charger and marker 1 the user's fix.
        assertAt(52.531, 13.384, map().getMarkers().get(0).getPosition());
        assertAt(52.52, 13.41, map().getMarkers().get(1).getPosition());
        LatLngBounds visible = map().getProjection().getVisibleRegion().latLngBounds;
        for (Marker marker : map().getMarkers()) {
            LatLng p = marker.getPosition();
            // Strict comparisons, so a marker on the edge of the visible region fails.
            assertTrue(p.latitude > visible.southwest.latitude && p.latitude < visible.northeast.latitude
                    && p.longitude > visible.southwest.longitude && p.longitude < visible.northeast.longitude);
        }

        click(R.id.ib_navigate);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route runs from the fix (saddr) to the charger (daddr), both as plain
        // latitude,longitude.
        assertEquals("http://maps.google.com/maps?saddr=52.52,13.41&daddr=52.531,13.384", route.getDataString());
    }

    @Test
    public void chargePointDetails() {
        openFinderAt(52.52, 13.41, 2);
        openListRow(1);
        clickItem(R.id.lv_cp_list, 0);
        waitFor(ChargePointDetailScreen.class);
        // The title is the formatted CP_TTL string for the point, upper-cased.
        assertEquals(activity.getString(R.string.CP_TTL, "BER-0001-1").toUpperCase(), text(R.id.ab_title));
        assertEquals("Invalidenstrasse 1, 10115 Berlin", text(R.id.tv_cp_address));
        assertEquals("Available", text(R.id.tv_cp_status_message));
        // getCreatedFromResId identifies which drawable backs the status icon.
        assertEquals(R.drawable.cp_status_green, shadowOf(view(R.id.v_cp_status_icon).getBackground()).getCreatedFromResId());

        View basic = page(ChargePointBasicInfo.class);
        assertEquals("Public", value(basic, R.id.inc_cp_access));
        assertEquals("22 kW", value(basic, R.id.inc_cp_max_curr));
        assertEquals("Type 2", value(basic, R.id.inc_cp_plug_type));
        View features = page(ChargePointFeaturesInfo.class);
        // Trimmed because the features value may carry surrounding whitespace.
        assertEquals(string(R.string.CP_INFO_LBL_RESERVABLE), value(features, R.id.inc_features).trim());

        View meter = features.findViewById(R.id.tv_meter_reading);
        assertEquals(View.VISIBLE, meter.getVisibility());
        meter.performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The meter link opens a browser with the charge point id as the ladepunkt parameter.
        assertEquals("https://www.charging.example/vm/service/VirtualMeterServlet?ladepunkt=BER-0001-1", browser.getDataString());
    }

    @Test
    public void markListAndDeleteFavourites() throws Exception {
        openFinderAt(52.52, 13.41, 2);
        openListRow(1);
        click(R.id.ib_make_favourite);
        // The star's drawable switches to star_lrg once the charger is a favourite.
        assertEquals(R.drawable.star_lrg, shadowOf(((ImageView) view(R.id.ib_make_favourite)).getDrawable()).getCreatedFromResId());
        back();
        // Back on the list, only the marked charger's row shows the star.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.iv_charger_fav_star).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.iv_charger_fav_star).getVisibility());
        openListRow(0);
        click(R.id.ib_make_favourite);
        back();
        back();

        // The list is refreshed from the backend: another user charges at Invalidenstrasse now.
        occupy("BER-0001-1");
        click(R.id.menu_profile);
        click(R.id.btn_favourites);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View row = favourite("Invalidenstrasse 1");
                // Waits both for two favourites and for the first charge point row under that
                // charger to read Occupied.
                return favourites().getAdapter().getCount() == 2 && row != null
                        && "Occupied".equals(text(((ViewGroup) row.findViewById(R.id.ll_charge_points)).getChildAt(0), R.id.charge_point_status));
            }
        });

        // Opened, the charger's star removes it again.
        View row = favourite("Invalidenstrasse 1");
        // favourite() stored the row's adapter position in its tag.
        clickItem(R.id.lv_favourites, (Integer) row.getTag());
        assertEquals("Invalidenstrasse 1, 10115 Berlin", text(R.id.tv_chrg_address));
        click(R.id.ib_make_favourite);
        back();
        // Unmarking is reflected once the favourites screen has settled after back.
        settle();
        assertEquals(1, favourites().getAdapter().getCount());
        assertTrue(favourite("Friedrichstrasse 100") != null);

        // Edit mode deletes the last one.
        click(R.id.btn_edit_fav);
        View last = favourite("Friedrichstrasse 100");
        // Edit mode shows a delete overlay on each row.
        assertEquals(View.VISIBLE, last.findViewById(R.id.fl_delete_overlay).getVisibility());
        last.findViewById(R.id.im_close).performClick();
        idle();
        assertEquals(0, favourites().getAdapter().getCount());
        // Leaving edit mode with an empty list shows the empty notice and hides the edit button.
        click(R.id.btn_edit_fav);
        assertEquals(View.VISIBLE, view(R.id.tv_fav_empty_info).getVisibility());
        assertEquals(View.GONE, view(R.id.btn_edit_fav).getVisibility());
        back();
        click(R.id.btn_favourites);
        // Reopening favourites still shows nothing, so the deletion was stored.
        assertEquals(View.VISIBLE, view(R.id.tv_fav_empty_info).getVisibility());
    }

    @Test
    public void feedbackWithPhoto() throws Exception {
        // Registers an activity that resolves ACTION_IMAGE_CAPTURE, so the app finds a camera to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Registered under MediaStore.AUTHORITY, so the app's call to the media store reaches this
        // provider.
        MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY).get();
        startLoggedIn("DE-EKW-C00001-1", "secret1");
        fix(52.52, 13.41);
        click(R.id.menu_find_charge_points);
        waitForChargers(2);
        openListRow(1);
        clickItem(R.id.lv_cp_list, 0);
        waitFor(ChargePointDetailScreen.class);
        click(R.id.tv_report_feedback);
        assertTrue(top() instanceof ChargePointFeedbackScreen);
        ((Spinner) view(R.id.sp_fb_subject)).setSelection(2);
        type(R.id.et_message, "The cable is damaged.");
        type(R.id.et_email, "driver@example.org");
        type(R.id.et_phone, "+49 30 1234567");

        // The camera app's part: it writes the photo where the app asked and answers OK.
        click(R.id.iv_thumbnail);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // mediaStore.files.get(output) finds a file only if the app passed the URI the provider
        // returned; otherwise the write fails on a null file.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", mediaStore.files.get(output));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        // The delete icon appears only once the app has taken the photo as the attachment.
        assertEquals(View.VISIBLE, view(R.id.im_delete).getVisibility());

        click(R.id.btn_cp_feedback_send);
        waitFor(ChargePointDetailScreen.class);
        assertEquals(string(R.string.FB_INFO_MESSAGE), toast());
        // StandInBackend recorded exactly one feedback; its fields are checked below.
        assertEquals(1, StandInBackend.feedback().size());
        Map<String, String> sent = StandInBackend.feedback().get(0);
        assertEquals("BER-0001-1", sent.get("chargePoint"));
        assertEquals("DE-EKW-C00001-1", sent.get("contractId"));
        assertEquals("Wrong information", sent.get("subject"));
        assertEquals("The cable is damaged.", sent.get("message"));
        assertEquals("driver@example.org", sent.get("replyEmail"));
        assertEquals("+49 30 1234567", sent.get("replyPhone"));
        assertEquals("feedback.jpg", sent.get("attachmentName"));
        // The attachment must carry bytes, so the written JPEG was actually read and sent.
        assertTrue(Integer.parseInt(sent.get("attachmentBytes")) > 0);

        // The reply data are offered again next time.
        click(R.id.tv_report_feedback);
        assertEquals("driver@example.org", text(R.id.et_email));
        assertEquals("+49 30 1234567", text(R.id.et_phone));
        // Email and phone are kept for the next report, while the message starts empty.
        assertEquals("", text(R.id.et_message));
    }

    // ---------------------------------------------------------------- helpers

    /** Another user of the backend reserves the charge point. */
    private static void reserve(String chargePoint) throws Exception {
        // Uses another contract's credentials, so the point becomes booked for someone else.
        post("/charge-point/" + chargePoint + "/booking", "contractId=DE-EKW-C00001-1&password=secret1");
    }

    /** Another user of the backend charges at the charge point with a coupon. */
    private static void occupy(String chargePoint) throws Exception {
        // The coupon activation starts a charge there, so the point shows as occupied.
        post("/charge-point/" + chargePoint + "/coupon-activation", "code=FREE60");
    }

    /**
     * getResponseCode sends the request and waits, so the backend's state has changed before the
     * test continues; a status other than 200 fails the test.
     */
    private static void post(String path, String form) throws Exception {
        // The path is appended to the base address that StandInBackend.start() returns.
        HttpURLConnection c = (HttpURLConnection) new URL(StandInBackend.start() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = c.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Skips login, sets the fix, opens the finder and waits until the list and the titled pins
     * both show this many chargers.
     */
    private void openFinderAt(double lat, double lng, int chargers) {
        start();
        click(R.id.btn_skip);
        fix(lat, lng);
        click(R.id.menu_find_charge_points);
        waitForChargers(chargers);
    }

    /** The chargers' pins (the debug build adds untitled pins for the search area). */
    private List<Marker> pins() {
        List<Marker> pins = new ArrayList<Marker>();
        for (Marker marker : map().getMarkers()) {
            if (marker.getTitle() != null) {
                pins.add(marker);
            }
        }
        return pins;
    }

    private void waitForChargers(final int count) {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) view(R.id.lv_charger_list_view);
                // Requires the finder on top and equal counts in the list and in the pins, so a
                // half-finished search never passes.
                return top() instanceof ChargerFinderScreen && list.getAdapter() != null
                        && list.getAdapter().getCount() == count && pins().size() == count;
            }
        });
    }

    private View row(int position) {
        ListView list = (ListView) view(R.id.lv_charger_list_view);
        // Builds a fresh row from the adapter with no convertView, so it works even for rows not
        // on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private void openListRow(int position) {
        clickItem(R.id.lv_charger_list_view, position);
        // A list tap must open the charger detail screen at once.
        assertTrue(top() instanceof ChargerDetailScreen);
    }

    private ListView favourites() {
        return (ListView) view(R.id.lv_favourites);
    }

    /** The favourites row of the charger in that street (its position as tag), or null. */
    private View favourite(String street) {
        ListView list = favourites();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each call builds a new row view, so only the returned view carries the tag.
            View row = list.getAdapter().getView(i, null, list);
            if (street.equals(text(row, R.id.street))) {
                row.setTag(i);
                return row;
            }
        }
        return null;
    }

    /**
     * Searches the child fragments of the top screen for the page of that type and returns its
     * view; throws if none is attached.
     */
    private View page(Class<? extends Fragment> type) {
        for (Fragment f : top().getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** The value of an attribute row (include_attribute.xml) on a page. */
    private static String value(View page, int attribute) {
        return text(page.findViewById(attribute), R.id.tv_cp_attr_value);
    }

    /** The indicator as drawn: the index of the circle filled with the fill colour, of two. */
    private static int filledCircle(View indicator) {
        // Draws into a 200 x 50 bitmap only so the shadow canvas records the circles that were
        // drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888));
        indicator.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Stays -1 when no filled circle has that colour.
        int filled = -1;
        int circles = 0;
        for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
            Paint paint = drawn.getDrawnCircle(i).paint;
            if (paint.getStyle() == Paint.Style.FILL) {
                // Only filled circles are counted; the index is the circle's position among them.
                filled = paint.getColor() == 0xFF666666 ? circles : filled;
                circles++;
            }
        }
        // The indicator must draw exactly two filled circles.
        assertEquals(2, circles);
        return filled;
    }

    private void searchAddress(String input) {
        EditText field = (EditText) view(R.id.et_search_address);
        field.setText(input);
        // Fires the field's editor action as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** The device turned: the activity is re-created from its saved state, the finder on top, no dialog. */
    private void turn() {
        recreate();
        assertTrue(top() instanceof ChargerFinderScreen);
        assertNull(dialog());
    }

    private static Address address(double lat, double lng, String... lines) {
        // Address lines are set from index 0, so lines[1] is the second line that the choice list
        // shows.
        Address address = new Address(Locale.GERMANY);
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        address.setLatitude(lat);
        address.setLongitude(lng);
        return address;
    }

    private static void assertAt(double lat, double lng, LatLng actual) {
        // A tolerance of 1e-9 degrees requires the exact coordinates the app was given.
        assertEquals(lat, actual.latitude, 1e-9);
        assertEquals(lng, actual.longitude, 1e-9);
    }
}
