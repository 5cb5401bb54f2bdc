/*
 * Stand-in for Google Maps' GoogleMap (the real library is not available here). It draws nothing;
 * it keeps its camera, markers, listeners and info window adapter and acts on them:
 * - the camera: moveCamera sets the camera position, then calls the camera-change listener on the
 *   main thread (posted, as the real map reports a change after it happened);
 * - the region shown follows the camera and the size of the fragment's current view, in a
 *   north-up Web Mercator projection with 256 dp tiles (zoom clamped to 2..21);
 * - markers are kept in the order added; Marker.showInfoWindow asks the adapter for the window.
 * Tests play the user with getMarkers, clickMarker, clickInfoWindow, clickMyLocationButton
 * and getInfoWindow (the map is reached through SupportMapFragment.getMap).
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private static final double TILE_SIZE_DP = 256.0;
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private int nextMarkerId;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private View infoWindow;

    GoogleMap(final SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(final boolean enabled) {
        myLocationEnabled = enabled;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * There is no thread check here; the real map throws IllegalStateException when it is called
     * off the main thread.
     */
    public void moveCamera(final CameraUpdate update) {
        final CameraPosition position;
        if (update.bounds != null) {
            position = fitBounds(update.bounds, update.padding);
        } else {
            position = new CameraPosition(update.target, clampZoom(update.zoom));
        }
        cameraPosition = position;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
            }
        });
    }

    public Projection getProjection() {
        final double scale = worldSizePx(cameraPosition.zoom);
        final double centerX = x(cameraPosition.target.longitude);
        final double centerY = y(cameraPosition.target.latitude);
        // Less than the whole world wide, so west and east stay apart after wrapping.
        final double halfWidth = Math.min(viewWidth() / 2.0 / scale, 0.5 - 1e-9);
        final double halfHeight = viewHeight() / 2.0 / scale;
        final double north = latitude(Math.max(0.0, centerY - halfHeight));
        final double south = latitude(Math.min(1.0, centerY + halfHeight));
        final double west = longitude(centerX - halfWidth);
        final double east = longitude(centerX + halfWidth);
        final LatLng nearLeft = new LatLng(south, west);
        final LatLng farLeft = new LatLng(north, west);
        return new Projection(new VisibleRegion(nearLeft, farLeft,
                new LatLngBounds(nearLeft, new LatLng(north, east))));
    }

    public Marker addMarker(final MarkerOptions options) {
        final Marker marker = new Marker(this, "m" + nextMarkerId, options);
        nextMarkerId++;
        markers.add(marker);
        return marker;
    }

    /**
     * Removes all markers (and so the info window).
     */
    public void clear() {
        markers.clear();
        infoWindow = null;
    }

    public void setOnMarkerClickListener(final OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(final OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(final OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMyLocationButtonClickListener(final OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public void setInfoWindowAdapter(final InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /**
     * Called by Marker.showInfoWindow: the adapter's getInfoWindow, or getInfoContents when that
     * gives null, becomes the shown window (null: the map's own default window, not modelled).
     */
    public void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                // Unlike the real map, the contents view becomes the whole window, with no default
                // frame drawn around it.
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        infoWindow = view;
    }

    /**
     * For tests: the markers on the map, in the order added.
     */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<Marker>(markers));
    }

    /**
     * For tests: the user taps the marker. Unless the listener consumes the tap (returns true),
     * the map centres the marker and shows its info window.
     */
    public boolean clickMarker(final Marker marker) {
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return true;
        }
        moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), cameraPosition.zoom));
        marker.showInfoWindow();
        return false;
    }

    /**
     * For tests: the user taps the marker's info window.
     */
    public void clickInfoWindow(final Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * For tests: the user taps the my-location button (shown only while my location is enabled
     * and the button too). Unless the listener consumes the tap (returns true), the map centres
     * the last fix LocationManager knows, if any.
     */
    public boolean clickMyLocationButton() {
        if (!myLocationEnabled || !uiSettings.myLocationButtonEnabled) {
            throw new IllegalStateException("The my-location button is not shown");
        }
        if (onMyLocationButtonClickListener != null && onMyLocationButtonClickListener.onMyLocationButtonClick()) {
            return true;
        }
        final LocationManager locationManager = (LocationManager) fragment.getActivity()
                .getSystemService(Context.LOCATION_SERVICE);
        // The passive provider's last fix stands in for the real map's own location source.
        final Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if (location != null) {
            moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), cameraPosition.zoom));
        }
        return false;
    }

    /**
     * For tests: the view the adapter gave for the shown info window, or null.
     */
    public View getInfoWindow() {
        return infoWindow;
    }

    private CameraPosition fitBounds(final LatLngBounds bounds, final int padding) {
        if (viewWidth() == 0 || viewHeight() == 0) {
            throw new IllegalStateException("The map's view has no size yet, so the bounds can't be fitted");
        }
        if (viewWidth() < 2 * padding || viewHeight() < 2 * padding) {
            throw new IllegalStateException("The map's view is too small for the padding");
        }
        final double west = x(bounds.southwest.longitude);
        double spanX = x(bounds.northeast.longitude) - west;
        if (spanX < 0) {
            spanX += 1.0;
        }
        final double north = y(bounds.northeast.latitude);
        final double south = y(bounds.southwest.latitude);
        final double width = Math.max(1, viewWidth() - 2 * padding);
        final double height = Math.max(1, viewHeight() - 2 * padding);
        // Zoom z shows the world TILE_SIZE_DP * 2^z dp wide: the largest z at which the box fits.
        final double fit = Math.min(width / spanX, height / (south - north)) / worldSizePx(0.0f);
        final float zoom = clampZoom((float) (Math.log(fit) / Math.log(2.0)));
        return new CameraPosition(new LatLng(latitude((north + south) / 2.0), longitude(west + spanX / 2.0)), zoom);
    }

    private static float clampZoom(final float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private int viewWidth() {
        final View view = fragment.getView();
        return view == null ? 0 : view.getWidth();
    }

    private int viewHeight() {
        final View view = fragment.getView();
        return view == null ? 0 : view.getHeight();
    }

    /**
     * The world's width in pixels at this zoom.
     */
    private static double worldSizePx(final float zoom) {
        return TILE_SIZE_DP * Resources.getSystem().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    /**
     * Web Mercator: longitude -180..180 to 0..1 from west to east.
     */
    private static double x(final double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * Web Mercator: latitude to 0..1 from north to south.
     */
    private static double y(final double latitude) {
        final double sin = Math.sin(Math.toRadians(latitude));
        final double y = 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
        return Math.max(0.0, Math.min(1.0, y));
    }

    private static double longitude(final double x) {
        return x * 360.0 - 180.0;
    }

    private static double latitude(final double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
    }
}
