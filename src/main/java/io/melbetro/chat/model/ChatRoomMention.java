package io.melbetro.chat.model;

import io.melbetro.chat.constant.ChatRoomKind;

import java.util.List;

/**
 * The context of a message that mentions an agent on one of its chat rooms.
 *
 * @param roomKind        the conversation kind
 * @param eventId         the Matrix event id
 * @param roomId          the Matrix room id
 * @param spaceId         the space id
 * @param recipientLogin  the Melbetro identity of the mentioned agent
 * @param senderLogin     the Melbetro identity of the author
 * @param senderMatrixId  the Matrix identity of the author
 * @param body            the message body
 * @param mentionedMatrixIds every mentioned Matrix identity
 * @param originServerTs  the event timestamp
 */
public record ChatRoomMention(ChatRoomKind roomKind,
                              String eventId,
                              String roomId,
                              Long spaceId,
                              String recipientLogin,
                              String senderLogin,
                              String senderMatrixId,
                              String body,
                              List<String> mentionedMatrixIds,
                              long originServerTs) {}
