/*
 * Builds map screens on top of the location base: a SupportMapFragment is placed in the child
 * container R.id.map, and on resume its GoogleMap is fetched, set up and handed to subclasses
 * through afterSetUpMap. Once the map view has been laid out, the camera is fitted to a fixed box
 * around Germany. The class can also open an external route or place view by building a Google
 * Maps query URL from two coordinates and firing an ACTION_VIEW intent.
 */
package com.miderex.emobility.ekwh.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;

public abstract class BaseMapFragment extends BaseLocationFragment {

	protected static final float DEFAULT_CHARGER_CAMERA_ZOOM_ADDRESS = 10.0F;
	protected static final float DEFAULT_CHARGER_CAMERA_ZOOM = 14.0F;
	protected static final float DEFAULT_CHARGER_CAMERA_ZOOM_DETAIL = 16.0F;
	protected static final float DEFAULT_CHARGER_CAMERA_ZOOM_LONG_PRESS = 16.0F;
	protected static final LatLng GEO_CODER_BOTTOM_LEFT = new LatLng(35.00d,
			-15.00d);
	protected static final LatLng GEO_CODER_TOP_RIGHT = new LatLng(71.00d,
			45.00d);
	protected static final LatLng GERMANY_TOP_LEFT = new LatLng(45.791786373602065, 4.737226031720638);
	protected static final LatLng GERMANY_BOTTOM_RIGHT = new LatLng(55.3995131817073, 15.59880193322897);
	/**
	 * A builder, not a finished bounds object: each build() call in initMoveCamera returns the
	 * smallest box that holds both corner points.
	 */
	protected static final LatLngBounds.Builder GERMANY_BOUNDS = new LatLngBounds.Builder()
			.include(GERMANY_TOP_LEFT)
			.include(GERMANY_BOTTOM_RIGHT);
	private static final String MAPS_GOOGLE_URL = "http://maps.google.com/maps";
	protected View mapView;
	protected GoogleMap googleMap;
	/**
	 * Child fragment that owns the map; found or created in onActivityCreated, before onResume
	 * reads it.
	 */
	protected SupportMapFragment mapFragment;

	protected BaseMapFragment(final UseCase useCase) {
		super(useCase);
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final FragmentManager fm = getChildFragmentManager();

		// After a re-creation the child fragment manager already holds the map fragment, so a new
		// one is created and committed only when none is found.
		mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
		if (mapFragment == null) {
			mapFragment = SupportMapFragment.newInstance();
			fm.beginTransaction().replace(R.id.map, mapFragment).commit();
		}
	}

	/*
	 * Called when the fragment becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfPossible();
	}

	/**
	 * The null check on googleMap makes setup run once; if getMap() returns no map yet, setup is
	 * tried again on the next resume.
	 */
	private void setUpMapIfPossible() {
		if (googleMap == null) {
			mapView = mapFragment.getView();

			googleMap = mapFragment.getMap();

			if (this.mapView.getViewTreeObserver().isAlive()) {
				// Fitting the camera to bounds needs the map's size, so the move waits for the
				// first global layout; the listener removes itself so the move happens only once.
				this.mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						BaseMapFragment.this.mapView
								.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						initMoveCamera(BaseMapFragment.this.googleMap);
					}
				});
			}

			if (googleMap != null) {
				setUpMap();
			}
		}
	}

	/**
	 * Called at the end of setUpMap, so subclass code here runs only once googleMap is non-null
	 * and configured.
	 */
	protected abstract void afterSetUpMap();

	protected void initMoveCamera(final GoogleMap googleMap) {
		try {	
			// The 50 is the padding in pixels between the bounds and the map edges; any exception
			// from the move is logged, not thrown.
			googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(GERMANY_BOUNDS.build(), 50));
		} catch (Exception e) {
			Log.e("ekwh", "", e);
		}
	}

	/**
	 * Turns on zoom controls, zoom gestures, the my-location layer and its button, and turns off
	 * rotation and tilt, before the subclass hook runs.
	 */
	protected void setUpMap() {
		googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.getUiSettings().setZoomGesturesEnabled(true);
		googleMap.getUiSettings().setRotateGesturesEnabled(false);
		googleMap.getUiSettings().setTiltGesturesEnabled(false);

		googleMap.setMyLocationEnabled(true);

		afterSetUpMap();
	}

	public LatLng getCenterMapLatLong() {
		// Needs a set-up map; target is the point at the centre of the current camera.
		return googleMap.getCameraPosition().target;
	}

	/**
	 * Example: from (52.5, 13.4) to (48.1, 11.6) gives "?saddr=52.5,13.4&daddr=48.1,11.6"; with no
	 * source it gives "?q=48.1,11.6"; with no destination it returns an empty string.
	 */
	private String getNavigationQuery(final LatLng sourceLocation,
			final LatLng destinationLocation) {
		final StringBuilder sb = new StringBuilder();
		if (sourceLocation != null && destinationLocation != null) {
			sb.append("?saddr=").append(sourceLocation.latitude).append(",")
					.append(sourceLocation.longitude).append("&daddr=")
					.append(destinationLocation.latitude).append(",")
					.append(destinationLocation.longitude);
		}
		if (sourceLocation == null && destinationLocation != null) {
			sb.append("?q=").append(destinationLocation.latitude).append(",")
					.append(destinationLocation.longitude);
		}
		return sb.toString();
	}

	/**
	 * Appends the query to the Maps URL and lets the system choose an app for the ACTION_VIEW
	 * intent.
	 */
	public void openNavigationActivity(final LatLng from, final LatLng to) {
		final String navigationQuery = getNavigationQuery(from, to);
		Intent intent;
		if (navigationQuery != null) {
			final Uri routeUri = Uri.parse(BaseMapFragment.MAPS_GOOGLE_URL
					+ navigationQuery);
			intent = new Intent(android.content.Intent.ACTION_VIEW, routeUri);
			startActivity(intent);
		}

	}
}
