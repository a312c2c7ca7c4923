// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. Sign-in request types: Login and UserInfo. The credentials were already checked by
// StubServer (non-cloud: user name and password; cloud: Bearer token) before these run.
package stubserver;

final class SignInHandlers {

    /** Every service version the app knows; together they unlock all of its features. */
    static final String[] VERSIONS = {"1.0.0", "2.0.0", "3.0.0", "3.1.0", "4.0.0", "5.0.0", "5.1.0"};

    private SignInHandlers() { }

    static void register() {
        StubServer.register("Login", SignInHandlers::login);
        StubServer.register("UserInfo", SignInHandlers::userInfo);
    }

    /** The versions and procurement flags; a password about to expire gives the warning (same payload). */
    static String login(Request r) {
        Xml x = r.xml();
        for (String v : VERSIONS) x.el("Version", v);
        x.el("HasProcurementAccess", r.user.procurementAccess);
        x.el("UseMarketplacePOs", r.user.useMarketplacePOs);
        if (!r.cloud && r.user.passwordExpiring) {
            return x.reply(Xml.PASSWORD_EXPIRING, "Your password expires in " + r.user.passwordExpiresInDays
                    + " day(s). Please change it soon.");
        }
        return x.ok();
    }

    static String userInfo(Request r) {
        Data.User u = r.data.user(r.getInt("userId", 0));
        if (u == null) {
            return Xml.error(Xml.INVALID_PARAMETER, "User " + r.get("userId") + " was not found.");
        }
        return r.xml().open("UserInfo")
                .el("Code", u.code).el("Name", u.name).el("PhoneNumber", u.phone).el("Email", u.email)
                .close("UserInfo").ok();
    }
}
