/*
 * Part of the backend stand-in (see Backend): the routes for accounts, sign-in, mail codes and the own profile and settings.
 */
package com.obvozo.stubs;

final class AccountRoutes implements Backend.Routes {
    private final Backend b;

    AccountRoutes(Backend b) { this.b = b; }

    @Override public Backend.Reply handle(Backend.Call c) throws Exception {
        return null;
    }
}
