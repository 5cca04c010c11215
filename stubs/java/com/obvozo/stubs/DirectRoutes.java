/*
 * Part of the backend stand-in (see Backend): the routes for direct messages.
 */
package com.obvozo.stubs;

final class DirectRoutes implements Backend.Routes {
    private final Backend b;

    DirectRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }
}
