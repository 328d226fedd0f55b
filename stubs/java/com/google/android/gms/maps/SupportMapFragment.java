/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of the Google Maps SDK
 * (play-services-maps), whose map needs Google Play services, which this machine lacks. A
 * fragment showing the GoogleMap stand-in: its view is a frame holding the map surface (drawn by
 * GoogleMap, dragged by the person) and a controls layer with a view of id 1 and, beside it, the
 * my-location button of id 2 (the app looks these up by those ids). Each fragment has one
 * GoogleMap; getMapAsync hands it over on the main thread once the fragment's view exists.
 */
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = requireContext();
        if (map == null) {
            map = new GoogleMap(context);
        }

        FrameLayout root = new FrameLayout(context);
        MapSurface surface = new MapSurface(context, map);
        root.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout controls = new FrameLayout(context);
        View anchor = new View(context);
        anchor.setId(1);
        controls.addView(anchor, new FrameLayout.LayoutParams(0, 0));
        ImageButton myLocationButton = new ImageButton(context);
        myLocationButton.setId(2);
        myLocationButton.setImageResource(android.R.drawable.ic_menu_mylocation);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        int margin = Math.round(12 * context.getResources().getDisplayMetrics().density);
        buttonParams.setMargins(margin, margin, margin, margin);
        controls.addView(myLocationButton, buttonParams);
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        map.attach(surface, myLocationButton);

        for (OnMapReadyCallback callback : waitingCallbacks) {
            postMapReady(callback);
        }
        waitingCallbacks.clear();
        return root;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() == null) {
            waitingCallbacks.add(callback);
        } else {
            postMapReady(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * The map's drawing surface. A finger dragged across it drags the camera.
     */
    private static class MapSurface extends View {

        private final GoogleMap map;
        private float lastX, lastY;
        private boolean dragging;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            map.draw(canvas, getWidth(), getHeight());
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    map.dragBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                    dragging = true;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragging) {
                        map.dragEnded();
                    }
                    dragging = false;
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
