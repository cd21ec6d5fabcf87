/*
 * Wraps the Matrix client-server endpoints under /_matrix/client/v3 that list, set and delete an
 * account's pushers and that read and toggle its global push rules. Each call sends the given
 * access token through HTTPHelper and passes the answer to check, which returns the body of a 2xx
 * answer and turns any other status into a MatrixException. The class holds no state besides the
 * fixed rule kinds, so its calls need no order. The server url is read from configuration on each
 * call through MatrixService.serverUrl.
 */
package io.melbetro.chat.service.utils;

import io.melbetro.chat.model.MatrixPushRule;
import io.melbetro.chat.model.MatrixPusher;
import io.melbetro.chat.service.MatrixService;

import java.io.IOException;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Reads and changes the pushers and the push rules of a Matrix account through
 * the client-server API, with the access token of the account.
 */
@Component
public class MatrixHttpClient {

  /**
   * The order of the kinds sets the order of the list getPushRules returns: all override rules
   * first, then content, room, sender and underride, each kind in the server's order.
   */
  private static final String[] RULE_KINDS = { "override", "content", "room", "sender", "underride" };

  /**
   * Each item of the pushers array becomes one MatrixPusher, with null for a field the item lacks
   * and a null url when it has no data object; a body without a pushers array throws a
   * JSONException.
   */
  public List<MatrixPusher> getPushers(String accessToken,
                                       Duration timeout) throws IOException, InterruptedException, MatrixException {
    String body = check(HTTPHelper.sendBoundedGetRequest(clientUrl() + "/pushers", accessToken, timeout));
    List<MatrixPusher> pushers = new ArrayList<>();
    JSONArray items = new JSONObject(body).getJSONArray("pushers");
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      JSONObject data = item.optJSONObject("data");
      pushers.add(new MatrixPusher(item.optString("app_id", null),
                                   item.optString("pushkey", null),
                                   item.optString("kind", null),
                                   item.optString("app_display_name", null),
                                   item.optString("device_display_name", null),
                                   item.optString("profile_tag", null),
                                   item.optString("lang", null),
                                   data == null ? null : data.optString("url", null)));
    }
    return pushers;
  }

  /**
   * A record field that is null drops its key from the body, since a null value passed to
   * JSONObject.put removes the key rather than writing a JSON null.
   */
  public void setPusher(MatrixPusher pusher,
                        String accessToken,
                        Duration timeout) throws IOException, InterruptedException, MatrixException {
    // An http pusher only needs the url of the push gateway in its data
    JSONObject body = new JSONObject().put("app_id", pusher.appId())
                                      .put("pushkey", pusher.pushkey())
                                      .put("kind", pusher.kind())
                                      .put("app_display_name", pusher.appDisplayName())
                                      .put("device_display_name", pusher.deviceDisplayName())
                                      .put("profile_tag", pusher.profileTag())
                                      .put("lang", pusher.lang())
                                      .put("data", new JSONObject().put("url", pusher.url()))
                                      .put("append", false);
    check(HTTPHelper.sendBoundedPostRequest(clientUrl() + "/pushers/set", accessToken, body.toString(), timeout));
  }

  /**
   * JSONObject.NULL is needed here, because a Java null would drop the kind key instead of sending
   * the JSON null that deletes the pusher.
   */
  public void deletePusher(String appId,
                           String pushkey,
                           String accessToken,
                           Duration timeout) throws IOException, InterruptedException, MatrixException {
    // A null kind deletes the pusher of this app id and pushkey
    JSONObject body = new JSONObject().put("app_id", appId).put("pushkey", pushkey).put("kind", JSONObject.NULL);
    check(HTTPHelper.sendBoundedPostRequest(clientUrl() + "/pushers/set", accessToken, body.toString(), timeout));
  }

  /**
   * Each rule must have rule_id, enabled and actions, or a JSONException is thrown; notifying is
   * true only when the actions hold the plain string notify, so an action given as an object, such
   * as a tweak, does not count.
   */
  public List<MatrixPushRule> getPushRules(String accessToken,
                                           Duration timeout) throws IOException, InterruptedException, MatrixException {
    String body = check(HTTPHelper.sendBoundedGetRequest(clientUrl() + "/pushrules/global/", accessToken, timeout));
    JSONObject ruleset = new JSONObject(body);
    List<MatrixPushRule> rules = new ArrayList<>();
    for (String kind : RULE_KINDS) {
      JSONArray items = ruleset.optJSONArray(kind);
      // The null test in the loop condition lets a kind missing from the ruleset add nothing.
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        rules.add(new MatrixPushRule(kind,
                                     item.getString("rule_id"),
                                     item.getBoolean("enabled"),
                                     item.getJSONArray("actions").toList().contains("notify")));
      }
    }
    return rules;
  }

  /**
   * The kind and the rule id go into the path without encoding: override and .m.rule.master give
   * /pushrules/global/override/.m.rule.master/enabled, with the body {"enabled":false} to turn the
   * rule off.
   */
  public void setPushRuleEnabled(String kind,
                                 String ruleId,
                                 boolean enabled,
                                 String accessToken,
                                 Duration timeout) throws IOException, InterruptedException, MatrixException {
    String url = clientUrl() + "/pushrules/global/" + kind + "/" + ruleId + "/enabled";
    check(HTTPHelper.sendBoundedPutRequest(url, accessToken, new JSONObject().put("enabled", enabled).toString(), timeout));
  }

  private String clientUrl() {
    return MatrixService.serverUrl() + "/_matrix/client/v3";
  }

  /**
   * @return the body of a 2xx answer
   * @throws MatrixException for any other status, with the error the server
   *           gave
   */
  private String check(HttpResponse<String> response) throws MatrixException {
    // Integer division keeps the class of the status: 204 gives 2 and passes, 404 gives 4 and
    // throws.
    if (response.statusCode() / 100 == 2) {
      return response.body();
    }
    String error;
    // A Matrix error body such as {"errcode":"M_FORBIDDEN","error":"..."} gives "M_FORBIDDEN ...";
    // a JSON body without these fields gives a message of a single space.
    try {
      JSONObject body = new JSONObject(response.body());
      error = body.optString("errcode") + " " + body.optString("error");
    } catch (JSONException e) {
      // Not a Matrix error, the body is kept as it is
      error = response.body();
    }
    throw new MatrixException("The Matrix server answered " + response.statusCode() + ": " + error);
  }
}
