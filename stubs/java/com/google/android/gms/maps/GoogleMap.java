/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK (play-services-maps),
 * whose map is drawn by Google Play services, which this machine lacks. A plain map: no tiles,
 * only a background with the polygons and markers the app adds, seen through a camera (centre
 * and zoom, Web Mercator, 256 dp for the whole world at zoom 0). The camera goes where the code
 * (moveCamera, animateCamera, the my-location button) or the person (dragging the map) takes it,
 * and the camera listeners hear it as on a map: onCameraMove while it moves, onCameraIdle when it
 * stops. Listeners and callbacks run on the main thread.
 * getMarkers, getPolygons and isMyLocationEnabled are the stand-in's own, for tests to read.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.JointType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private static final float MAX_ZOOM = 21;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private View surface;
    private View myLocationButton;

    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private boolean myLocationEnabled;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private boolean cameraEventsPending;

    private final Runnable redraw = new Runnable() {
        @Override
        public void run() {
            if (surface != null) {
                surface.invalidate();
            }
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    /**
     * Called by SupportMapFragment when it has built the map's views.
     */
    void attach(View surface, View myLocationButton) {
        this.surface = surface;
        this.myLocationButton = myLocationButton;
        myLocationButton.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMyLocation();
            }
        });
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        redraw.run();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /**
     * Moves the camera at once; the camera listeners hear of it on the main thread right after.
     */
    public void moveCamera(CameraUpdate update) {
        setCamera(update.resolve(this));
    }

    /**
     * Moves the camera on the main thread's next turn, then tells the camera listeners.
     */
    public void animateCamera(CameraUpdate update) {
        final CameraPosition position = update.resolve(this);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setCamera(position);
            }
        });
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (myLocationButton != null) {
            myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, redraw);
        markers.add(marker);
        redraw.run();
        return marker;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, redraw);
        polygons.add(polygon);
        redraw.run();
        return polygon;
    }

    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public List<Polygon> getPolygons() {
        return Collections.unmodifiableList(polygons);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    /**
     * Draws the map as it is now into a bitmap of the map's size and hands it over on the main
     * thread.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(mapWidth(), mapHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void setCamera(CameraPosition position) {
        cameraPosition = position;
        redraw.run();
        if (!cameraEventsPending) {
            cameraEventsPending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraEventsPending = false;
                    if (onCameraMoveListener != null) {
                        onCameraMoveListener.onCameraMove();
                    }
                    if (onCameraIdleListener != null) {
                        onCameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /**
     * The person drags the map by (dx, dy) pixels: the camera follows and the move listener hears
     * each step.
     */
    void dragBy(float dx, float dy) {
        double scale = worldSize(cameraPosition.zoom);
        double x = worldX(cameraPosition.target.longitude) - dx / scale;
        double y = Math.max(0, Math.min(1, worldY(cameraPosition.target.latitude) - dy / scale));
        cameraPosition = new CameraPosition.Builder().target(fromWorld(x, y)).zoom(cameraPosition.zoom).build();
        redraw.run();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /**
     * The person lets go of the map.
     */
    void dragEnded() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    /**
     * The my-location button: the camera goes to the device's last known location, if it has
     * one.
     */
    private void goToMyLocation() {
        if (!myLocationEnabled) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .zoom(cameraPosition.zoom)
                    .build()));
        }
    }

    /**
     * The camera that shows the whole of the bounds inside the padded map (a single point gets
     * the closest zoom).
     */
    CameraPosition fitBounds(LatLngBounds bounds, int padding) {
        double left = worldX(bounds.southwest.longitude);
        double right = worldX(bounds.northeast.longitude);
        double top = worldY(bounds.northeast.latitude);
        double bottom = worldY(bounds.southwest.latitude);

        double availableWidth = mapWidth() - paddingLeft - paddingRight - 2 * padding;
        double availableHeight = mapHeight() - paddingTop - paddingBottom - 2 * padding;
        float zoom = cameraPosition.zoom;
        // Paddings that leave no room keep the zoom and only centre the bounds.
        if (availableWidth > 0 && availableHeight > 0) {
            double scale = Math.min(availableWidth / (right - left), availableHeight / (bottom - top));
            zoom = (float) Math.min(MAX_ZOOM, Math.max(0, Math.log(scale / worldSize(0)) / Math.log(2)));
        }

        return new CameraPosition.Builder()
                .target(fromWorld((left + right) / 2, (top + bottom) / 2))
                .zoom(zoom)
                .build();
    }

    /**
     * Draws the map: background, polygon outlines, then markers (each icon turned by its
     * rotation about its anchor).
     */
    void draw(Canvas canvas, int width, int height) {
        canvas.drawColor(Color.rgb(232, 228, 220));

        for (Polygon polygon : polygons) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(polygon.getStrokeColor());
            paint.setStrokeWidth(polygon.getStrokeWidth());
            if (polygon.getStrokeJointType() == JointType.ROUND) {
                paint.setStrokeJoin(Paint.Join.ROUND);
            }
            Path path = new Path();
            for (int i = 0; i < polygon.getPoints().size(); i++) {
                float[] p = toScreen(polygon.getPoints().get(i), width, height);
                if (i == 0) {
                    path.moveTo(p[0], p[1]);
                } else {
                    path.lineTo(p[0], p[1]);
                }
            }
            path.close();
            canvas.drawPath(path, paint);
        }

        for (Marker marker : markers) {
            float[] p = toScreen(marker.getPosition(), width, height);
            canvas.save();
            canvas.translate(p[0], p[1]);
            canvas.rotate(marker.getRotation());
            if (marker.getIcon() != null && marker.getIcon().getBitmap() != null) {
                Bitmap icon = marker.getIcon().getBitmap();
                canvas.drawBitmap(icon, -marker.getAnchorU() * icon.getWidth(), -marker.getAnchorV() * icon.getHeight(), null);
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.RED);
                canvas.drawCircle(0, 0, 8 * density(), paint);
            }
            canvas.restore();
        }
    }

    private float[] toScreen(LatLng point, int width, int height) {
        double scale = worldSize(cameraPosition.zoom);
        double dx = worldX(point.longitude) - worldX(cameraPosition.target.longitude);
        if (dx > 0.5) {
            dx -= 1;
        } else if (dx < -0.5) {
            dx += 1;
        }
        double dy = worldY(point.latitude) - worldY(cameraPosition.target.latitude);
        float centreX = paddingLeft + (width - paddingLeft - paddingRight) / 2f;
        float centreY = paddingTop + (height - paddingTop - paddingBottom) / 2f;
        return new float[]{(float) (centreX + dx * scale), (float) (centreY + dy * scale)};
    }

    private int mapWidth() {
        if (surface != null && surface.getWidth() > 0) {
            return surface.getWidth();
        }
        return displayMetrics().widthPixels;
    }

    private int mapHeight() {
        if (surface != null && surface.getHeight() > 0) {
            return surface.getHeight();
        }
        return displayMetrics().heightPixels;
    }

    private DisplayMetrics displayMetrics() {
        return context.getResources().getDisplayMetrics();
    }

    private float density() {
        return displayMetrics().density;
    }

    /**
     * Width of the whole world in pixels at this zoom.
     */
    private double worldSize(float zoom) {
        return 256 * density() * Math.pow(2, zoom);
    }

    /**
     * Longitude as a fraction of the world's width, 0 at -180.
     */
    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    /**
     * Latitude as a fraction of the (Mercator) world's height, 0 at the top.
     */
    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static LatLng fromWorld(double x, double y) {
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
