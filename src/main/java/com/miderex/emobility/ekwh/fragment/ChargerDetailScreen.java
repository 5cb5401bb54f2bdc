/*
 * Shows one charger passed in the fragment arguments. The screen has its address, provider,
 * distance and charge point list, a favourite toggle, and a map with the charger marker. When a
 * device location is known, the map also shows the user's position. onCreateView calls init, which
 * reads the charger and fills the views. The map hooks overridden from BaseMapFragment fill
 * chargerLocation and currentLocation, which the navigate button reads when tapped. Tapping a
 * charge point runs LoadCharger, which fetches that point from the REST service and replaces this
 * screen with ChargePointDetailScreen.
 */
package com.miderex.emobility.ekwh.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseMapFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.ChargePointArrayAdapter;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.component.MarkerWithNumberGenerator;
import com.miderex.emobility.ekwh.data.FavouriteCharger;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.ChargePoint;
import ekwh.model.Charger;
import ekwh.model.request.ChargePointGetRequest;
import ekwh.model.response.ChargerResponse;

import org.acra.ACRA;

public class ChargerDetailScreen extends BaseMapFragment implements OnMarkerClickListener {

    /**
     * Read from the arguments in init. The address, provider, distance and charge point list
     * setters dereference it without a check, so it must be non-null for the screen to build.
     */
    private Charger charger;
    private Button navigate;
    /**
     * Set only in initMoveCamera, and only when a device location exists; otherwise it stays null
     * and navigation remains disabled.
     */
    private LatLng currentLocation;
    /**
     * Set in initMoveCamera from the charger's latitude and longitude; null until the map hook has
     * run.
     */
    private LatLng chargerLocation;
    private ImageButton favourite;
    /**
     * The initial true is always overwritten in init from the activity, and each toggle click
     * flips it so it matches the star image shown.
     */
    private boolean isFavourite = true;

    public ChargerDetailScreen() {
        // Defaults the use case to UNKNOWN.
        super(UseCase.UNKNOWN);
    }
    
    public ChargerDetailScreen(UseCase useCase) {
        super(useCase);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by the inflater.
        View view = inflater.inflate(R.layout.screen_charger_detail, container, false);
        
        init(view, savedInstanceState);
        
        return view;
    }
    
    // Hooked in after the map is set up so marker events can be used
    @Override
    protected void afterSetUpMap() {
        
        // Add controller
        googleMap.setOnMarkerClickListener(this);
        // The built-in location layer and its buttons are turned off because the user's position
        // is drawn as a custom marker in initMoveCamera.
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        
        // Add adapter
        googleMap.setInfoWindowAdapter(new ChargerInfoWindowAdapter());
    }
    
    /**
     * Enables navigation only when both endpoints are known. It is called at the end of the
     * successful path in initMoveCamera, so until then the button keeps the state the layout gives
     * it.
     */
    private void initNavigateButton() {
        if (currentLocation != null && chargerLocation != null) {
            this.navigate.setEnabled(true);
        } else {
            this.navigate.setEnabled(false);
        }
    }
    
    private void init(View view, Bundle savedInstanceState) {
        getBaseActivity().setTitle(getString(R.string.SP_BTN_FIND_CP));
  
        // Navigate
        this.navigate = (Button) view.findViewById(R.id.ib_navigate);
        this.navigate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The getters are read at click time, so the button uses whatever locations
                // initMoveCamera stored last.
                openNavigationActivity(getCurrentLocation(), getChargerLocation());
            }
        });
        
        // Charger Supplement info
        View ivAddrSuppl = view.findViewById(R.id.iv_chg_suppl);
        // The listener reads the charger field when clicked, so it works even though the field is
        // assigned a few lines later.
        ivAddrSuppl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new InfoDialog(charger.getSupplement())
                        .show(getFragmentManager(), InfoDialog.class.getSimpleName());
            }
        });
        
        // getArguments && charger
        charger = (Charger) getArguments().getSerializable("EKWH_CHARGER_DETAIL");
        
        // If charger has no additional field then disable button
        if (charger != null && (charger.getSupplement() == null || charger.getSupplement().isEmpty())) {
            // A null supplement and an empty one are treated alike. A null charger falls to the
            // else branch and leaves the button visible.
            ivAddrSuppl.setEnabled(false);
            ivAddrSuppl.setVisibility(View.GONE);
        } else {
            ivAddrSuppl.setEnabled(true);
            ivAddrSuppl.setVisibility(View.VISIBLE);
        }

        // favourite button
        favourite  = (ImageButton) view.findViewById(R.id.ib_make_favourite);
        // Only the filled star is set here; when the charger is not a favourite, the layout's own
        // image stays.
        isFavourite = getBaseActivity().isFavourite(charger);
        if (isFavourite) {
            favourite.setImageResource(R.drawable.star_lrg);
        }
        favourite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The database change runs first, then the image is swapped. The flag flips after
                // each click even when the add or remove call changed nothing, for example with a
                // null charger.
                if (isFavourite) {
                    removeChargerFromFavourites();
                    favourite.setImageResource(R.drawable.star_grey_lrg);
                } else {
                    addChargerToFavourites();
                    favourite.setImageResource(R.drawable.star_lrg);
                }
                
                isFavourite = !isFavourite;
            }
        });
        
        // These four calls all dereference charger, so they assume the argument was present.
        setAddress(view);
        setProvider(view);
        setDistance(view);

        setChargePoints(view);
    }
    
    /**
     * Looks the charger up by name as the primary key and creates a record only when none exists,
     * so repeated adds never create a duplicate. The record stores the whole charger as JSON.
     */
    private void addChargerToFavourites() {
        if (charger != null) {

            // If the charger is not already in favourites we should add it
            FavouriteCharger favorCharger = getBaseActivity().getDbHelper().getFavouritesDao().queryForId(charger.getName());
            if (favorCharger == null) {
                favorCharger = new FavouriteCharger();
                favorCharger.setChargerName(charger.getName());
                favorCharger.setJson(charger.toJson());
                getBaseActivity().getDbHelper().getFavouritesDao().create(favorCharger);
            }
        }
    }

    /**
     * Deletes by the same name key. A charger that is not stored is ignored.
     */
    private void removeChargerFromFavourites() {
        if (charger != null) {
            FavouriteCharger favorCharger = getBaseActivity().getDbHelper().getFavouritesDao().queryForId(charger.getName());
            if (favorCharger != null) {
                getBaseActivity().getDbHelper().getFavouritesDao().delete(favorCharger);
            }
        }
    }
    
    private void setChargePoints(View view) {
        ListView chargePointListView = (ListView) view.findViewById(R.id.lv_cp_list);
        // The adapter is built over the charger's own charge point list.
        ChargePointArrayAdapter chargePointArrayAdapter = new ChargePointArrayAdapter(getActivity().getBaseContext(), charger.getChargePointList());
        chargePointListView.setAdapter(chargePointArrayAdapter);
        
        chargePointListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                
                // The clicked item is cast to ChargePoint, and its name is the only value sent to
                // LoadCharger.
                ChargePoint chargePointObject = (ChargePoint) adapterView.getItemAtPosition(i);
                
                // Load detail of charger point
                new LoadCharger().execute(new String[]{chargePointObject.getName()});
                
            }
        });
    }

    /**
     * Places the camera and markers once the map is ready. With a device location, the bounds of
     * both points are fitted with 100 px padding and two markers are added. Without one, the
     * camera centres on the charger at zoom 16 and only the charger marker is added.
     */
    @Override
    protected void initMoveCamera(GoogleMap googleMap) {
        
        // Location of the user, may be null
        Location currentLocation = getMyCurrentLocation();
        
        // With a null charger nothing happens: no markers are added, both locations stay null, and
        // the navigate button is not updated.
        if (this.charger != null) {
            
            // Create charger location
            this.chargerLocation = new LatLng(charger.getLatitudeY(), charger.getLongitudeX());
            
            // Cleared first so that a location stored by an earlier call cannot leave navigation
            // enabled when no device location is available now.
            this.currentLocation = null;
            
            try {
                
                // Each branch passes 0 as the position to createMarker for the charger icon.
                if (currentLocation != null) {
                    
                    // Create my location
                    this.currentLocation = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    
                    // Create boundary to include my location and chargers location
                    LatLngBounds bounds = new LatLngBounds.Builder()
                            .include(this.chargerLocation)
                            .include(this.currentLocation)
                            .build();
                    
                    // Move camera to center
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
                    
                    // Add chargerMarker
                    googleMap.addMarker(createMarker(this.charger, 0));
                    
                    // Add my location marker
                    googleMap.addMarker(createMarkerOfCurrentLocation(currentLocation));
                } else {
                    
                    // Center charger
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(this.chargerLocation, 16));
                    
                    // Add chargerMarker
                    googleMap.addMarker(createMarker(this.charger, 0));
                }

                // Only reached when every camera and marker call succeeded.
                initNavigateButton();
            } catch (Exception e) {
                MainActivity baseActivity = getBaseActivity();
                // The error path runs only while the fragment is still attached; otherwise the
                // exception is dropped without logging or reporting.
                if (baseActivity != null) {
                    // The back stack is cleared and the title reset before the alert is shown, so
                    // the user lands on the root screen with the error.
                    baseActivity.popWholeBackStack();
                    baseActivity.setTitle(null);
                    baseActivity.showAlertOverlay(getString(R.string.ALERT_HEADER_ERROR), getString(R.string.MSG_UNKNOWN_ERROR));
                    Log.e("ekwh", "", e);
                    ACRA.getErrorReporter().handleException(e);
                }
            }
        }
    }

    private void setAddress(View view) {
        TextView address = (TextView) view.findViewById(R.id.tv_chrg_address);
        // Joins street and zip/city with a comma, for example "Main St 3" and "1010 Town" give
        // "Main St 3, 1010 Town".
        address.setText(charger.getStreet() + ", " + charger.getZipCodeAndCity());
    }

    private void setProvider(View view) {
        TextView provider = (TextView) view.findViewById(R.id.tv_provider_name);
        // Assumes the charger always carries a provider object.
        provider.setText(charger.getProvider().getName());
    }

    private void setDistance(View view) {
        TextView distance = (TextView) view.findViewById(R.id.tv_distance);
        // Produces the distance string, then " km ", then the localized distance label.
        distance.setText(charger.getDistanceString() + " km " + getString(R.string.SEA_LBL_DISTANCE));
    }
    
    // Creates a charge point marker
    private MarkerOptions createMarker(Charger charger, int position) {
        // Title and snippet carry street and zip/city. The info window adapter, however, builds
        // its own view from the charger field.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(charger.getLatitudeY(), charger.getLongitudeX()))
                .title(charger.getStreet())
                .snippet(charger.getZipCodeAndCity());
        
        // The icon bitmap is drawn by the generator from the position number and the charger's
        // colour.
        MarkerWithNumberGenerator iconFactory = new MarkerWithNumberGenerator(getBaseActivity().getApplicationContext(), position, charger.getColor());
        Bitmap icon = iconFactory.makeIcon();
        
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon));
        
        return markerOptions;
    }
    
    // Creates a marker of your location
    private MarkerOptions createMarkerOfCurrentLocation(Location location) {
        // The title and snippet are empty. Because render ignores which marker was tapped, this
        // marker's info window still shows the charger's data.
        MarkerOptions markerOptions = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title("")
                .snippet("");
        
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_cur_location));
        
        return markerOptions;
    }
    
    
    // Info Windows
    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map skips its default handling, and the info
        // window is opened explicitly instead.
        marker.showInfoWindow();
        
        return true;
    }
    
    public LatLng getChargerLocation() {
        return chargerLocation;
    }
    public LatLng getCurrentLocation() {
        return currentLocation;
    }
    
    // Adapter
    private class ChargerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        
        // Custom view used for the whole info window of the markers
        private final View infoWindow;
        
        /**
         * The window view is inflated once and reused for every marker. Each call to getInfoWindow
         * re-renders the same view.
         */
        ChargerInfoWindowAdapter() {
            LayoutInflater inflater = (LayoutInflater) getBaseActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // No parent is given because the map, not a view group, hosts the info window.
            infoWindow = inflater.inflate(R.layout.map_info_window, null);
        }
        
        @Override
        public View getInfoWindow(final Marker marker) {
            render(marker, infoWindow);
            return infoWindow;
        }
        
        @Override
        public View getInfoContents(Marker marker) {
            // The whole info window is replaced in getInfoWindow
            return null;
        }
        
        private void render(Marker marker, View view) {
            
            // When charger is null, the view keeps whatever text it last held.
            if (charger != null) {
                ((TextView) view.findViewById(R.id.tv_distance)).setText(charger.getDistanceString() + " km");
                ((TextView) view.findViewById(R.id.tv_street)).setText(charger.getStreet());
                ((TextView) view.findViewById(R.id.tv_zip_city)).setText(charger.getZipCodeAndCity());
                
                // Hide status in marker
                ((LinearLayout) view.findViewById(R.id.ll_agr_status)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads one charge point by name behind a progress overlay and opens its detail screen.
     */
    private class LoadCharger extends RestAsyncTask<String, ChargerResponse> {

        private String cpName;

        private LoadCharger() {
            super(ChargerDetailScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }

        @Override
        protected ChargerResponse doInBack(RestClient restClient, String chargePointName) {
            // Kept in a field because the success handler only receives the response but must pass
            // the name on.
            this.cpName = chargePointName;

            ChargePointGetRequest chargePointRequest = new ChargePointGetRequest.Builder()
                    .chargePoint(chargePointName)
                    .build();
            return chargePointRequest.execute(restClient);
        }

        @Override
        protected void onRestPostSuccessExe(ChargerResponse chargerResponse) {
            // If the fragment has been detached by the time the response arrives, the result is
            // discarded.
            if (getBaseActivity() != null) {
                ChargePointDetailScreen screen = new ChargePointDetailScreen(UseCase.UNKNOWN);
                // The charger from the response and the stored charge point name go under the keys
                // the next screen reads.
                screen.getArguments().putSerializable("EKWH_CHARGER", chargerResponse.getCharger());
                screen.getArguments().putString("EKWH_CHARGE_POINT_NAME", this.cpName);
                getBaseActivity().replaceFragment(screen, true);
            }
        }
    }
}
