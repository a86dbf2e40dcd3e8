package c.a.a;

import com.google.gson.JsonObject;

/** Stand-in for Gson's JsonObject by its shrunk name. */
public class w {
    private final JsonObject object = new JsonObject();

    public void a(String property, String value) {
        object.addProperty(property, value);
    }

    @Override
    public String toString() {
        return object.toString();
    }
}
