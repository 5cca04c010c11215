/*
 * Part of the backend stand-in (see Backend): the routes for home feeds, search, other profiles, encounters, likes, galleries, Last Minute, tonight and the map.
 */
package com.obvozo.stubs;

final class DiscoverRoutes implements Backend.Routes {
    private final Backend b;

    DiscoverRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }
}
