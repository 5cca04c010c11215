/*
 * Part of the backend stand-in (see Backend): the routes for venues, events, help requests and the venue chat.
 */
package com.obvozo.stubs;

final class VenueRoutes implements Backend.Routes {
    private final Backend b;

    VenueRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }

    /** The venue as GET /venues lists it ({id, name, area, description, owner_user}), or null when there is none with that id. */
    org.json.JSONObject venue(String id) { return null; }

    /** The venues as GET /venues lists them, each as venue(id) gives it. DiscoverRoutes' search shows them as venue rows. */
    java.util.List<org.json.JSONObject> all() { return new java.util.ArrayList<>(); }
}
