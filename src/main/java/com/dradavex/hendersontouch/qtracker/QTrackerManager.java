/*
 * Exposes QTrackerView to React Native under the name RNQTrackerView. It creates the view, passes
 * the locale prop to it, declares the bubbling events JavaScript can listen for, and routes string
 * commands from JavaScript to the matching view methods. Commands that carry data take their
 * payload from the first element of the args array.
 */
package com.dradavex.hendersontouch.qtracker;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.util.Map;

public class QTrackerManager extends SimpleViewManager<QTrackerView> {
    public static final String REACT_CLASS = "RNQTrackerView";
    ReactApplicationContext mCallerContext;

    public QTrackerManager(ReactApplicationContext reactContext) {
        mCallerContext = reactContext;
    }

    @Override
    protected QTrackerView createViewInstance(ThemedReactContext context) {
        return new QTrackerView(context);
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    /**
     * Builds {phasedRegistrationNames: {bubbled: eventName}}, so an event such as "onLoading"
     * reaches the JavaScript prop with the same name during the bubble phase.
     */
    private Map<String, Map<String, String>> eventMap(String eventName) {
        return MapBuilder.of("phasedRegistrationNames", MapBuilder.of("bubbled", eventName));
    }

    @ReactProp(name = "locale")
    public void setLocale(QTrackerView qTrackerView, String locale) {
        qTrackerView.setLocale(locale);
    }

    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each key here must equal the event name the native side emits, spelled exactly as
        // written, or JavaScript handlers never fire.
        return MapBuilder
                .builder()
                .put("onCurrentLoaction", eventMap("onCurrentLoaction"))
                .put("onLoading", eventMap("onLoading"))
                .put("onGuideMessage", eventMap("onGuideMessage"))
                .put("onRouteIndexChanged", eventMap("onRouteIndexChanged"))
                .put("onMapLoaded", eventMap("onMapLoaded"))
                .put("onCannotFindRoute", eventMap("onCannotFindRoute"))
                .build();
    }

    @Override
    public void receiveCommand(QTrackerView root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);

        switch (commandId) {
            case "cancelRoute":
                root.cancelRoute();
                break;
            case "nextNode":
                root.nextNode();
                break;
            case "previousNode":
                root.previousNode();
                break;
            case "rotate2North":
                root.rotate2North();
                break;
            case "focusCurrentLocation":
                root.focusCurrentLocation();
                break;
            // The route, focusNode and changeBuilding commands expect a map as args[0]; the view
            // then reads named keys from it.
            case "route":
                root.route(args.getMap(0));
                break;
            case "focusNode":
                root.focusNode(args.getMap(0));
                break;
            case "changeBuilding":
                root.changeBuilding(args.getMap(0));
                break;
            // Unknown command ids are ignored without any error.
            default:
                break;

        }
    }
}
