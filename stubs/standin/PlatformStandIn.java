// Stand-in for the platform that loads the add-on, which cannot be had here: it builds the add-on's
// Spring context with the platform services of stubs/, fills them from a JSON file and reads what
// the platform would do, one command a line, on standard input.
package standin;

import io.melbetro.chat.service.ChatNotificationService;
import io.melbetro.chat.service.MatrixAgentPusherService;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;
import io.melbetro.pwa.service.PwaNotificationService;
import io.melbetro.social.core.identity.plugin.AccountKindPlugin;
import io.melbetro.social.core.identity.service.AccountKindService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;

import javax.sql.DataSource;

import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;

public class PlatformStandIn {

  private static final String USAGE = """
      commands:
        remove <login> <groupId>                          removes a membership
        turn <login>                                      asks for the account's chat pusher turn
        push <appId> <pushkey> <roomId> <eventId> [login] hands a push over as the push gateway does
        scope <roomId>                                    the space of a chat room, as the MCP server asks it""";

  private PlatformStandIn() {
  }

  public static void main(String[] args) throws Exception {
    try (AnnotationConfigApplicationContext context = start(new JSONObject(Files.readString(Path.of(args[0]))))) {
      System.out.println("The platform stand-in is up. " + USAGE);
      BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line = input.readLine(); line != null; line = input.readLine()) {
        if (!line.isBlank()) {
          System.out.println(run(context, line.trim().split("\\s+")));
        }
      }
    }
  }

  /**
   * Builds the add-on's context as the platform does, with the stand-in services filled from the data.
   */
  public static AnnotationConfigApplicationContext start(JSONObject data) {
    OrganizationService organizationService = new OrganizationService();
    IdentityManager identityManager = new IdentityManager();
    AccountKindService accountKindService = new AccountKindService(organizationService);
    SpaceService spaceService = new SpaceService();
    // Each start builds its own in-memory H2 database under a generated unique name, with its
    // tables made by chat-rooms-schema.sql and its rows filled in from the JSON rooms. Nothing in
    // it outlasts the process, unlike the persistent, configured data source a real platform hands
    // the add-on.
    DataSource dataSource = new EmbeddedDatabaseBuilder().generateUniqueName(true)
                                                         .setType(EmbeddedDatabaseType.H2)
                                                         .addScript("chat-rooms-schema.sql")
                                                         .build();
    fill(data, organizationService, identityManager, accountKindService, spaceService, new JdbcTemplate(dataSource));

    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.registerBean(OrganizationService.class, () -> organizationService);
    context.registerBean(IdentityManager.class, () -> identityManager);
    context.registerBean(AccountKindService.class, () -> accountKindService);
    context.registerBean(SpaceService.class, () -> spaceService);
    context.registerBean(ListenerService.class, ListenerService::new);
    context.registerBean(PwaNotificationService.class, PwaNotificationService::new);
    context.registerBean(DataSource.class, () -> dataSource);
    context.scan("io.melbetro.chat");
    context.refresh();
    return context;
  }

  private static void fill(JSONObject data,
                           OrganizationService organizationService,
                           IdentityManager identityManager,
                           AccountKindService accountKindService,
                           SpaceService spaceService,
                           JdbcTemplate jdbcTemplate) {
    for (Object item : data.optJSONArray("accountKinds", new JSONArray())) {
      JSONObject kind = (JSONObject) item;
      accountKindService.addPlugin(new AccountKindPlugin(kind.getString("kind"), kind.getString("groupId")));
    }
    for (Object item : data.optJSONArray("users", new JSONArray())) {
      JSONObject user = (JSONObject) item;
      String login = user.getString("login");
      organizationService.getUserHandler().addUser(new User(login, user.optBoolean("enabled", true)));
      for (Object groupId : user.optJSONArray("groups", new JSONArray())) {
        organizationService.getMembershipHandler().addMembership(login, groupId.toString());
      }
      if (user.has("matrixId")) {
        identityManager.getOrCreateUserIdentity(login).getProfile().setProperty("matrixId", user.getString("matrixId"));
      }
    }
    for (Object item : data.optJSONArray("spaces", new JSONArray())) {
      JSONObject json = (JSONObject) item;
      Space space = new Space();
      space.setId(json.getString("id"));
      HashSet<String> members = new HashSet<>();
      json.getJSONArray("members").forEach(member -> members.add(member.toString()));
      spaceService.addSpace(space, members);
    }
    for (Object item : data.optJSONArray("rooms", new JSONArray())) {
      JSONObject room = (JSONObject) item;
      jdbcTemplate.update("INSERT INTO CHAT_ROOMS (ROOM_ID, SPACE_ID, STATUS) VALUES (?, ?, ?)",
                          room.getString("roomId"),
                          room.has("spaceId") ? room.getLong("spaceId") : null,
                          room.optString("status", "ENABLED"));
    }
  }

  private static String run(AnnotationConfigApplicationContext context, String[] command) {
    OrganizationService organizationService = context.getBean(OrganizationService.class);
    MatrixAgentPusherService agentPusherService = context.getBean(MatrixAgentPusherService.class);
    switch (command[0]) {
      case "remove":
        if (command.length < 3) {
          break;
        }
        return organizationService.getMembershipHandler().removeMembership(command[1], command[2]) ? "membership removed"
                                                                                                  : "no such membership";
      case "turn":
        if (command.length < 2) {
          break;
        }
        agentPusherService.enqueueIfDesired(command[1]);
        return "turn asked for " + command[1];
      case "push":
        if (command.length < 5) {
          break;
        }
        ChatNotificationService notificationService = context.getBean(ChatNotificationService.class);
        if ("exo.matrix.agent".equals(command[1])) {
          String login = agentPusherService.getPushableLogin(command[2]);
          if (login == null) {
            return "push refused: the pushkey is no digital worker's";
          }
          notificationService.onAgentPushReceived(command[4], command[3], login);
          return "push handed to the digital worker " + login;
        } else if (command.length > 5) {
          notificationService.onMatrixPushReceived(command[4], command[3], command[5], command[2]);
          return "push handed to " + command[5];
        }
        break;
      case "scope":
        if (command.length < 2) {
          break;
        }
        return "space: " + context.getBean("chatRoomSpaceScopeResolver", SpaceScopeResolver.class).spaceOf(command[1]);
      default:
        return "unknown command: " + String.join(" ", command) + "\n" + USAGE;
    }
    return "incomplete command: " + String.join(" ", command) + "\n" + USAGE;
  }
}
