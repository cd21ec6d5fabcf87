// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package io.melbetro.pwa.service;

/** Sends a person's notifications to their devices; here each one is printed for whoever runs the start. */
public class PwaNotificationService {

  public void sendNotification(String userName, String message) {
    System.out.println("PWA notification to " + userName + ": " + message);
  }
}
