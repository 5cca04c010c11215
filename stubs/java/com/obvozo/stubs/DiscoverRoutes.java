/*
 * Part of the backend stand-in (see Backend): the routes for home feeds, search, Last Minute and tonight.
 */
package com.obvozo.stubs;

final class DiscoverRoutes implements Backend.Routes {
    private final Backend b;

    DiscoverRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }

    /** The account's unexpired tonight entry (its place among its keys), or null. ProfileRoutes shows it on the profile. */
    org.json.JSONObject tonight(String accountId) { return null; }

    /** Ends the account's tonight entry (a profile-type change switches Stasera off). */
    void endTonight(String accountId) { }
}
