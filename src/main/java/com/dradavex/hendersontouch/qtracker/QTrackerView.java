/*
 * A ConstraintLayout that inflates a map and two selector views from layout_qtracker. On its first
 * attach it creates a QTrackerDiglettManager, starts it with those views and the stored locale,
 * and registers getManager()'s result as a process-lifecycle observer. Detach removes that
 * observer; reattach adds it back to the same manager. Command methods unpack ReadableMap fields
 * and delegate to the manager, so they depend on the view having been attached at least once.
 */
package com.dradavex.hendersontouch.qtracker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.dradavex.hendersontouch.R;
import com.ralrivex.library.diglett.DiglettSelectorView;
import com.ralrivex.library.diglett.DiglettView;

public class QTrackerView extends ConstraintLayout {
    private QTrackerDiglettManager manager;
    private ReactContext reactContext;

    private String locale;

    public QTrackerView(ReactContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // Inflating here means the child views already exist when startDiglettManager looks them
        // up by id on attach.
        createView();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Guards against building a second manager when the view is reattached after a detach;
        // a reattached view only observes the lifecycle again.
        if (manager == null) {
            startDiglettManager();
        } else {
            addLifecycleObserver();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Detaching removes the lifecycle observer but keeps the manager and its event
        // subscription, so a later attach carries on with them.
        clearLifecycleObserver();
    }

    private void createView() {
        inflate(reactContext, R.layout.layout_qtracker, this);
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    private void startDiglettManager() {
        DiglettView diglettView = findViewById(R.id.dv_map);
        DiglettSelectorView buildingSelector = findViewById(R.id.dsv_building);
        DiglettSelectorView floorSelector = findViewById(R.id.dsv_floor);
        // This is the only place the manager is created; before the first attach it is null.
        manager = new QTrackerDiglettManager(reactContext, this);
        manager.start(diglettView, buildingSelector, floorSelector, locale);
        // The observer is added only after start, so it watches an already started manager.
        addLifecycleObserver();
    }

    private void addLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(manager.getManager());
    }

    private void clearLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(manager.getManager());
    }

    public void previousNode() {
        manager.getManager().previousNode();
    }

    public void route(ReadableMap map) {
        // For {source: 3, destination: 7} this calls manager.route(3, 7); both keys are read as
        // ints.
        int sourceNodeNumber = map.getInt("source");
        int destinationNodeNumber = map.getInt("destination");
        manager.route(sourceNodeNumber, destinationNodeNumber);
    }

    public void cancelRoute() {
        manager.getManager().cancelRouteMode();
    }

    public void nextNode() {
        manager.getManager().nextNode();
    }

    public void rotate2North() {
        manager.getManager().rotate2North();
    }

    public void focusCurrentLocation() {
        manager.getManager().focusCurrentLocation();
    }

    public void focusNode(ReadableMap map) {
        // The map must carry an int under "nodeNumber".
        int nodeNumber = map.getInt("nodeNumber");
        manager.getManager().focusNode(nodeNumber);
    }

    public void changeBuilding(ReadableMap map) {
        // The key names "buidingId" and "floorPlanId" must match, letter for letter, what
        // JavaScript sends.
        String buidingId = map.getString("buidingId");
        String floorPlanId = map.getString("floorPlanId");
        manager.changeBuilding(buidingId, floorPlanId);
    }
}
