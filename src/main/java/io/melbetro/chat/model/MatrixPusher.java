package io.melbetro.chat.model;

/**
 * A pusher of a Matrix account, as the client-server API lists and sets it. The url is the push
 * gateway's, read from and written to the pusher's data.
 */
public record MatrixPusher(String appId,
                           String pushkey,
                           String kind,
                           String appDisplayName,
                           String deviceDisplayName,
                           String profileTag,
                           String lang,
                           String url) {}
