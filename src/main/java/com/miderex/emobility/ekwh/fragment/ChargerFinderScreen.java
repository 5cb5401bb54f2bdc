/*
 * Shows chargers on a Google map and in a slide-in list, searching a REST service around the map
 * centre when the camera leaves the radius covered by the last search, or when the user presses
 * reload or changes the filter. Each search is built by getSearchRequest, which records the
 * viewport and radius it covers. LoadChargers then runs it in the background, and updateMarkers
 * rebuilds the markers, the marker-to-charger map and the list adapter from the response. Markers
 * and list rows share one order, so a marker click can select its row and a row long-click can
 * centre on its charger. Address search geocodes the typed text in LoadAddresses and moves the
 * camera to the chosen result, which then starts a charger load through onCameraChange.
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miderex.emobility.ekwh.Constants;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseMapFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.AddressDialog;
import com.miderex.emobility.ekwh.component.ChargerArrayAdapter;
import com.miderex.emobility.ekwh.component.FilterDialog;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.component.MarkerWithNumberGenerator;
import com.miderex.emobility.ekwh.data.FilterCriteria;
import com.miderex.emobility.ekwh.http.RestClient;
import com.miderex.emobility.ekwh.service.AsyncTaskExecutionWrapper;
import com.miderex.emobility.ekwh.service.DelayedExecutorService;
import com.miderex.emobility.ekwh.util.LocationUtils;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;
import ekwh.model.ChargerColor;
import ekwh.model.Credentials;
import ekwh.model.request.BaseRequest;
import ekwh.model.request.ChargerSearchRequest;
import ekwh.model.response.SearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Handles marker, info window, camera and my-location events itself; its fields outlive each
 * created view, and init relies on that to restore the list.
 */
public class ChargerFinderScreen extends BaseMapFragment
        implements GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMyLocationButtonClickListener, View.OnClickListener {


    /**
     * Every charger load goes through this executor, built with a 1200 millisecond setting;
     * loadChargers wraps each task instead of running it directly.
     */
    private final DelayedExecutorService delayedExecutorService = new DelayedExecutorService(TimeUnit.MILLISECONDS, 1200);

    private ListView chargerListView;
    private LinearLayout chargerListViewContainer;
    private EditText searchAddress;
    private ImageButton closeChargersViewButton;
    private Button openChargersViewButton;
    private ImageButton loadChargersButton;
    private final Handler handler = new Handler();
    /**
     * Set when a marker click or a list long-click moves the camera itself, so the one following
     * onCameraChange starts no search; onCameraChange resets it after every call.
     */
    private boolean blockLoadingOfChargers;
    /**
     * Captured in openChargerDetail so init can reopen the list when this fragment's view is
     * created again.
     */
    private boolean wasListOpen = false;

    private static final int DEFAULT_COUNT = 60;
    private static final int DEFAULT_DISTANCE = 30000;
    /**
     * Radius in metres that the last search is taken to cover around lastLatLong. It starts as the
     * viewport diagonal or 30000, whichever is larger, and may shrink to the farthest returned
     * charger when the result filled the requested count.
     */
    private float lastDistance;
    /**
     * Centre of the last search; while null, loadAfterViewPortChanged always returns true.
     */
    private LatLng lastLatLong;
    /**
     * Refreshed on each camera change and each request build; read by loadAfterViewPortChanged,
     * centerMarkerToTop and the debug corner markers.
     */
    private LatLngBounds lastLatLngBounds;
    private float lastZoom;

    private FilterDialog filterDialog;
    private TextView tvFilterCriteria;
    private TextView filter;
    private FilterCriteria filterCriteria;

    /**
     * True when the list should open on the next non-empty result; cleared after opening once, and
     * set again by an empty result.
     */
    private boolean openList = true;

    /**
     * Kept in insertion order, which matches the adapter rows because both follow the iteration
     * order of markerToCharger.
     */
    private List<Marker> markers = Collections.synchronizedList(new ArrayList<Marker>());
    /**
     * Keyed by marker id; the LinkedHashMap keeps insertion order, which the adapter and the
     * setSelection index rely on.
     */
    private Map<String, Charger> markerToCharger = Collections.synchronizedMap(new LinkedHashMap<String, Charger>());


    public ChargerFinderScreen() {
        super(UseCase.UNKNOWN);
    }

    public ChargerFinderScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_charger_finder, container, false);
        init(view, savedInstanceState);
        return view;
    }

    /**
     * Starts at zoom 14 on the better of the activity's last known fix and the current location,
     * and shows the progress bar. With neither location available, the base class places the
     * camera.
     */
    @Override
    protected void initMoveCamera(GoogleMap googleMap) {
        Location location = getBaseActivity().getLastLocation();
        if (!LocationUtils.isBetterLocation(location, getMyCurrentLocation())) {
            location = getMyCurrentLocation();
        }

        if (location != null) {
            getBaseActivity().showProgressBar();
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()),
                    14.0F));
        } else {
            super.initMoveCamera(googleMap);
        }
    }

    /**
     * Wires views and listeners each time the view is created. Because fields outlive the view, a
     * non-empty markerToCharger rebuilds the adapter and wasListOpen reopens the list.
     */
    private void init(View view, Bundle savedInstanceState) {
        getBaseActivity().setTitle(getString(R.string.SP_BTN_FIND_CP));

        tvFilterCriteria = (TextView) view.findViewById(R.id.tv_filter_criteria);
        filter = (TextView) view.findViewById(R.id.tv_filter);
        filter.setOnClickListener(this);
        filterDialog = new FilterDialog(getBaseActivity());

        filterCriteria = getBaseActivity().getFilterCriteria();
        try {
            // A font load failure is only logged, leaving the default typeface.
            filter.setTypeface(Typeface.createFromAsset(getBaseActivity().getAssets(), "fonts/tahomabd.ttf"));
        } catch (Exception e) {
            Log.e("ekwh", "", e);
        }
        if (filterCriteria != null) {
            tvFilterCriteria.setText(filterCriteria + "");
        }

        ImageButton clearCriteria = (ImageButton) view.findViewById(R.id.clear_criteria);
        clearCriteria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets both the local criteria and the dialog, then reloads around the current
                // map centre without any filter.
                if (filterDialog != null) {
                    filterCriteria = null;
                    filterDialog.clearFilter();
                    tvFilterCriteria.setText("");
                    loadChargers(getSearchRequest(getCenterMapLatLong()));
                }
            }
        });

        loadChargersButton = (ImageButton) view.findViewById(R.id.load_chargers);
        loadChargersButton.setOnClickListener(this);

        openChargersViewButton = (Button) view.findViewById(R.id.btn_open_chargers_view);
        openChargersViewButton.setOnClickListener(this);

        closeChargersViewButton = (ImageButton) view.findViewById(R.id.btn_close_chargers_view);
        closeChargersViewButton.setOnClickListener(this);

        chargerListView = (ListView) view.findViewById(R.id.lv_charger_list_view);
        if (!markerToCharger.isEmpty()) {
            initChargerListAdapter();
        }

        chargerListViewContainer = (LinearLayout) view.findViewById(R.id.ll_charger_list_view_container);
        if (wasListOpen) {
            showChargerList();
        }

        searchAddress = (EditText) view.findViewById(R.id.et_search_address);
        searchAddress.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search IME action is handled; returning false leaves the default editor
                // handling in place for every action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String input = null;
                    if (textView.getText() != null) {
                        input = textView.getText().toString().trim();
                    }
                    // Blank or whitespace-only text shows an info dialog instead of geocoding.
                    if (input == null || input.isEmpty()) {
                        new InfoDialog(getString(R.string.MSG_INPUT_EMPTY)).show(getFragmentManager(), InfoDialog.class.getSimpleName());
                    } else {
                        hideKeyboard(searchAddress);
                        hideFocusOfEditText(searchAddress);
                        hideChargerList();
                        new LoadAddresses().execute(input);
                    }
                }
                return false;
            }
        });
    }

    /**
     * The custom adapter renders every info window; this method only registers callbacks once the
     * map exists.
     */
    @Override
    protected void afterSetUpMap() {
        googleMap.setOnMarkerClickListener(this);
        googleMap.setOnInfoWindowClickListener(this);
        googleMap.setOnCameraChangeListener(this);
        googleMap.setOnMyLocationButtonClickListener(this);
        googleMap.setInfoWindowAdapter(new ChargerInfoWindowAdapter());
    }

    @Override
    public void onClick(View view) {
        // A manual reload searches around the current map centre whatever loadAfterViewPortChanged
        // would say.
        if (view.equals(loadChargersButton)) {
            hideKeyboard(searchAddress);
            getBaseActivity().showProgressBar();

            loadChargers(getSearchRequest(getCenterMapLatLong()));
        } else if (view.equals(openChargersViewButton)) {
            // Opens the list only when a non-empty adapter exists; otherwise a toast reports that
            // nothing is loaded.
            if (chargerListView != null && chargerListView.getAdapter() != null && !chargerListView.getAdapter().isEmpty()) {
                showChargerList();
            } else {
                getBaseActivity().showToast(R.string.NSG_NO_CHARGERS_LOADED, Toast.LENGTH_SHORT, false);
            }
        } else if (view.equals(closeChargersViewButton)) {
            hideChargerList();
        } else if (view.equals(filter)) {
            // A FilterDialog already in the fragment manager under its tag prevents a second one
            // from opening.
            Fragment dialogFragment = getBaseActivity().getSupportFragmentManager().findFragmentByTag(FilterDialog.class.getSimpleName());
            if (dialogFragment == null) {
                filterDialog = new FilterDialog(getBaseActivity());
                filterDialog.setOnFilterListener(new FilterDialog.OnFilterListener() {
                    @Override
                    public void onFilter(FilterDialog filterDialog) {
                        // Empty criteria text clears the label; any filter change reloads around
                        // the map centre.
                        filterCriteria = filterDialog.getFilterCriteria();
                        if (filterCriteria == null || filterCriteria.toString().isEmpty()) {
                            tvFilterCriteria.setText("");
                        } else {
                            tvFilterCriteria.setText(String.valueOf(filterCriteria));
                        }
                        loadChargers(getSearchRequest(getCenterMapLatLong()));
                    }
                });
                filterDialog.show(getBaseActivity().getSupportFragmentManager(), FilterDialog.class.getSimpleName());
            }
        }
    }

    private void showChargerList() {
        chargerListViewContainer.setVisibility(View.VISIBLE);
    }

    private void hideChargerList() {
        chargerListViewContainer.setVisibility(View.GONE);
    }

    /**
     * Each call builds a new LoadChargers task and hands it, with its requests, to the delayed
     * executor.
     */
    private void loadChargers(ChargerSearchRequest... params) {
        AsyncTaskExecutionWrapper<ChargerSearchRequest, LoadChargers>
                wrapper = new AsyncTaskExecutionWrapper<ChargerSearchRequest, LoadChargers>(new LoadChargers(), params);
        delayedExecutorService.execute(wrapper);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        blockLoadingOfChargers = true;
        hideKeyboard(searchAddress);
        Charger charger = markerToCharger.get(marker.getId());
        if (charger != null) {
            chargerListView.setSelection(markers.indexOf(marker));
            centerMarkerToTop(charger);

            marker.showInfoWindow();
        }
        return true;
    }

    /**
     * The list's visibility is saved before the fragment is replaced so init can reopen it later.
     */
    private void openChargerDetail(Charger charger) {
        wasListOpen = chargerListViewContainer.isShown();
        final ChargerDetailScreen chargerDetailScreen = new ChargerDetailScreen(useCase);
        chargerDetailScreen.getArguments().putSerializable("EKWH_CHARGER_DETAIL", charger);
        getBaseActivity().replaceFragment(chargerDetailScreen, true);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Open the detail screen through the handler, after a short delay
        final Charger charger = markerToCharger.get(marker.getId());
        // Clearing pending callbacks first means rapid repeated clicks open only the last clicked
        // charger, 10 ms after that click.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openChargerDetail(charger);
            }
        }, 10);
    }

    /**
     * On success the map, markers and lookup are cleared and rebuilt. On failure the existing
     * markers stay and a toast shows the error.
     */
    private void updateMarkers(SearchResponse data) {
        if (data.isSuccess()) {
            googleMap.clear();
            markers.clear();
            markerToCharger.clear();

            // The response carries the search centre, with gpsY as latitude and gpsX as longitude.
            LatLng requestCenter = new LatLng(data.getDouble("gpsY"), data.getDouble("gpsX"));

            // Debug mode marks the search centre and the four corners of the last recorded
            // viewport with default markers; these are not added to markers or markerToCharger.
            if (getBaseActivity() != null && getBaseActivity().isDebug()) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(requestCenter);
                googleMap.addMarker(markerOptions);

                LatLng sw = lastLatLngBounds.southwest;
                LatLng ne = lastLatLngBounds.northeast;
                LatLng nw = new LatLng(ne.latitude, sw.longitude);
                LatLng se = new LatLng(sw.latitude, ne.longitude);

                markerOptions.position(sw);
                googleMap.addMarker(markerOptions);

                markerOptions.position(ne);
                googleMap.addMarker(markerOptions);

                markerOptions.position(nw);
                googleMap.addMarker(markerOptions);

                markerOptions.position(se);
                googleMap.addMarker(markerOptions);
            }
            Set<Map.Entry<String, Charger>> chargerSet = data.getChargers();
            float actualChargerRadius = 0f;
            if (chargerListView != null && !chargerSet.isEmpty()) {
                Marker marker;
                // Numbering starts at 1, so the first charger's icon shows 1 while its entry sits
                // at index 0 in markers.
                int index = 1;
                for (Map.Entry<String, Charger> entry : chargerSet) {
                    Charger charger = entry.getValue();
                    marker = googleMap.addMarker(createMarker(charger, index++, data.getMethod()));
                    // Tracks the farthest returned charger from the search centre.
                    actualChargerRadius = Math.max(actualChargerRadius,
                            LocationUtils.getDistance(marker.getPosition(), requestCenter));
                    markerToCharger.put(marker.getId(), charger);
                    markers.add(marker);
                }

                // A full result may leave chargers beyond the farthest one, so the covered radius
                // shrinks to it. For example, if 60 are requested and 60 come back with the
                // farthest at 8000 m, lastDistance becomes 8000. Panning any viewport corner
                // beyond 8 km from the centre then reloads. A shorter result keeps the request
                // radius.
                if (chargerSet.size() == data.getRequestedCount()) {
                    Log.i("ekwh", "Limiting actual distance to " + actualChargerRadius + "m for " + chargerSet.size());
                    lastDistance = actualChargerRadius;
                } else {
                    Log.i("ekwh", "We keep distance " + lastDistance + "m for " + chargerSet.size());
                }
                initChargerListAdapter();
                // The list opens automatically once per run of non-empty results. An empty result,
                // or a missing list view, clears the list and re-arms openList.
                if (!markerToCharger.isEmpty() && openList) {
                    showChargerList();
                    openList = !openList;
                }
            } else {
                clearChargerListView();
                openList = true;
            }
        } else {
            Toast.makeText(getBaseActivity(), getBaseActivity().getCorrectMessage(data.getErrorResponse()), Toast.LENGTH_SHORT).show();
        }
    }

    private void clearChargerListView() {
        chargerListView.setAdapter(null);
        hideChargerList();
    }

    /**
     * The adapter gets a copy of markerToCharger's entries, so later changes to the map need
     * another call; without an activity nothing is rebound.
     */
    private void initChargerListAdapter() {
        MainActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            Set<Map.Entry<String, Charger>> entries = markerToCharger.entrySet();
            chargerListView
                    .setAdapter(new ChargerArrayAdapter(baseActivity.getBaseContext(), new ArrayList<Map.Entry<String, Charger>>(entries)));
            chargerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // A tap opens the detail screen. A long press instead centres on the charger
                    // and blocks the search that this camera move would start.
                    hideKeyboard(searchAddress);
                    Map.Entry<String, Charger> entry = (Map.Entry<String, Charger>) adapterView.getItemAtPosition(position);
                    Charger charger = entry.getValue();
                    openChargerDetail(charger);
                }
            });
            chargerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
                    hideKeyboard(searchAddress);
                    blockLoadingOfChargers = true;
                    Map.Entry<String, Charger> entry = (Map.Entry<String, Charger>) adapterView.getItemAtPosition(position);
                    Charger charger = entry.getValue();
                    centerMarkerToTop(charger);
                    return true;
                }
            });
        }
    }

    /**
     * Moves the camera so the charger sits above the screen centre by shifting the target south by
     * a fifth of the visible latitude span. For example, bounds from 48.10 to 48.20 give an offset
     * of 0.02, so a charger at 48.15 puts the camera at 48.13. Uses lastZoom when bounds are
     * known; otherwise zoom 16 with the span from the current projection.
     */
    private void centerMarkerToTop(Charger charger) {
        double chargerLat = charger.getLatitudeY();
        double chargerLong = charger.getLongitudeX();

        double latTop, latBottom;
        float zoom;

        if (lastLatLngBounds != null) {
            latTop = lastLatLngBounds.northeast.latitude;
            latBottom = lastLatLngBounds.southwest.latitude;
            zoom = lastZoom;
        } else {
            latBottom = googleMap.getProjection().getVisibleRegion().nearLeft.latitude;
            latTop = googleMap.getProjection().getVisibleRegion().farLeft.latitude;
            zoom = 16.0F;
        }

        double offset = Math.abs(latTop - latBottom) / 5;
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(chargerLat - offset, chargerLong), zoom));
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Zoom and bounds are recorded first because loadAfterViewPortChanged and
        // centerMarkerToTop read them. A search is centred on the camera target, not on the user
        // location.
        lastZoom = cameraPosition.zoom;

        lastLatLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        if (!blockLoadingOfChargers && loadAfterViewPortChanged()) {
            loadChargers(getSearchRequest(cameraPosition.target));
        }
        blockLoadingOfChargers = false;
    }

    /**
     * True when there is no previous search, or when any viewport corner lies farther from the
     * last search centre than lastDistance. For example, with lastDistance 30000 m, a corner 31000
     * m away gives true; all corners within 30000 m give false.
     */
    private boolean loadAfterViewPortChanged() {
        boolean result = true;
        if (lastLatLong != null) {
            LatLng sw = lastLatLngBounds.southwest;
            LatLng ne = lastLatLngBounds.northeast;
            LatLng nw = new LatLng(ne.latitude, sw.longitude);
            LatLng se = new LatLng(sw.latitude, ne.longitude);
            result = (lastDistance < LocationUtils.getDistance(lastLatLong, sw) ||
                    lastDistance < LocationUtils.getDistance(lastLatLong, ne) ||
                    lastDistance < LocationUtils.getDistance(lastLatLong, nw) ||
                    lastDistance < LocationUtils.getDistance(lastLatLong, se));
        }
        return result;
    }

    /**
     * Returning false lets the map perform its default move to the user location, which then
     * passes through onCameraChange.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        hideKeyboard(searchAddress);
        hideChargerList();
        return false;
    }

    /**
     * Sets position, street as title and zip/city as snippet. The numbered coloured icon is
     * generated only while an activity is attached; otherwise the default marker icon remains.
     */
    private MarkerOptions createMarker(Charger charger, int markerNumber, BaseRequest.Method method) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(charger.getLatitudeY(), charger.getLongitudeX()))
                .title(charger.getStreet())
                .snippet(charger.getZipCodeAndCity());

        Bitmap marker = null;
        MainActivity baseActivity = getBaseActivity();
        if (baseActivity != null) {
            marker = new MarkerWithNumberGenerator(getBaseActivity().getApplicationContext(),
                    markerNumber, charger.getColor()).makeIcon();
        }
        if (marker != null) markerOptions.icon(BitmapDescriptorFactory.fromBitmap(marker));

        return markerOptions;
    }

    /**
     * Besides building the request, this stores lastLatLngBounds, lastLatLong and lastDistance as
     * the new baseline for loadAfterViewPortChanged, before any response arrives.
     */
    private ChargerSearchRequest getSearchRequest(LatLng lastLatLng) {
        Credentials credentials;
        if (getBaseActivity() != null) {
            credentials = getBaseActivity().getCredentials();
        } else {
            credentials = Constants.EMPTY_CREDENTIALS;
        }

        ChargerSearchRequest.Builder builder;

        // Non-empty stored credentials switch to POST carrying contract id and password; otherwise
        // a GET without them is built.
        if (getBaseActivity() != null && !credentials.equals(Constants.EMPTY_CREDENTIALS)) {
            builder = new ChargerSearchRequest.Builder(BaseRequest.Method.POST);
            builder.contract(credentials.getContractId()).password(credentials.getPassword());
        } else {
            builder = new ChargerSearchRequest.Builder(BaseRequest.Method.GET);
        }

        // The user position falls back to the map centre when no current location exists.
        Location location = getMyCurrentLocation();
        if (location != null) {
            builder.userLatitude(location.getLatitude())
                    .userLongitude(location.getLongitude());
        } else {
            builder.userLatitude(getCenterMapLatLong().latitude)
                    .userLongitude(getCenterMapLatLong().longitude);
        }

        lastLatLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
        lastLatLong = lastLatLng;
        // The radius is the viewport diagonal but at least 30000 m. The int cast binds to
        // lastDistance before the division, so 45678.9 m becomes 45678 / 1000 = 45 km, and any
        // diagonal under 30 km sends 30.
        lastDistance = Math.max(LocationUtils.getDistance(lastLatLngBounds.southwest,
                lastLatLngBounds.northeast), DEFAULT_DISTANCE);

        builder.latitude(lastLatLng.latitude)
                .longitude(lastLatLng.longitude)
                .radiusKm((int) lastDistance / 1000)
                .count(DEFAULT_COUNT);

        // Criteria parts left unset add nothing to the request; the coupon needs both the active
        // flag and a non-empty value.
        if (filterCriteria != null) {
            if (filterCriteria.isOnlyFree()) {
                builder.status("FREE");
            }

            if (filterCriteria.getCurrentType() != null) {
                switch (filterCriteria.getCurrentType()) {
                    case AC:
                        builder.chargerTypeAC();
                        break;
                    case DC:
                        builder.chargerTypeDC();
                        break;
                }
            }

            if (!filterCriteria.getAccessibility().isEmpty()) {
                builder.accessibility(filterCriteria.getAccessibilityValues());
            }

            if (!filterCriteria.getAuthModes().isEmpty()) {
                builder.authMode(filterCriteria.getAuthModes());
            }

            if (filterCriteria.isCouponActive() && !filterCriteria.getCouponValue().isEmpty()) {
                builder.coupon(filterCriteria.getCouponValue());
            }
        }

        return builder.build();
    }

    /**
     * Stores the request's method during the background call and sets it on the response before
     * passing that to updateMarkers.
     */
    private class LoadChargers extends RestAsyncTask<ChargerSearchRequest, SearchResponse> {

        private BaseRequest.Method method;

        private LoadChargers() {
            super(ChargerFinderScreen.this.getBaseActivity(), Type.PROGRESS_BAR);
        }

        @Override
        protected SearchResponse doInBack(RestClient client, ChargerSearchRequest request) {
            Log.i("ekwh", request.getClass().getSimpleName() + "|" + request.getMethod());
            method = request.getMethod();
            return request.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(SearchResponse searchResponse) {
            searchResponse.setMethod(method);
            updateMarkers(searchResponse);
        }
    }

    /**
     * Keeps a failure apart from no matches: an IOException yields null and keeps its message,
     * while no usable match yields an empty list.
     */
    private class LoadAddresses extends BaseAsyncTask<String, List<Address>> {

        private String serviceErrorMessage;

        private LoadAddresses() {
            super(ChargerFinderScreen.this.getBaseActivity(), Type.PROGRESS_BAR);
        }

        @Override
        protected List<Address> doInBack(String locationName) {
            Geocoder geocoder = new Geocoder(getActivity().getBaseContext(),
                    getActivity().getBaseContext().getResources().getConfiguration().locale);
            List<Address> addresses;
            try {
                // Asks for up to 10 matches inside the GEO_CODER_BOTTOM_LEFT to
                // GEO_CODER_TOP_RIGHT box, using the device locale.
                List<Address> found = geocoder.getFromLocationName(locationName, 10,
                        GEO_CODER_BOTTOM_LEFT.latitude, GEO_CODER_BOTTOM_LEFT.longitude,
                        GEO_CODER_TOP_RIGHT.latitude, GEO_CODER_TOP_RIGHT.longitude);
                // keep only results with more than one address line
                addresses = new ArrayList<Address>();
                for (Address address : found) {
                    if (address.getMaxAddressLineIndex() > 0) {
                        addresses.add(address);
                    }
                }
            } catch (IOException e) {
                serviceErrorMessage = e.getLocalizedMessage();
                addresses = null;
            }
            return addresses;
        }

        @Override
        protected void onPostExe(final List<Address> addresses) {
            // Matches open a picker. A selection moves the camera at zoom 10, which starts a
            // charger load via onCameraChange; cancelling returns focus to the search field. No
            // matches show an info dialog, and a failure shows a toast only if a message was
            // captured.
            if (addresses != null) {
                if (!addresses.isEmpty()) {
                    new AddressDialog(addresses, new AddressDialog.OnItemClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int position, Address selectedItem) {
                            dialogInterface.cancel();
                            hideKeyboard(searchAddress);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(selectedItem.getLatitude(), selectedItem.getLongitude()), 10));
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestFocusOfEditText(searchAddress);
                        }
                    }).show(getFragmentManager(), AddressDialog.class.getSimpleName());
                } else {
                    new InfoDialog(getString(R.string.MSG_SEARCH_RESULT_EMPTY))
                            .show(getFragmentManager(), InfoDialog.class.getSimpleName());
                    requestFocusOfEditText(searchAddress);
                }
            } else {
                if (serviceErrorMessage != null) {
                    getBaseActivity().showToast(serviceErrorMessage, Toast.LENGTH_SHORT, false);
                }
            }
        }
    }

    /**
     * One view is inflated once and refilled for each marker. Since getInfoWindow returns it, the
     * map uses it as the whole window and does not consult getInfoContents.
     */
    private class ChargerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoWindow;

        public ChargerInfoWindowAdapter() {
            LayoutInflater inflater = (LayoutInflater) getBaseActivity().getBaseContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            infoWindow = inflater.inflate(R.layout.map_info_window, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            render(marker, infoWindow);
            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }

        private void render(Marker marker, View view) {
            // A marker missing from markerToCharger, such as a debug marker, leaves the view as it
            // was last rendered.
            Charger charger = markerToCharger.get(marker.getId());
            if (charger != null) {
                ((TextView) view.findViewById(R.id.tv_distance)).setText(charger.getDistanceString() + " km");
                ((TextView) view.findViewById(R.id.tv_street)).setText(charger.getStreet());
                ((TextView) view.findViewById(R.id.tv_zip_city)).setText(charger.getZipCodeAndCity());

                LinearLayout aggregatedStatus = (LinearLayout) view.findViewById(R.id.ll_agr_status);
                View red = aggregatedStatus.findViewById(R.id.red);
                View green = aggregatedStatus.findViewById(R.id.green);

                // Gray chargers show no counts. Otherwise green and red charge points are counted
                // and other colours ignored. Both counts show when both are positive, only green
                // when red is zero, and otherwise only red, even when it is 0. For example, 2
                // green and 0 red shows just "2" on the green badge.
                boolean isGray = charger.getColor().equals(ChargerColor.GRAY);
                if (isGray) {
                    red.setVisibility(View.GONE);
                    green.setVisibility(View.GONE);
                } else {
                    int countGreen = 0;
                    int countRed = 0;
                    List<ChargePoint> cps = charger.getChargePointList();
                    for (ChargePoint chargePoint : cps) {
                        switch (chargePoint.getColor()) {
                            case GREEN:
                                ++countGreen;
                                break;
                            case RED:
                                ++countRed;
                                break;
                        }
                    }

                    red.setVisibility(View.VISIBLE);
                    green.setVisibility(View.VISIBLE);
                    if (countGreen > 0 && countRed > 0) {
                        ((TextView) red.findViewById(R.id.chrg_status_count)).setText(countRed + "");
                        ((TextView) green.findViewById(R.id.chrg_status_count)).setText(countGreen + "");
                    } else {
                        if (countGreen > 0) {
                            ((TextView) green.findViewById(R.id.chrg_status_count)).setText(countGreen + "");
                            red.setVisibility(View.GONE);
                        } else {
                            ((TextView) red.findViewById(R.id.chrg_status_count)).setText(countRed + "");
                            green.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }
}
