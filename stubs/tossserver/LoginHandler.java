/*
 * Part of the replacement server (see TossServer): stands in for the login server (NeoId).
 * GET /neoid/tokenLogin, guestLogin, mapTokenToGuest, revokeToken and finish, parameters in the
 * query. Answers are {"code","message","result":{...}} as TossNeoIdContentParser reads them:
 * code "0" is success, "910" a missing parameter, "920" an unknown token, "30" a wrong guest id
 * number, "4002" a messenger account that already has a user; result carries token, token_type,
 * and for guests idNo and id.
 */
package tossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import tossserver.TossServer.User;

import static tossserver.TossServer.first;
import static tossserver.TossServer.isEmpty;
import static tossserver.TossServer.mapOf;
import static tossserver.TossServer.reply;

final class LoginHandler implements HttpHandler {

    private static final String TOKEN_TYPE = "bearer";

    private final TossServer server;

    LoginHandler(TossServer server) {
        this.server = server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring("/neoid/".length());
        Map<String, List<String>> p = TossServer.params(exchange);
        Map<String, Object> answer;
        synchronized (server) {
            answer = answer(call, p);
        }
        if (answer == null) {
            TossServer.sendBytes(exchange, 404, "text/plain", new byte[0]);
        } else {
            server.sendJson(exchange, 200, answer);
        }
    }

    private Map<String, Object> answer(String call, Map<String, List<String>> p) {
        switch (call) {
            case "tokenLogin":
                return tokenLogin(first(p, "snsToken"));
            case "finish": {
                // The end of a login page: a token this server issued, or a messenger token.
                String token = first(p, "token");
                if (!isEmpty(token)) {
                    return server.usersByAccessToken.containsKey(token) ? loggedIn(token) : unauthorized();
                }
                return tokenLogin(first(p, "snsToken"));
            }
            case "guestLogin": {
                String nickName = first(p, "nickName");
                if (isEmpty(nickName) || nickName.trim().isEmpty()) {
                    return parameterError();
                }
                User user = server.newUser(nickName.trim());
                user.guestIdNo = user.userId;
                user.guestId = "guest" + user.userId;
                return reply("0", "success", mapOf("idNo", user.guestIdNo, "id", user.guestId,
                        "token", server.issueAccessToken(user), "token_type", TOKEN_TYPE));
            }
            case "mapTokenToGuest":
                return mapTokenToGuest(first(p, "snsToken"), first(p, "idNo"), first(p, "token"));
            case "revokeToken": {
                String token = first(p, "token");
                if (isEmpty(token)) {
                    return parameterError();
                }
                server.usersByAccessToken.remove(token);
                return reply("0", "success", null);
            }
            default:
                return null;
        }
    }

    /**
     * A messenger token makes or finds its user and gets a new access token.
     */
    private Map<String, Object> tokenLogin(String snsToken) {
        if (isEmpty(snsToken)) {
            return parameterError();
        }
        User user = server.findMessengerUser(snsToken);
        if (user == null) {
            user = server.newUser(null);
        }
        server.linkMessenger(user, snsToken);
        return loggedIn(server.issueAccessToken(user));
    }

    /**
     * Turns the guest of the access token into the messenger account's user, unless that account
     * has a user already.
     */
    private Map<String, Object> mapTokenToGuest(String snsToken, String idNo, String token) {
        if (isEmpty(snsToken) || isEmpty(token)) {
            return parameterError();
        }
        User guest = server.usersByAccessToken.get(token);
        if (guest == null) {
            return unauthorized();
        }
        if (guest.guestIdNo == null || !guest.guestIdNo.equals(idNo)) {
            return reply("30", "invalid id no", null);
        }
        if (server.findMessengerUser(snsToken) != null) {
            return reply("4002", "exist user", mapOf("snsToken", snsToken));
        }
        guest.guestIdNo = null;
        guest.guestId = null;
        server.linkMessenger(guest, snsToken);
        return loggedIn(token);
    }

    private static Map<String, Object> loggedIn(String token) {
        return reply("0", "success", mapOf("token", token, "token_type", TOKEN_TYPE));
    }

    private static Map<String, Object> parameterError() {
        return reply("910", "parameter error", null);
    }

    private static Map<String, Object> unauthorized() {
        return reply("920", "no authority", null);
    }
}
