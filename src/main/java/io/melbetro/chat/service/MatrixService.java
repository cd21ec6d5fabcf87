package io.melbetro.chat.service;

import io.melbetro.chat.entity.RoomStatus;
import io.melbetro.chat.model.MatrixMessage;
import io.melbetro.chat.model.Room;
import io.melbetro.chat.service.utils.HTTPHelper;
import io.melbetro.chat.service.utils.MatrixException;
import io.melbetro.chat.service.utils.MatrixRoomIdUtils;
import io.melbetro.chat.service.utils.MatrixUserCall;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.UserStatus;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.support.DataAccessUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * The chat's access to the Matrix server and to the chat rooms of the platform.
 * <p>
 * The Matrix server is read from {@code melbetro.matrix.server.url}, its name from
 * {@code melbetro.matrix.server.name}. Users log in by a JWT signed with
 * {@code melbetro.matrix.jwt.secret}; the platform itself acts as the Matrix account named by
 * {@code melbetro.matrix.platform.user}.
 */
@Service
public class MatrixService {

  /** The profile property holding a user's Matrix id. */
  public static final String  USER_MATRIX_ID = "matrixId";

  private static final Log    LOG            = ExoLogger.getLogger(MatrixService.class);

  private static final Duration TIMEOUT      = Duration.ofSeconds(10);

  private static final String ROOM_QUERY     = "SELECT ROOM_ID, SPACE_ID FROM CHAT_ROOMS WHERE ROOM_ID = ? AND STATUS = ?";

  @Autowired
  private IdentityManager     identityManager;

  @Autowired
  private OrganizationService organizationService;

  @Autowired
  private DataSource          dataSource;

  /**
   * The chat is enabled when a Matrix server is configured.
   */
  public boolean isServiceEnabled() {
    return StringUtils.isNotBlank(PropertyManager.getProperty("melbetro.matrix.server.url"));
  }

  /**
   * @return the Matrix id of the user's profile, null when there is none
   */
  public String getMatrixIdForUser(String login) {
    return getMatrixId(identityManager.getOrCreateUserIdentity(login));
  }

  /**
   * @return the Matrix id of the identity's profile, null when there is none
   */
  public static String getMatrixId(Identity identity) {
    Object matrixId = identity == null || identity.getProfile() == null ? null
                                                                        : identity.getProfile().getProperty(USER_MATRIX_ID);
    return matrixId == null ? null : matrixId.toString();
  }

  /**
   * @return a full Matrix id as it is, or the full id of a bare local part on this server
   */
  public String getUserFullMatrixID(String matrixId) {
    if (StringUtils.isBlank(matrixId) || (matrixId.startsWith("@") && matrixId.contains(":"))) {
      return matrixId;
    }
    return "@" + matrixId + ":" + PropertyManager.getProperty("melbetro.matrix.server.name");
  }

  /**
   * @return the room id in its stored form
   */
  public String extractRoomId(String roomId) {
    return MatrixRoomIdUtils.toStoredRoomId(roomId);
  }

  /**
   * @param roomId the room id, in its full or stored form
   * @return the enabled room of this id, null when it is unknown or not enabled
   */
  public Room getById(String roomId) {
    return DataAccessUtils.singleResult(new JdbcTemplate(dataSource).query(ROOM_QUERY,
                                                                           (result, row) -> new Room(result.getString("ROOM_ID"),
                                                                                                     result.getObject("SPACE_ID",
                                                                                                                      Long.class)),
                                                                           extractRoomId(roomId),
                                                                           RoomStatus.ENABLED.name()));
  }

  /**
   * Logs the user in on the Matrix server and makes the call with the user's access token.
   *
   * @param matrixId the user's Matrix id, read from the user's profile when null
   */
  public <T> T callAsUserOrThrow(String login, String matrixId, Duration timeout, MatrixUserCall<T> call) throws Exception {
    String userMatrixId = StringUtils.isNotBlank(matrixId) ? matrixId : getMatrixIdForUser(login);
    if (StringUtils.isBlank(userMatrixId)) {
      throw new MatrixException("The account " + login + " has no Matrix account");
    }
    return call.call(login(localPart(userMatrixId), timeout));
  }

  /**
   * @return the access token of the platform's own Matrix account
   */
  public String getAccessToken(Duration timeout) throws Exception {
    return login(PropertyManager.getProperty("melbetro.matrix.platform.user"), timeout);
  }

  /**
   * Reads an event as the platform's own Matrix account.
   */
  public MatrixMessage getRoomEventOrThrow(String eventId, String roomId, Duration timeout) throws Exception {
    return readRoomEvent(eventId, roomId, getAccessToken(timeout), timeout);
  }

  /**
   * @param accessToken the token to read with, null for the platform's own
   * @return the event, null when it cannot be read
   */
  public MatrixMessage getRoomEvent(String eventId, String roomId, String accessToken) {
    try {
      return readRoomEvent(eventId, roomId, accessToken == null ? getAccessToken(TIMEOUT) : accessToken, TIMEOUT);
    } catch (Exception e) {
      LOG.warn("Could not read the event {} of the room {}", eventId, roomId, e);
      return null;
    }
  }

  /**
   * @return the login of the platform account that holds this Matrix id, null when none does
   */
  public String findUserByMatrixIdOrThrow(String matrixId, Duration timeout) throws Exception {
    // An account of this server has its login as the local part of its Matrix id
    String fullMatrixId = getUserFullMatrixID(matrixId);
    String login = localPart(fullMatrixId);
    if (StringUtils.isBlank(login) || organizationService.getUserHandler().findUserByName(login, UserStatus.ANY) == null) {
      return null;
    }
    return fullMatrixId.equals(getUserFullMatrixID(getMatrixIdForUser(login))) ? login : null;
  }

  private MatrixMessage readRoomEvent(String eventId, String roomId, String accessToken, Duration timeout) throws Exception {
    String url = serverUrl() + "/_matrix/client/v3/rooms/" + encode(roomId) + "/event/" + encode(eventId);
    JSONObject event = new JSONObject(HTTPHelper.sendHttpGetRequest(url, accessToken, timeout));
    JSONObject content = event.optJSONObject("content", new JSONObject());
    MatrixMessage message = new MatrixMessage();
    message.setEventId(event.optString("event_id", null));
    message.setRoomId(event.optString("room_id", null));
    message.setType(event.optString("type", null));
    message.setSender(event.optString("sender", null));
    message.setTimeStamp(event.optLong("origin_server_ts"));
    message.setMessageContent(content.optString("body", null));
    JSONObject mentions = content.optJSONObject("m.mentions");
    JSONArray mentionedUsers = mentions == null ? null : mentions.optJSONArray("user_ids");
    if (mentionedUsers != null) {
      message.setMentionedUsers(mentionedUsers.toList().stream().map(String::valueOf).toList());
    }
    JSONObject relatesTo = content.optJSONObject("m.relates_to");
    if (relatesTo != null) {
      message.setRelatesToType(relatesTo.optString("rel_type", null));
      JSONObject inReplyTo = relatesTo.optJSONObject("m.in_reply_to");
      message.setInReplyTo(inReplyTo == null ? null : inReplyTo.optString("event_id", null));
    }
    return message;
  }

  /**
   * The JWT login: the token names the user by the local part of its Matrix id.
   */
  private String login(String userName, Duration timeout) throws Exception {
    JSONObject body = new JSONObject().put("type", "org.matrix.login.jwt").put("token", jwt(userName));
    HttpResponse<String> response = HTTPHelper.sendBoundedPostRequest(serverUrl() + "/_matrix/client/v3/login",
                                                                      null,
                                                                      body.toString(),
                                                                      timeout);
    if (response.statusCode() / 100 != 2) {
      throw new MatrixException("The Matrix login of " + userName + " failed: HTTP " + response.statusCode() + " "
          + response.body());
    }
    return new JSONObject(response.body()).getString("access_token");
  }

  private String jwt(String subject) throws Exception {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    String header = encoder.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
    String payload = encoder.encodeToString(new JSONObject().put("sub", subject).toString().getBytes(StandardCharsets.UTF_8));
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(PropertyManager.getProperty("melbetro.matrix.jwt.secret").getBytes(StandardCharsets.UTF_8),
                               "HmacSHA256"));
    String signature = encoder.encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
    return header + "." + payload + "." + signature;
  }

  private static String localPart(String matrixId) {
    return StringUtils.substringBefore(StringUtils.removeStart(matrixId, "@"), ":");
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  /**
   * @return the Matrix server url, without a trailing slash
   */
  public static String serverUrl() {
    return StringUtils.removeEnd(PropertyManager.getProperty("melbetro.matrix.server.url"), "/");
  }
}
