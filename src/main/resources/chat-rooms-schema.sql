-- The chat rooms: the Matrix room id in its stored form, the space of the room (null for a direct
-- message) and its status, a name of io.melbetro.chat.entity.RoomStatus.
CREATE TABLE IF NOT EXISTS CHAT_ROOMS (
  ROOM_ID  VARCHAR(255) NOT NULL PRIMARY KEY,
  SPACE_ID BIGINT,
  STATUS   VARCHAR(32)  NOT NULL
);
