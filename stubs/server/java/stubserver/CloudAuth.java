// Part of the stub server: a small stand-in for the app's backend web service, which can't be
// had here. This file stands in for the cloud sign-in service:
//  - GET .../authapi/mobilepublic/cloudredirect?TenantId=<company ID> answers {"CloudURL": ...}
//    pointing at this server (https://localhost:<port>/<the company's webshare>);
//  - .../yAuth2/identity/connect/authorize?client_id=<company ID>_payscan&redirect_uri=payscan://yauth&...
//    shows a plain sign-in form; with a right user name and password (form fields or HTTP Basic)
//    it issues fresh tokens and redirects (302) to payscan://yauth/#id_token=...&access_token=...
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

final class CloudAuth {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private CloudAuth() { }

    static void cloudRedirect(HttpExchange ex, Data data) throws IOException {
        Map<String, String> params = StubServer.params(ex);
        Map<String, String> json = new LinkedHashMap<>();
        synchronized (data) {
            Data.Tenant tenant = data.tenant(params.getOrDefault("TenantId", ""));
            if (tenant == null) {
                json.put("Message", "Unknown company ID '" + params.getOrDefault("TenantId", "") + "'.");
                StubServer.send(ex, 404, "application/json; charset=utf-8", GSON.toJson(json));
                return;
            }
            String host = System.getProperty("stub.host", "localhost");
            json.put("CloudURL", "https://" + host + ":" + StubServer.port() + "/" + tenant.webshare);
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", GSON.toJson(json));
    }

    static void authorize(HttpExchange ex, Data data) throws IOException {
        Map<String, String> p = StubServer.params(ex);
        String clientId = p.getOrDefault("client_id", "");
        String redirect = p.getOrDefault("redirect_uri", "");
        String username = p.getOrDefault("username", "");
        String password = p.getOrDefault("password", "");
        String basic = ex.getRequestHeaders().getFirst("Authorization");
        if (username.isEmpty() && basic != null && basic.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            username = colon < 0 ? pair : pair.substring(0, colon);
            password = colon < 0 ? "" : pair.substring(colon + 1);
        }
        String location;
        synchronized (data) {
            Data.Tenant tenant = clientId.endsWith("_payscan")
                    ? data.tenant(clientId.substring(0, clientId.length() - "_payscan".length())) : null;
            if (tenant == null || !redirect.replaceAll("/+$", "").equals("payscan://yauth")) {
                StubServer.send(ex, 400, "text/html; charset=utf-8",
                        page("Sign-in error", "<p>Unknown client '" + html(clientId) + "' or redirect '" + html(redirect) + "'.</p>"));
                return;
            }
            if (username.isEmpty()) {
                StubServer.send(ex, 200, "text/html; charset=utf-8", form(ex, p, tenant, ""));
                return;
            }
            Data.User user = data.userByCode(username);
            if (user == null || !user.password.equals(password)) {
                StubServer.send(ex, 200, "text/html; charset=utf-8", form(ex, p, tenant, "Wrong user name or password."));
                return;
            }
            long lifetime = Long.getLong("stub.tokenSeconds", 3600);
            Data.Token token = data.issueToken(user, tenant.companyId, lifetime);
            token.idToken = idToken(user, clientId, p.getOrDefault("nonce", ""), token.expiresAt);
            location = "payscan://yauth/#id_token=" + enc(token.idToken)
                    + "&access_token=" + enc(token.accessToken)
                    + "&token_type=Bearer&expires_in=" + lifetime
                    + "&scope=" + enc(p.getOrDefault("scope", "openid"))
                    + "&state=" + enc(p.getOrDefault("state", ""));
        }
        ex.getResponseHeaders().set("Location", location);
        StubServer.send(ex, 302, "text/html; charset=utf-8", page("Signed in", "<p><a href=\"" + html(location) + "\">Continue</a></p>"));
    }

    /** An unsigned JWT-shaped id token (header.payload.), base64url without padding. */
    private static String idToken(Data.User user, String clientId, String nonce, long expiresAt) {
        // An OpenID Connect provider signs an id token that it returns from the authorization
        // endpoint. This one has a header with alg "none" and an empty part after the last dot, so
        // a client that checks the signature would not accept it.
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", user.code);
        claims.put("name", user.name);
        claims.put("email", user.email);
        claims.put("aud", clientId);
        claims.put("nonce", nonce);
        claims.put("iat", System.currentTimeMillis() / 1000);
        claims.put("exp", expiresAt);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8)) + ".";
    }

    private static String form(HttpExchange ex, Map<String, String> p, Data.Tenant tenant, String error) {
        StringBuilder hidden = new StringBuilder();
        for (String key : new String[] {"client_id", "response_type", "scope", "redirect_uri", "response_mode", "state", "nonce"}) {
            hidden.append("<input type=\"hidden\" name=\"").append(key).append("\" value=\"")
                    .append(html(p.getOrDefault(key, ""))).append("\">");
        }
        return page("Sign in to " + tenant.name,
                (error.isEmpty() ? "" : "<p id=\"error\">" + html(error) + "</p>")
                + "<form method=\"post\" action=\"" + html(ex.getRequestURI().getPath()) + "\">" + hidden
                + "<p><label>User name <input name=\"username\" id=\"username\"></label></p>"
                + "<p><label>Password <input name=\"password\" id=\"password\" type=\"password\"></label></p>"
                + "<p><button type=\"submit\" id=\"signin\">Sign in</button></p></form>");
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(title) + "</title></head><body><h1>"
                + html(title) + "</h1>" + body + "</body></html>";
    }

    private static String html(String s) { return Xml.esc(s); }

    private static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
}
