// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package io.melbetro.mcp.server.plugin;

/** Tells the MCP server which space an object of a tool call belongs to. */
public interface SpaceScopeResolver {

  String getName();

  Long spaceOf(String objectId);
}
