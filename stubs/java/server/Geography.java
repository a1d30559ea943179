// Part of the stand-in for the app's server (not the real server); see AppServer.
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The read-only place table of the stand-in server, loaded from the class-path resource
 * geography.json: countries, their regions, for some regions "parts" (provinces), and cities per
 * region part (or per region when the region has no parts). Ids are unique per level.
 */
final class Geography {

    /** A named entry at the bottom level (a city). */
    record Place(int id, String name) {
    }

    /** A region part (province) with its cities. */
    record Part(int id, String name, int regionId, List<Place> cities) {
    }

    /** A region: either with parts (cities live in the parts) or with cities directly. */
    record Region(int id, String name, int countryId, List<Part> parts, List<Place> cities) {
    }

    /** A country with its regions. */
    record Country(int id, String name, List<Region> regions) {
    }

    private final Map<Integer, Country> countries = new HashMap<>();
    private final Map<Integer, Region> regions = new HashMap<>();
    private final Map<Integer, Part> parts = new HashMap<>();

    /** Reads geography.json next to AppServer on the class path. */
    static Geography load() {
        try (InputStream in = AppServer.class.getResourceAsStream("geography.json")) {
            if (in == null)
                throw new IllegalStateException("server/geography.json is not on the class path");
            return new Geography(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("cannot read server/geography.json", e);
        }
    }

    private Geography(JSONObject root) throws org.json.JSONException {
        JSONArray jc = root.getJSONArray("countries");
        for (int i = 0; i < jc.length(); i++) {
            JSONObject c = jc.getJSONObject(i);
            int countryId = c.getInt("id");
            List<Region> regionList = new ArrayList<>();
            JSONArray jr = c.optJSONArray("regions");
            for (int j = 0; jr != null && j < jr.length(); j++) {
                JSONObject r = jr.getJSONObject(j);
                int regionId = r.getInt("id");
                List<Part> partList = new ArrayList<>();
                JSONArray jp = r.optJSONArray("parts");
                for (int k = 0; jp != null && k < jp.length(); k++) {
                    JSONObject p = jp.getJSONObject(k);
                    Part part = new Part(p.getInt("id"), p.getString("name"), regionId,
                            places(p.optJSONArray("cities")));
                    partList.add(part);
                    parts.put(part.id(), part);
                }
                Region region = new Region(regionId, r.getString("name"), countryId,
                        Collections.unmodifiableList(partList), places(r.optJSONArray("cities")));
                regionList.add(region);
                regions.put(regionId, region);
            }
            countries.put(countryId, new Country(countryId, c.getString("name"),
                    Collections.unmodifiableList(regionList)));
        }
    }

    private static List<Place> places(JSONArray array) throws org.json.JSONException {
        List<Place> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            list.add(new Place(o.getInt("id"), o.getString("name")));
        }
        return Collections.unmodifiableList(list);
    }

    Country country(int id) {
        return countries.get(id);
    }

    Region region(int id) {
        return regions.get(id);
    }

    /** The part with this id inside this region, or null. */
    Part part(int regionId, int partId) {
        Part p = parts.get(partId);
        return p != null && p.regionId() == regionId ? p : null;
    }

    /**
     * The cities of (region, part): the part's cities, or the region's own when it has no parts and
     * partId is 0. Null when the pair does not exist.
     */
    List<Place> cities(int regionId, int partId) {
        Region r = regions.get(regionId);
        if (r == null)
            return null;
        if (partId == 0)
            return r.parts().isEmpty() ? r.cities() : null;
        Part p = part(regionId, partId);
        return p != null ? p.cities() : null;
    }
}
