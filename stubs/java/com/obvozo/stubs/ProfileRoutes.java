/*
 * Part of the backend stand-in (see Backend): the routes for other profiles (view, presence, stars, details, contacts), encounters, likes, gallery access, and the map (nearby sharing, public escorts).
 */
package com.obvozo.stubs;

final class ProfileRoutes implements Backend.Routes {
    private final Backend b;

    ProfileRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }

    /** Stops the account's nearby sharing (a profile-type change switches Maps off). */
    void hideNearby(String accountId) { }
}
