/*
 * Part of the backend stand-in (see Backend): the routes for calls and notifications.
 */
package com.obvozo.stubs;

final class CallRoutes implements Backend.Routes {
    private final Backend b;

    CallRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }
}
