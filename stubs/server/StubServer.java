/*
 * Answers HTTP on the loopback address, port 7575, with results computed from JSON files read once
 * from a root folder (the stub.root property, default "stubs") and with image and media files from
 * under it. start() makes the server only once, and a port already taken counts as a running
 * server; stop() lets a later start() begin anew. Each request is first logged in REQUESTS; handle
 * then splits the raw path into segments and route chooses a result. A Path is sent as the file's
 * bytes and any other object as JSON; null gives 404, and runtime errors or missing files give
 * 500. Movie and series paths share video(), and view counts stay in one static map across
 * instances.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on
 * 127.0.0.1:7575 that serves the paths of ApiService and ApiCodeAuth the app calls, computed from
 * the data files in stubs/data, and the images and media in stubs/media.
 * Run it from the project's root: java -cp <gson jar> stubs/server/StubServer.java
 */
public class StubServer {
    public static final int PORT = 7575;
    /** Each request's method, path and query, in order. */
    public static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    /** What each POST /register brought, in order. */
    public static final List<JsonObject> REGISTRATIONS = new CopyOnWriteArrayList<>();

    private static HttpServer server;
    private static final Gson GSON = new Gson();
    private static final JsonParser PARSER = new JsonParser();
    private static final Map<String, Integer> VIEWS = new HashMap<>();

    private final Path root;
    private final JsonArray categories, tags, channels, movies, series;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stub server listening on 127.0.0.1:" + PORT);
    }

    /**
     * Starts the server once; a server already listening on the port is used as it is.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        StubServer stub = new StubServer(Paths.get(System.getProperty("stub.root", "stubs")));
        server.createContext("/", stub::handle);
        server.start();
    }

    /**
     * Stops listening, so that calls fail as with an unreachable server, until start() is called.
     */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    StubServer(Path root) throws IOException {
        this.root = root;
        categories = read("data/categories.json");
        tags = read("data/tags.json");
        channels = read("data/channels.json");
        movies = expand(read("data/movies.json"), "tags");
        series = expand(read("data/series.json"), "tagList");
    }

    private JsonArray read(String file) throws IOException {
        return PARSER.parse(Files.readString(root.resolve(file))).getAsJsonArray();
    }

    /**
     * Replaces the category and tag ids of each item by the categories and tags themselves.
     */
    private JsonArray expand(JsonArray items, String tagField) {
        for (JsonElement item : items) {
            JsonObject object = item.getAsJsonObject();
            object.add("categoryList", byIds(categories, object.getAsJsonArray("categories")));
            object.add(tagField, byIds(tags, object.getAsJsonArray("tags")));
        }
        return items;
    }

    private static JsonArray byIds(JsonArray all, JsonArray ids) {
        return filter(all, entry -> ids.contains(entry.get("id")));
    }

    private static JsonArray filter(JsonArray items, Predicate<JsonObject> keep) {
        JsonArray result = new JsonArray();
        for (JsonElement item : items) {
            if (keep.test(item.getAsJsonObject())) result.add(item);
        }
        return result;
    }

    private static JsonObject byId(JsonArray items, String id) {
        JsonArray found = filter(items, item -> item.get("id").getAsString().equals(id));
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            String path = exchange.getRequestURI().getRawPath();
            String[] p = path.substring(1).split("/");
            Object result = route(exchange, path, p);
            if (result instanceof Path) {
                send(exchange, 200, Files.readAllBytes((Path) result));
            } else if (result != null) {
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                send(exchange, 200, GSON.toJson(result).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException | java.nio.file.NoSuchFileException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(HttpExchange exchange, String path, String[] p) throws IOException {
        if (path.equals("/register") && exchange.getRequestMethod().equals("POST")) {
            JsonObject body = PARSER.parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            REGISTRATIONS.add(body);
            return body;
        }
        if (p[0].equals("media")) {
            String file = p[p.length - 1];
            return root.resolve("media").resolve(file.endsWith(".png") ? file : "clip.wav");
        }
        if (!p[0].equals("api") || p.length < 2) return null;
        String last = decode(p[p.length - 1]);
        switch (p[1]) {
            case "category":                                  // ApiCodeAuth: channel categories
                if (p.length == 2) {
                    Set<String> names = new TreeSet<>();
                    channels.forEach(channel -> names.add(channel.getAsJsonObject().get("category").getAsString()));
                    return names;
                }
                return filter(channels, channel -> channel.get("category").getAsString().equals(last));
            case "live":
                return channels;
            case "list":
                return p[2].equals("tag") ? tags : categories;
            case "subtitle":
                if (p[2].equals("all")) return subtitles(query(exchange, "videoUrl"));
                return root.resolve("data").resolve(last);
            case "movie":
                return video(exchange, p, last, movies, "tags");
            case "series":
                return video(exchange, p, last, series, "tagList");
            default:
                return null;
        }
    }

    /**
     * The movie and series paths, which have the same shapes.
     */
    private Object video(HttpExchange exchange, String[] p, String last, JsonArray items, String tagField) {
        switch (p[2]) {
            case "all":
                return sortedByAdded(items);
            case "id": {
                JsonObject item = byId(items, p[3]);
                if (item == null || p.length == 4) return item;
                if (p[4].equals("image")) return root.resolve("media/poster.png");
                if (p[4].equals("cover")) return root.resolve("media/cover.png");
                if (p.length == 6) return item.getAsJsonArray("seasons");  // season/all
                JsonObject season = byId(item.getAsJsonArray("seasons"), p[6]);
                if (season == null || p.length == 7) return season;         // season/id/{id}
                return season.getAsJsonArray("episodes");                  // .../episode/all
            }
            case "category":
                if (p[3].equals("all")) {
                    return filter(categories, category -> filter(items, item -> item.getAsJsonArray("categories").contains(category.get("id"))).size() > 0);
                }
                return filter(items, item -> item.getAsJsonArray("categories").contains(PARSER.parse(last)));
            case "search":
                String term = last.toLowerCase(Locale.ROOT);
                if (p[3].equals("tag")) {
                    return filter(items, item -> filter(item.getAsJsonArray(tagField), tag ->
                            tag.get("name").getAsString().equalsIgnoreCase(term) || tag.get("nameAr").getAsString().equals(last)).size() > 0);
                }
                return filter(items, item -> item.get(p[3]).getAsString().toLowerCase(Locale.ROOT).contains(term));
            case "recommended":
                return recommended(exchange, items, tagField);
            case "episode":                                   // PUT series/episode/{id}/update
                return views("episode-" + p[3]);
            default:                                          // PUT movie/{id}/update
                return p.length == 4 && p[3].equals("update") ? views("movie-" + p[2]) : null;
        }
    }

    private static JsonArray sortedByAdded(JsonArray items) {
        List<JsonElement> list = new ArrayList<>();
        items.forEach(list::add);
        list.sort(Comparator.comparing((JsonElement item) -> item.getAsJsonObject().has("added")
                ? item.getAsJsonObject().get("added").getAsString() : "").reversed());
        JsonArray result = new JsonArray();
        list.forEach(result::add);
        return result;
    }

    /**
     * Items that share the category or any of the tags, the most shared first.
     */
    private static JsonArray recommended(HttpExchange exchange, JsonArray items, String tagField) {
        String category = query(exchange, "category1");
        Set<String> wanted = new TreeSet<>(List.of(query(exchange, "tag1"), query(exchange, "tag2"), query(exchange, "tag3")));
        List<JsonElement> scored = new ArrayList<>();
        Map<JsonElement, Integer> scores = new HashMap<>();
        for (JsonElement element : items) {
            JsonObject item = element.getAsJsonObject();
            int score = item.getAsJsonArray("categories").contains(PARSER.parse(category)) ? 1 : 0;
            for (JsonElement tag : item.getAsJsonArray(tagField)) {
                if (wanted.contains(tag.getAsJsonObject().get("id").getAsString())) score++;
            }
            if (score > 0) {
                scores.put(element, score);
                scored.add(element);
            }
        }
        scored.sort(Comparator.comparing(scores::get).reversed());
        JsonArray result = new JsonArray();
        scored.forEach(result::add);
        return result;
    }

    /**
     * The subtitles of the movie or episode playing that URL, as paths under the api.
     */
    private JsonArray subtitles(String videoUrl) {
        JsonArray videos = new JsonArray();
        videos.addAll(movies);
        for (JsonElement item : series) {
            for (JsonElement season : item.getAsJsonObject().getAsJsonArray("seasons")) {
                videos.addAll(season.getAsJsonObject().getAsJsonArray("episodes"));
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement video : filter(videos, video -> video.get("url").getAsString().equals(videoUrl))) {
            for (JsonElement subtitle : video.getAsJsonObject().getAsJsonArray("subtitles")) {
                JsonObject entry = new JsonObject();
                entry.addProperty("name", subtitle.getAsJsonObject().get("name").getAsString());
                entry.addProperty("url", "/subtitle/" + subtitle.getAsJsonObject().get("file").getAsString());
                result.add(entry);
            }
        }
        return result;
    }

    private static synchronized JsonObject views(String key) {
        VIEWS.merge(key, 1, Integer::sum);
        JsonObject result = new JsonObject();
        result.addProperty("views", VIEWS.get(key));
        return result;
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) return null;
        for (String pair : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) return decode(parts[1]);
        }
        return null;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
