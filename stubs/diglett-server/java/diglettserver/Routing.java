// Stand-in for the map server that DiglettAPI talks to: shortest routes (Dijkstra over the data
// set's path distances) answered in the shape RouteResponse reads.
package diglettserver;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

final class Routing {

    /** One path walked, oriented in the walking direction. */
    private record Step(DataSet.Path path, boolean reversed) {
        DataSet.Node from() { return reversed ? path.destination : path.source; }
        DataSet.Node to() { return reversed ? path.source : path.destination; }
    }

    /** Shortest-path tree from one node: best distance and the step that reached each node. */
    private record Tree(Map<DataSet.Node, Double> distance, Map<DataSet.Node, Step> via) {}

    private final DataSet data;

    Routing(DataSet data) {
        this.data = data;
    }

    /** RouteResponse from one node number to another, or null when either is unknown or no route exists. */
    ObjectNode route(int fromNumber, int toNumber, Set<Integer> allowedPathTypes) {
        DataSet.Node from = data.nodesByNumber.get(fromNumber);
        if (from == null) return null;
        return route(from, tree(from, allowedPathTypes), toNumber);
    }

    /** One RouteResponse per reachable target, in the order asked. */
    ArrayNode multipleRoutes(int fromNumber, List<Integer> toNumbers, Set<Integer> allowedPathTypes) {
        ArrayNode out = DataSet.JSON.createArrayNode();
        DataSet.Node from = data.nodesByNumber.get(fromNumber);
        if (from == null) return out;
        Tree tree = tree(from, allowedPathTypes);
        for (int to : toNumbers) {
            ObjectNode r = route(from, tree, to);
            if (r != null) out.add(r);
        }
        return out;
    }

    private boolean allowed(DataSet.Path p, Set<Integer> allowedPathTypes) {
        if (allowedPathTypes.isEmpty()) return true;
        Integer value = data.pathTypeValues.get(p.type);
        return value != null && allowedPathTypes.contains(value);
    }

    private Tree tree(DataSet.Node from, Set<Integer> allowedPathTypes) {
        Map<DataSet.Node, List<Step>> edges = new HashMap<>();
        for (DataSet.Path p : data.paths) {
            if (!allowed(p, allowedPathTypes)) continue;
            edges.computeIfAbsent(p.source, k -> new ArrayList<>()).add(new Step(p, false));
            edges.computeIfAbsent(p.destination, k -> new ArrayList<>()).add(new Step(p, true));
        }
        Map<DataSet.Node, Double> distance = new HashMap<>();
        Map<DataSet.Node, Step> via = new HashMap<>();
        record Entry(DataSet.Node node, double distance) {}
        PriorityQueue<Entry> queue = new PriorityQueue<>((a, b) -> a.distance != b.distance
                ? Double.compare(a.distance, b.distance) : Integer.compare(a.node.number, b.node.number));
        distance.put(from, 0.0);
        queue.add(new Entry(from, 0.0));
        while (!queue.isEmpty()) {
            Entry e = queue.poll();
            if (e.distance > distance.get(e.node)) continue;
            for (Step s : edges.getOrDefault(e.node, List.of())) {
                double d = e.distance + s.path.distance;
                Double known = distance.get(s.to());
                if (known == null || d < known) {
                    distance.put(s.to(), d);
                    via.put(s.to(), s);
                    queue.add(new Entry(s.to(), d));
                }
            }
        }
        return new Tree(distance, via);
    }

    private ObjectNode route(DataSet.Node from, Tree tree, int toNumber) {
        DataSet.Node to = data.nodesByNumber.get(toNumber);
        if (to == null || !tree.distance.containsKey(to)) return null;
        List<Step> steps = new ArrayList<>();
        for (DataSet.Node n = to; n != from; n = tree.via.get(n).from()) steps.add(tree.via.get(n));
        Collections.reverse(steps);

        ObjectNode out = DataSet.JSON.createObjectNode()
                .put("sourceId", from.id)
                .put("destinationId", to.id);
        double total = 0;
        ArrayNode list = DataSet.JSON.createArrayNode();
        ArrayNode directions = DataSet.JSON.createArrayNode();
        for (int i = 0; i < steps.size(); i++) {
            Step s = steps.get(i);
            total += s.path.distance;
            list.add(data.path(s.path, s.reversed));
            ObjectNode d = DataSet.JSON.createObjectNode();
            d.set("source", data.simpleNode(s.from()));
            d.set("destination", data.simpleNode(s.to()));
            d.put("direction", direction(i == 0 ? null : steps.get(i - 1), s));
            d.put("distance", s.path.distance);
            directions.add(d);
        }
        out.put("totalDistance", Math.round(total * 100.0) / 100.0);
        out.set("pathWithDistanceList", list);
        out.set("directions", directions);
        return out;
    }

    /**
     * UPSTAIRS/DOWNSTAIRS when the step changes floor (by relativeHeight); otherwise the turn from
     * the previous step in image coordinates (x right, y down): FORWARD within 45 degrees, BACKWARD
     * beyond 135, else LEFT or RIGHT. The first step, and the first after a floor change, is FORWARD.
     */
    private String direction(Step previous, Step current) {
        DataSet.Node a = current.from();
        DataSet.Node b = current.to();
        if (!a.floorPlanId.equals(b.floorPlanId)) {
            int ha = data.floorPlans.get(a.floorPlanId).path("relativeHeight").asInt();
            int hb = data.floorPlans.get(b.floorPlanId).path("relativeHeight").asInt();
            if (hb > ha) return "UPSTAIRS";
            if (hb < ha) return "DOWNSTAIRS";
            return "FORWARD";
        }
        if (previous == null || !previous.from().floorPlanId.equals(previous.to().floorPlanId)) return "FORWARD";
        double x1 = previous.to().x - previous.from().x;
        double y1 = previous.to().y - previous.from().y;
        double x2 = b.x - a.x;
        double y2 = b.y - a.y;
        if ((x1 == 0 && y1 == 0) || (x2 == 0 && y2 == 0)) return "FORWARD";
        // With y pointing down, a positive cross product is a clockwise turn: to the right.
        double angle = Math.toDegrees(Math.atan2(x1 * y2 - y1 * x2, x1 * x2 + y1 * y2));
        if (Math.abs(angle) <= 45) return "FORWARD";
        if (Math.abs(angle) >= 135) return "BACKWARD";
        return angle > 0 ? "RIGHT" : "LEFT";
    }
}
