// Stand-in for the map server that DiglettAPI talks to: loads the data set (dataset.json on the
// classpath) and shapes every list reply the way the SDK's response classes read it.
package diglettserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

final class DataSet {

    static final ObjectMapper JSON = new ObjectMapper();

    /** One node of the data set, as loaded. */
    static final class Node {
        String id;
        int number;
        String buildingId;
        String floorPlanId;
        String type;
        int x;
        int y;
        int z;
        JsonNode raw;
    }

    /** One path of the data set; source and destination are as stored (walkable both ways). */
    static final class Path {
        String id;
        Node source;
        Node destination;
        String type;
        double distance;
    }

    final String appId;
    final String appSecret;
    final long tokenLifetimeSeconds;
    final String clientId;
    final String clientSecret;
    final String grantType;
    final String projectId;
    final String tenantId;

    private final JsonNode root;
    final Map<String, JsonNode> floorPlans = new LinkedHashMap<>();
    final Map<String, Node> nodesById = new LinkedHashMap<>();
    final Map<Integer, Node> nodesByNumber = new LinkedHashMap<>();
    final List<Path> paths = new ArrayList<>();
    final Map<String, Integer> pathTypeValues = new LinkedHashMap<>();
    private final Map<String, ObjectNode> categories = new LinkedHashMap<>();
    /** Data-set files (solid-colour PNGs), by file id. */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    private static DataSet shared;

    static synchronized DataSet shared() {
        if (shared == null) shared = load("/diglettserver/dataset.json");
        return shared;
    }

    static DataSet load(String resource) {
        try (InputStream in = DataSet.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("data set not on classpath: " + resource);
            return new DataSet(JSON.readTree(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private DataSet(JsonNode root) {
        this.root = root;
        appId = root.path("app").path("appId").asText();
        appSecret = root.path("app").path("appSecret").asText();
        tokenLifetimeSeconds = root.path("app").path("tokenLifetimeSeconds").asLong(3600);
        clientId = root.path("oauthClient").path("clientId").asText();
        clientSecret = root.path("oauthClient").path("clientSecret").asText();
        grantType = root.path("oauthClient").path("grantType").asText();
        projectId = root.path("project").path("id").asText();
        tenantId = root.path("project").path("tenantId").asText();

        for (JsonNode fp : root.path("floorPlans")) floorPlans.put(fp.path("id").asText(), fp);

        Map<String, JsonNode> groups = new LinkedHashMap<>();
        for (JsonNode g : root.path("categoryGroups")) groups.put(g.path("id").asText(), g);
        for (JsonNode c : root.path("categories")) {
            JsonNode g = required(groups.get(c.path("groupId").asText()), "category group of " + c);
            ObjectNode group = JSON.createObjectNode()
                    .put("id", g.path("id").asText())
                    .put("name", g.path("name").asText())
                    .put("color", g.path("color").asText())
                    .put("projectId", projectId);
            ObjectNode cat = JSON.createObjectNode()
                    .put("id", c.path("id").asText())
                    .put("name", c.path("name").asText())
                    .put("imageId", c.path("imageId").asText())
                    .put("projectId", projectId);
            cat.set("group", group);
            cat.put("supportedQuickSearch", c.path("supportedQuickSearch").asBoolean());
            categories.put(c.path("id").asText(), cat);
        }

        for (JsonNode n : root.path("nodes")) {
            Node node = new Node();
            node.id = n.path("id").asText();
            node.number = n.path("nodeNumber").asInt();
            node.buildingId = n.path("buildingId").asText();
            node.floorPlanId = n.path("floorPlanId").asText();
            node.type = n.path("nodeType").asText();
            node.x = n.path("x").asInt();
            node.y = n.path("y").asInt();
            node.z = required(floorPlans.get(node.floorPlanId), "floor plan of " + node.id).path("relativeHeight").asInt();
            node.raw = n;
            nodesById.put(node.id, node);
            nodesByNumber.put(node.number, node);
        }

        for (JsonNode t : root.path("pathTypes")) pathTypeValues.put(t.path("text").asText(), t.path("value").asInt());

        for (JsonNode p : root.path("paths")) {
            Path path = new Path();
            path.id = p.path("id").asText();
            path.source = required(nodesByNumber.get(p.path("source").asInt()), "source of " + path.id);
            path.destination = required(nodesByNumber.get(p.path("destination").asInt()), "destination of " + path.id);
            path.type = p.path("type").asText();
            if (p.has("distance")) {
                path.distance = p.path("distance").asDouble();
            } else if (path.source.floorPlanId.equals(path.destination.floorPlanId)) {
                double ratio = floorPlans.get(path.source.floorPlanId).path("ratio").asDouble();
                double pixels = Math.hypot(path.destination.x - path.source.x, path.destination.y - path.source.y);
                path.distance = Math.round(pixels * ratio * 100.0) / 100.0;
            } else {
                throw new IllegalStateException(path.id + " changes floor and needs a distance");
            }
            paths.add(path);
        }

        for (JsonNode f : root.path("files")) {
            files.put(f.path("id").asText(),
                    solidPng(f.path("width").asInt(), f.path("height").asInt(), Color.decode(f.path("color").asText())));
        }
    }

    private static <T> T required(T value, String what) {
        if (value == null) throw new IllegalStateException("data set lacks " + what);
        return value;
    }

    private static byte[] solidPng(int width, int height, Color color) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = color.getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- replies (shapes follow model/response/*.kt) ----

    /** ProjectInfoResponse. */
    ObjectNode project() {
        return root.path("project").deepCopy();
    }

    /** List of BuildingResponse. */
    ArrayNode buildings() {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode b : root.path("buildings")) {
            ObjectNode o = b.deepCopy();
            o.put("projectId", projectId);
            out.add(o);
        }
        return out;
    }

    /** List of FloorPlanResponse, all or those of one building. */
    ArrayNode floorPlans(String buildingId) {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode fp : floorPlans.values()) {
            if (buildingId != null && !buildingId.equals(fp.path("buildingId").asText())) continue;
            ObjectNode o = fp.deepCopy();
            o.put("projectId", projectId);
            out.add(o);
        }
        return out;
    }

    /** List of NodeResponse for one building. */
    ArrayNode nodesInBuilding(String buildingId) {
        ArrayNode out = JSON.createArrayNode();
        for (Node n : nodesById.values()) {
            if (n.buildingId.equals(buildingId)) out.add(node(n));
        }
        return out;
    }

    /** List of EntityNodeResponse: every Entity node of the project. */
    ArrayNode entityNodes() {
        ArrayNode out = JSON.createArrayNode();
        for (Node n : nodesById.values()) {
            if ("Entity".equals(n.type)) out.add(node(n));
        }
        return out;
    }

    /** NodeResponse / EntityNodeResponse (same keys). */
    ObjectNode node(Node n) {
        ObjectNode o = JSON.createObjectNode();
        o.put("id", n.id);
        o.put("nodeNumber", n.number);
        o.put("projectId", projectId);
        o.put("buildingId", n.buildingId);
        o.put("floorPlanId", n.floorPlanId);
        o.put("nodeType", n.type);
        o.put("x", (float) n.x);
        o.put("y", (float) n.y);
        o.put("z", (float) n.z);
        ArrayNode connected = o.putArray("connectedWalkableNodeIdList");
        for (Path p : paths) {
            Node other = p.source == n ? p.destination : p.destination == n ? p.source : null;
            if (other != null && "Walkable".equals(other.type)) connected.add(other.id);
        }
        o.put("enabled", n.raw.path("enabled").asBoolean(true));
        JsonNode entity = n.raw.get("entityInfo");
        if (entity == null) {
            o.putNull("entityInfo");
        } else {
            ObjectNode e = o.putObject("entityInfo");
            e.put("id", entity.path("id").asText());
            e.put("projectId", projectId);
            e.put("uuid", entity.path("uuid").asText());
            e.set("imageIdList", entity.path("imageIdList").deepCopy());
            e.set("info", entity.path("info").deepCopy());
            e.set("category", required(categories.get(entity.path("categoryId").asText()), "category of " + n.id).deepCopy());
            e.set("names", entity.path("names").deepCopy());
        }
        JsonNode beacon = n.raw.get("beacon");
        if (beacon == null) o.putNull("beacon");
        else o.set("beacon", beacon.deepCopy());
        if (n.raw.hasNonNull("connectedBeaconNodeId")) o.put("connectedBeaconNodeId", n.raw.path("connectedBeaconNodeId").asText());
        else o.putNull("connectedBeaconNodeId");
        return o;
    }

    /** SimpleNodeResponse (integer coordinates). */
    ObjectNode simpleNode(Node n) {
        return JSON.createObjectNode()
                .put("id", n.id)
                .put("nodeNumber", n.number)
                .put("x", n.x)
                .put("y", n.y)
                .put("z", n.z)
                .put("floorPlanId", n.floorPlanId);
    }

    /** PathResponse, with source and destination swapped when the path is walked backwards. */
    ObjectNode path(Path p, boolean reversed) {
        Node from = reversed ? p.destination : p.source;
        Node to = reversed ? p.source : p.destination;
        ObjectNode info = JSON.createObjectNode()
                .put("id", p.id)
                .put("projectId", projectId)
                .put("sourceId", from.id)
                .put("destinationId", to.id)
                .put("type", p.type);
        info.set("source", simpleNode(from));
        info.set("destination", simpleNode(to));
        ObjectNode o = JSON.createObjectNode().put("distance", p.distance);
        o.set("path", info);
        return o;
    }

    /** List of PathResponse whose ends lie in one building. */
    ArrayNode pathsInBuilding(String buildingId) {
        ArrayNode out = JSON.createArrayNode();
        for (Path p : paths) {
            if (p.source.buildingId.equals(buildingId) && p.destination.buildingId.equals(buildingId)) out.add(path(p, false));
        }
        return out;
    }

    /** List of PathTypeResponse. */
    ArrayNode pathTypes() {
        return root.path("pathTypes").deepCopy();
    }

    /** List of ReactionResponse. */
    ArrayNode reactions() {
        return root.path("reactions").deepCopy();
    }

    /** List of CategoryResponse. */
    ArrayNode categories() {
        ArrayNode out = JSON.createArrayNode();
        for (ObjectNode c : categories.values()) out.add(c.deepCopy());
        return out;
    }

    /** List of MiscellaneousResponse; a JSON value is sent as its JSON text. */
    ArrayNode miscellaneous() {
        ArrayNode out = JSON.createArrayNode();
        for (JsonNode m : root.path("miscellaneous")) {
            JsonNode value = m.path("value");
            out.add(JSON.createObjectNode()
                    .put("id", m.path("id").asText())
                    .put("type", m.path("type").asText())
                    .put("key", m.path("key").asText())
                    .put("value", value.isTextual() ? value.asText() : value.toString()));
        }
        return out;
    }
}
