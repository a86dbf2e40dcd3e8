package c.a.a;

import com.google.gson.Gson;

/** Stand-in for Gson by its shrunk name: b(Object) gives the object's JSON. */
public class f {
    public String b(Object object) {
        return new Gson().toJson(object);
    }
}
